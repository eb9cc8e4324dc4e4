package com.ro.lib.visit.booking.query;

import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A booking that the venue's host enters (or a walk-in), saved without capacity or phone checks.
 * The attribute array holds the client visit attribute codes to keep on the visit.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HostedBookingRequest extends BookingRequest {

    /**
     * Boxed, so null means no phone was given.
     */
    public Long guestPhone;
    public EmployeeEntity employee;

    private String reference;
    private String[] visitAttrArray;
    /**
     * Null means not stated, which is distinct from false.
     */
    private Boolean walkin;
    private VisitStatus status;
    private Long createdBy;
    private List<Long> assignedResources;
}

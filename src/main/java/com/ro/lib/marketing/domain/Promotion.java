package com.ro.lib.marketing.domain;

import lombok.Data;

import org.joda.time.LocalTime;

/** A promotion that a booking is made under; start and end times may be null. */
@Data
public class Promotion {

    /**
     * Not an entity, so no table maps these fields.
     */
    private long id;
    private String title;
    private String promoCode;
    private LocalTime startTime;
    private LocalTime endTime;
}

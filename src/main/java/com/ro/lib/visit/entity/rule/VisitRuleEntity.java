package com.ro.lib.visit.entity.rule;

import com.ro.lib.visit.booking.engine.AreaAvailabilityStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.joda.time.LocalDateTime;

/**
 * What an area of a venue is from start to end: CLOSED, RESERVATION_BLOCKED, MAX_CAPACITY (at
 * most value covers in the area at once) or CONDITION (at most value covers in one booking).
 * The message is shown to whoever asks for a slot that the rule refuses.
 */
@Entity
@Table(name = "visit_rule", schema = "visitdb")
@Data
public class VisitRuleEntity {

    @Id
    @Column(name = "visit_rule_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "venue_id")
    private long venueId;

    @Column(name = "area_id")
    private long areaId;

    /**
     * Stored by enum name, so renaming an AreaAvailabilityStatus constant leaves rows already
     * saved unreadable.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private AreaAvailabilityStatus type;

    @Column(name = "start_time")
    private LocalDateTime start;

    @Column(name = "end_time")
    private LocalDateTime end;

    /**
     * The covers limit for MAX_CAPACITY and CONDITION rules; the tests pass null for CLOSED and
     * RESERVATION_BLOCKED rules.
     */
    @Column(name = "value")
    private Integer value;

    @Column(name = "message")
    private String message;
}

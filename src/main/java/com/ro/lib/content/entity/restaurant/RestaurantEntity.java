/*
 * Holds a place's display and booking data (engine, rating average, review count and online
 * reservations), keyed by an id taken from its outlet.
 */
package com.ro.lib.content.entity.restaurant;

import com.ro.lib.common.entity.venue.VenueEntity.EngineType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** The published place of a venue; it shares the venue's id. */
@Entity
@Table(name = "place", schema = "contentdb")
@Data
public class RestaurantEntity {

    /**
     * Not generated: set it to the outlet's id before saving, as the example does.
     */
    @Id
    @Column(name = "venue_id")
    private long venueId;

    @Column(name = "name")
    private String name;

    /**
     * Defaults to INTERNAL in Java and is stored by name; the column rejects null.
     */
    @Column(name = "engine_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private EngineType engineType = EngineType.INTERNAL;

    @Column(name = "rating_average")
    private double ratingAverage;

    @Column(name = "review_count")
    private long reviewCount;

    /**
     * A Long, so it may be null, unlike the rating fields.
     */
    @Column(name = "online_reservations")
    private Long onlineReservations;
}

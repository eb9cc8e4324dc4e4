/*
 * Fixed rating criteria per venue type, each with an assigned id.
 */
package com.ro.lib.visit.entity.review;

import com.ro.lib.common.domain.venue.VenueType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A criterion that reviews rate, such as food or service. */
@Entity
@Table(name = "rating_criteria", schema = "visitdb")
@Data
public class RatingCriteriaEntity {

    /**
     * Not generated; RatingEntity's constructor refers to a criterion by this id alone.
     */
    @Id
    @Column(name = "rating_criteria_id")
    private int ratingCriteriaId;

    @Column(name = "name")
    private String name;

    /**
     * Stored as the constant's name, so renaming a VenueType constant leaves old rows unreadable.
     */
    @Column(name = "venue_type")
    @Enumerated(EnumType.STRING)
    private VenueType venueType;
}

/*
 * Fixed review tags per venue type, with assigned ids.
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

/** A tag that a reviewer can attach to a review. */
@Entity
@Table(name = "tag", schema = "visitdb")
@Data
public class TagEntity {

    /**
     * Not generated, so each tag is inserted with its id set; review_tag rows refer to it.
     */
    @Id
    @Column(name = "tag_id")
    private int tagId;

    @Column(name = "name")
    private String name;

    /**
     * Stored as the constant's name, so renaming a VenueType constant breaks old rows.
     */
    @Column(name = "venue_type")
    @Enumerated(EnumType.STRING)
    private VenueType venueType;
}

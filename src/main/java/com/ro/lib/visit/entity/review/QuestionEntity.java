/*
 * Fixed questions per venue type, stored with assigned ids.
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

/** A question that a review may answer. */
@Entity
@Table(name = "question", schema = "visitdb")
@Data
public class QuestionEntity {

    /**
     * Not generated, so each question is inserted with its id already set.
     */
    @Id
    @Column(name = "question_id")
    private int questionId;

    @Column(name = "question")
    private String question;

    /**
     * Stored as the constant's name, so renaming a VenueType constant leaves old rows unreadable.
     */
    @Column(name = "venue_type")
    @Enumerated(EnumType.STRING)
    private VenueType venueType;
}

package com.ro.lib.visit.entity.review;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** The feedback form that a venue's guests are asked to fill in. */
@Entity
@Table(name = "feedback_venue_mapping", schema = "visitdb")
@Data
public class FeedbackVenueMappingEntity {

    /**
     * Keyed by venue, so a venue maps to at most one feedback form.
     */
    @Id
    @Column(name = "venue_id")
    private Long venueId;

    @Column(name = "feedback_id")
    private Long feedbackId;
}

/*
 * A review with its ratings and answers, which cascade with it, and with its tags and recommended
 * features, which are only linked through join tables.
 */
package com.ro.lib.visit.entity.review;

import com.ro.lib.content.entity.FeatureEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** A guest's review of one visit. */
@Entity
@Table(name = "review", schema = "visitdb")
@Data
@EqualsAndHashCode(of = "reviewId")
@ToString(of = {"reviewId", "venueId", "reviewComment"})
public class ReviewEntity {

    // Equality uses only reviewId, so unsaved reviews, all at id 0, compare equal; toString leaves
    // the lists out.
    @Id
    @Column(name = "review_id")
    @GeneratedValue(generator = "IdGenerator")
    private long reviewId;

    @Column(name = "venue_id")
    private long venueId;

    @Column(name = "visible")
    private Boolean visible;

    @Column(name = "review_comment")
    private String reviewComment;

    @Column(name = "recommended")
    private Boolean recommended;

    // mappedBy means RatingEntity.review writes the link, so a rating added here must also point
    // back at this review. Cascade ALL then saves and deletes it with the review.
    @OneToMany(mappedBy = "review", cascade = CascadeType.ALL)
    private List<RatingEntity> ratingSet;

    @OneToMany(mappedBy = "review", cascade = CascadeType.ALL)
    private List<AnswerEntity> answerSet;

    // Rows of review_tag join review_id to tag_id. With no cascade, saving a review writes only
    // these join rows, not the tags themselves.
    @ManyToMany
    @JoinTable(name = "review_tag", schema = "visitdb", joinColumns = @JoinColumn(name = "review_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id"))
    private List<TagEntity> tagSet;

    @ManyToMany
    @JoinTable(name = "review_feature", schema = "visitdb", joinColumns = @JoinColumn(name = "review_id"),
            inverseJoinColumns = @JoinColumn(name = "feature_id"))
    private List<FeatureEntity> recommendedFeatures;
}

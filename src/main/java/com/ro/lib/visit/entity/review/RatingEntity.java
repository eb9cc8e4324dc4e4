/*
 * Stores one criterion's value for one review, and ReviewEntity reaches these rows through
 * ratingSet. The no-argument constructor sits beside the id constructor because JPA needs one to
 * load rows.
 */
package com.ro.lib.visit.entity.review;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** One criterion's rating within a review. */
@Entity
@Table(name = "rating", schema = "visitdb")
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "ratingValue"})
public class RatingEntity {

    // Equality uses only id, so unsaved ratings, all at id 0, compare equal.
    @Id
    @Column(name = "rating_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @ManyToOne
    @JoinColumn(name = "rating_criteria_id")
    private RatingCriteriaEntity ratingCriteria;

    // This side writes review_id, since ReviewEntity.ratingSet is mapped by it.
    @ManyToOne
    @JoinColumn(name = "review_id")
    private ReviewEntity review;

    @Column(name = "rating_value")
    private Integer ratingValue;

    /** A rating of a stored criterion for a stored review, both given by id. */
    public RatingEntity(int criteriaId, long reviewId, int value) {
        // The criterion and the review are new objects with only their ids set and their other
        // fields left empty. For example, (3, 42, 5) rates criterion 3 of review 42 with the value
        // 5.
        ratingCriteria = new RatingCriteriaEntity();
        ratingCriteria.setRatingCriteriaId(criteriaId);
        review = new ReviewEntity();
        review.setReviewId(reviewId);
        ratingValue = value;
    }
}

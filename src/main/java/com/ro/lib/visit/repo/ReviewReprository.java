/*
 * Runs JPQL over reviews, either on ReviewEntity itself or from the visit that owns it through
 * visitReview. Listings come newest first, by arrival for visits and by reviewId for reviews, and
 * each paged list has a count query with the same filter so a pager can pair a page with its
 * total. The lookups by id return null when no row matches, and the form items are listed per
 * venue type.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.review.QuestionEntity;
import com.ro.lib.visit.entity.review.RatingCriteriaEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;
import com.ro.lib.visit.entity.review.TagEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/** Reviews and the questions, tags and rating criteria they use; only visible reviews are listed. */
public interface ReviewReprository extends JpaRepository<ReviewEntity, Long> {

    /**
     * Shared by both getReviewByVenueId overloads so the paged and unpaged lists cannot drift
     * apart; the path v.visitReview.visible is an implicit inner join, so visits without a review
     * never appear.
     */
    String VENUE_REVIEWED_VISITS = "select v from VisitEntity v where v.venue.id = ?1 and v.visitReview.visible = true order by v.arrival desc";

    @Query(VENUE_REVIEWED_VISITS)
    List<VisitEntity> getReviewByVenueId(long venueId);

    /**
     * Pageable slices the same ordered list, so page 0 of size 5 holds the five latest reviewed
     * visits of the venue.
     */
    @Query(VENUE_REVIEWED_VISITS)
    List<VisitEntity> getReviewByVenueId(long venueId, Pageable pageable);

    /**
     * The person's reviewed visits, latest booked arrival first; visits without a visible review
     * are skipped by the join.
     */
    @Query("select v from VisitEntity v where v.personId = ?1 and v.visitReview.visible = true order by v.arrival desc")
    List<VisitEntity> getReviewByPersonId(long personId, Pageable pageable);

    /**
     * Returns the review entities themselves rather than their visits, but still in the visits'
     * arrival order, newest first.
     */
    @Query("select r from VisitEntity v join v.visitReview r where v.personId = ?1 and r.visible = true order by v.arrival desc")
    List<ReviewEntity> getUserReviews(long personId, Pageable pageable);

    /**
     * Counts ReviewEntity rows by their own venueId column, not by going through visits as
     * getReviewByVenueId does.
     */
    @Query("select count(r) from ReviewEntity r where r.venueId = ?1 and r.visible = true")
    long getReviewCount(long venueId);

    /**
     * Same join and visibility filter as getUserReviews, so it gives the full size of that paged
     * list.
     */
    @Query("select count(r) from VisitEntity v join v.visitReview r where v.personId = ?1 and r.visible = true")
    long getUserReviewCount(long personId);

    /**
     * Ordered by reviewId descending, so the review with the highest id comes first on page 0.
     */
    @Query("select r from ReviewEntity r where r.venueId = ?1 and r.visible = true order by r.reviewId desc")
    List<ReviewEntity> getUserRestaurantReviews(Long restaurantId, Pageable pageable);

    /**
     * Same filter as getUserRestaurantReviews, giving that list's total for paging.
     */
    @Query("select count(r) from ReviewEntity r where r.venueId = ?1 and r.visible = true")
    long getUserRetaurentReviewCount(Long restaurantId);

    /**
     * Null when no tag has this id.
     */
    @Query("select t from TagEntity t where t.tagId = ?1")
    TagEntity getTagById(int tagId);

    /**
     * Null when no question has this id.
     */
    @Query("select q from QuestionEntity q where q.questionId = ?1")
    QuestionEntity getQuestionById(int questionId);

    /**
     * Null when no rating criterion has this id.
     */
    @Query("select c from RatingCriteriaEntity c where c.ratingCriteriaId = ?1")
    RatingCriteriaEntity getRatingCriteriaById(int ratingCriteriaId);

    /**
     * Ordered by questionId so the same venue type always yields the questions in the same
     * sequence.
     */
    @Query("select q from QuestionEntity q where q.venueType = ?1 order by q.questionId")
    List<QuestionEntity> getQuestions(VenueType venueType);

    /**
     * Tags of one venue type in ascending tagId order.
     */
    @Query("select t from TagEntity t where t.venueType = ?1 order by t.tagId")
    List<TagEntity> getTags(VenueType venueType);

    /**
     * Rating criteria of one venue type in ascending id order.
     */
    @Query("select c from RatingCriteriaEntity c where c.venueType = ?1 order by c.ratingCriteriaId")
    List<RatingCriteriaEntity> getRatingCriterias(VenueType venueType);

    /** The average rating over the venue's visible reviews, null when there is none. */
    @Query("select avg(r.ratingValue) from RatingEntity r where r.review.venueId = ?1 and r.review.visible = true")
    Double getOverallReviewRate(long venueId);

    /** Rows of criterion id, criterion name and average rating over the venue's visible reviews. */
    @Query("select c.ratingCriteriaId, c.name, avg(r.ratingValue) from RatingEntity r join r.ratingCriteria c "
            + "where r.review.venueId = ?1 and r.review.visible = true group by c.ratingCriteriaId, c.name order by c.ratingCriteriaId")
    List<Object[]> getOverallRatingsCategories(long venueId);
}

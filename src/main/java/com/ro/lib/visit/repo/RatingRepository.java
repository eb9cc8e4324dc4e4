package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.review.RatingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Unlike ReviewReprository.getOverallReviewRate, getVenueRatingAverage also counts ratings on
 * hidden reviews.
 */
public interface RatingRepository extends JpaRepository<RatingEntity, Long> {

    /** The average of every rating given to the venue, null when there is none. */
    @Query("select avg(r.ratingValue) from RatingEntity r where r.review.venueId = ?1")
    Float getVenueRatingAverage(long venueId);
}

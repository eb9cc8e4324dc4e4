/*
 * Gives FeedbackVenueMappingEntity only the stock JpaRepository operations, keyed by a Long id.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.review.FeedbackVenueMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeedbackVenueMappingRepository extends JpaRepository<FeedbackVenueMappingEntity, Long> {
}

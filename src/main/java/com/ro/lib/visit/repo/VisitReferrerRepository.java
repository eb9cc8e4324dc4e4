/*
 * Gives VisitReferrerEntity only the stock JpaRepository operations, keyed by a Long id.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.VisitReferrerEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitReferrerRepository extends JpaRepository<VisitReferrerEntity, Long> {
}

/*
 * Repository for VisitRuleEntity rows; its one query loads every rule of a venue.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface VisitRuleRepository extends JpaRepository<VisitRuleEntity, Long> {

    /**
     * No area or time filter is applied, so rules of every area come back in ascending id order.
     */
    @Query("select r from VisitRuleEntity r where r.venueId = ?1 order by r.id")
    List<VisitRuleEntity> getAllRulesForVenue(long venueId);
}

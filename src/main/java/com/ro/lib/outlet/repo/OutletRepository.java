/*
 * Loads outlets by id, one at a time or several at once.
 */
package com.ro.lib.outlet.repo;

import com.ro.lib.outlet.entity.OutletEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OutletRepository extends JpaRepository<OutletEntity, Long> {

    /**
     * Ids with no outlet are skipped, and results come back in no set order.
     */
    @Query("select o from OutletEntity o where o.id in ?1")
    List<OutletEntity> findAllOutletsByIds(List<Long> venueIds);
}

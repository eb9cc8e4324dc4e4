/*
 * Spring Data CRUD access to areas, keyed by their generated id.
 */
package com.ro.lib.outlet.repo;

import com.ro.lib.outlet.entity.AreaEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AreaRepository extends JpaRepository<AreaEntity, Long> {
}

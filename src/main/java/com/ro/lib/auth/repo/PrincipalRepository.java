/*
 * Spring Data CRUD access to principals, keyed by the person id they share.
 */
package com.ro.lib.auth.repo;

import com.ro.lib.auth.entity.PrincipalEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrincipalRepository extends JpaRepository<PrincipalEntity, Long> {
}

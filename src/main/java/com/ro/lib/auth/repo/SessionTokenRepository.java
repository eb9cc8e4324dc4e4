/*
 * Spring Data CRUD access to session tokens, keyed by the token string itself.
 */
package com.ro.lib.auth.repo;

import com.ro.lib.auth.entity.SessionTokenEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SessionTokenRepository extends JpaRepository<SessionTokenEntity, String> {
}

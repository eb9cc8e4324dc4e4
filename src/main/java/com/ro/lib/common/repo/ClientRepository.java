/*
 * Spring Data CRUD access to clients, keyed by their generated id.
 */
package com.ro.lib.common.repo;

import com.ro.lib.common.entity.client.ClientEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientRepository extends JpaRepository<ClientEntity, Long> {
}

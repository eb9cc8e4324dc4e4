/*
 * Spring Data CRUD access to persons, keyed by their generated id.
 */
package com.ro.lib.common.repo;

import com.ro.lib.common.entity.person.PersonEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PersonRepository extends JpaRepository<PersonEntity, Long> {
}

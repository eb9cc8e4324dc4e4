/*
 * Finds a guest by client and person.
 */
package com.ro.lib.guest.repo;

import com.ro.lib.guest.entity.GuestEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface GuestRepository extends JpaRepository<GuestEntity, Long> {

    /**
     * Returns null when the person is not yet a guest of the client; two matching rows make Spring
     * Data throw.
     */
    @Query("select g from GuestEntity g where g.clientId = ?1 and g.personId = ?2")
    GuestEntity getClientGuest(long clientId, Long personId);
}

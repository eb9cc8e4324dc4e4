/*
 * Looks up a person's guest record at one client.
 */
package com.ro.lib.guest.service;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.repo.GuestRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GuestService {

    @Autowired
    private GuestRepository guestRepo;

    /**
     * Returns null when no guest exists for that client and person pair.
     */
    public GuestEntity getGuest(long clientId, Long personId) {
        return guestRepo.getClientGuest(clientId, personId);
    }
}

package com.ro.lib.auth.service;

import com.ro.lib.auth.entity.SessionTokenEntity;
import com.ro.lib.auth.repo.SessionTokenRepository;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

    @Autowired
    private SessionTokenRepository sessionTokenRepo;

    /**
     * Issues a new random token for the person, valid until expiresAtMillis, and stores it so
     * that it can be recognised later.
     */
    public SessionTokenEntity createSessionAuthenticationToken(Long personId, long expiresAtMillis) {
        SessionTokenEntity token = new SessionTokenEntity();
        token.setToken(UUID.randomUUID().toString());
        token.setPersonId(personId);
        token.setExpiresAt(expiresAtMillis);
        // The key is set before saving, so save merges rather than inserts. Use the returned
        // entity, not the local one, as the managed copy.
        return sessionTokenRepo.save(token);
    }
}

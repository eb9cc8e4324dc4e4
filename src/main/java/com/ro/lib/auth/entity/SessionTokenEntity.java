package com.ro.lib.auth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A session token issued to a person, valid until expiresAt (epoch milliseconds). */
@Entity
@Table(name = "session_token", schema = "authdb")
@Data
public class SessionTokenEntity {

    /**
     * The token string itself is the key, so there is no generated id.
     */
    @Id
    @Column(name = "token")
    private String token;

    @Column(name = "person_id")
    private Long personId;

    /**
     * Epoch milliseconds. It is a primitive, so an entity built without setting it holds 0.
     */
    @Column(name = "expires_at")
    private long expiresAt;
}

package com.ro.lib.auth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** The login of a person; it shares the person's id. */
@Entity
@Table(name = "principal", schema = "authdb")
@Data
public class PrincipalEntity {

    /**
     * The key is the person's id and is not generated, so set it before saving.
     */
    @Id
    @Column(name = "person_id")
    private long personId;

    @Column(name = "login")
    private String login;
}

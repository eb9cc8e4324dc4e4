package com.ro.lib.visit.entity.concierge;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A concierge company that books for its guests at a client's venues. */
@Entity
@Table(name = "company", schema = "visitdb")
@Data
public class CompanyEntity {

    @Id
    @Column(name = "company_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    /**
     * A plain id, not a relation, so no client is loaded with the company.
     */
    @Column(name = "client_id")
    private long clientId;

    @Column(name = "name")
    private String name;
}

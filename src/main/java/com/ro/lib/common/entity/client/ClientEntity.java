/*
 * A client that outlets point to, together with the visit attributes it defines; saving the client
 * also saves its attributes.
 */
package com.ro.lib.common.entity.client;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "client", schema = "commondb")
@Data
public class ClientEntity {

    @Id
    @Column(name = "client_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "name")
    private String name;

    /**
     * Unidirectional: client_id is a column of visit_attribute that Hibernate fills from this
     * list, and cascade ALL inserts, updates and deletes the attributes with the client.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "client_id")
    private List<VisitAttribute> visitAttributes;
}

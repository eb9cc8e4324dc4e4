/*
 * An employee row that points at its company through company_id.
 */
package com.ro.lib.visit.entity.concierge;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

/** A concierge employee who made a booking. */
@Entity
@Table(name = "employee", schema = "visitdb")
@Data
public class EmployeeEntity {

    @Id
    @Column(name = "employee_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "name")
    private String name;

    /**
     * A writable join, so setting company changes company_id when the employee is saved.
     */
    @ManyToOne
    @JoinColumn(name = "company_id")
    private CompanyEntity company;
}

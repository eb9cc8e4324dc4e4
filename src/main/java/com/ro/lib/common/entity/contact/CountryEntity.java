/*
 * A country whose id is assigned by the code, not generated.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "country", schema = "commondb")
@Data
public class CountryEntity {

    @Id
    @Column(name = "country_id")
    private int id;

    @Column(name = "name")
    private String name;
}

package com.ro.lib.content.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A feature of a place that a reviewer can recommend, such as the terrace. */
@Entity
@Table(name = "feature", schema = "contentdb")
@Data
public class FeatureEntity {

    /**
     * Unlike most entities here, this id is not generated and must be set before saving.
     */
    @Id
    @Column(name = "feature_id")
    private int id;

    @Column(name = "name")
    private String name;
}

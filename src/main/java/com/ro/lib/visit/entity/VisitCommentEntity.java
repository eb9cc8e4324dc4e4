package com.ro.lib.visit.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** A coded note on a visit: a VisitCode, a client visit attribute code, or a free text comment. */
@Entity
@Table(name = "visit_comment", schema = "visitdb")
@Data
@EqualsAndHashCode(callSuper = false, of = "id")
@ToString(of = {"id", "code", "comment"})
public class VisitCommentEntity extends BaseEntity {

    // Equality uses the id alone. Before an id is generated, every new comment has id 0, and all
    // of them compare equal.
    @Id
    @Column(name = "visit_comment_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "code")
    private String code;

    @Column(name = "comment")
    private String comment;

    // Null when the creator is not known.
    @Column(name = "created_by")
    private Long createdBy;

    // Read-only view of visit_id; the visit's comment list links and unlinks it.
    @ManyToOne
    @JoinColumn(name = "visit_id", insertable = false, updatable = false)
    private VisitEntity visit;
}

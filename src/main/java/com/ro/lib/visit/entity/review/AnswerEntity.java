/*
 * Stores one answer's text and links it to its question and to the review that owns it.
 */
package com.ro.lib.visit.entity.review;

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

/** A reviewer's answer to one question. */
@Entity
@Table(name = "answer", schema = "visitdb")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "questionAnswer"})
public class AnswerEntity {

    @Id
    @Column(name = "answer_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "question_answer")
    private String questionAnswer;

    // Holds a QuestionEntity joined on question_id, not a bare id.
    @ManyToOne
    @JoinColumn(name = "question_id")
    private QuestionEntity questionId;

    // This side writes review_id. ReviewEntity.answerSet is mapped by it, so an answer added there
    // needs this field set too.
    @ManyToOne
    @JoinColumn(name = "review_id")
    private ReviewEntity review;
}

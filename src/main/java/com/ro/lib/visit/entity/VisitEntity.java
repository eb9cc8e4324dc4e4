/*
 * Maps one row of visitdb.visit to a JPA entity that Hibernate Envers audits. It also defines
 * named native queries for reservation statistics. Status helpers, arrival and email accessors and
 * a comment map derive values from the mapped fields. Before every insert or update, the lifecycle
 * callbacks fill in timestamps and keep the seating and waiting flags consistent with the status.
 * Several foreign keys are mapped twice, once as a raw id column and once as a relation, and only
 * one of the pair is writable.
 */
package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.CountryEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.data.BaseEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.entity.ResourceEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.LocalDateTime;

/**
 * Equality and hash code combine BaseEntity's with the id alone. toString prints only five fields,
 * so it never touches the lazy relations.
 */
@Entity
@Table(name = "visit", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@NamedNativeQueries({
    // reservationsHistogram returns one row per arrival date between ?1 and ?2 inclusive, and days
    // without visits produce no row. basicVisitsStatistics takes the venue as ?1 and a range as ?2
    // and ?3, filtering on actual arrival when it is set and on planned arrival otherwise. Its
    // groups split each status by which covers and arrival columns are null.
    // updateOnlineReservations writes each venue's count of departed visits from the RESERVEOUT
    // source into contentdb.place.online_reservations.
    @NamedNativeQuery(name = "reservationsHistogram", query = "SELECT count(*) 'total', date(arrival) 'date' "
            + "FROM visitdb.visit where  date(arrival) between ?1 and ?2 and arrival is not null group by "
            + "date(arrival) order by date(arrival) "),
    @NamedNativeQuery(name = "basicVisitsStatistics", query = "SELECT count(visit_id), sum(covers), sum(actual_covers), status, arrival FROM "
            + "visitdb.visit  WHERE coalesce(actual_arrival, arrival) between ?2 and ?3 and venue_id = ?1 "
            + "GROUP BY status, actual_covers is null, covers is null, actual_arrival is null, arrival is null"),
    @NamedNativeQuery(name = "updateOnlineReservations", query = "UPDATE  contentdb.place p "
            + "JOIN (SELECT vis.venue_id vis_venue_id, count(vis.venue_id) online_res_count FROM visitdb.visit vis  "
            + "WHERE vis.status = 'DEPARTED' and vis.source = 'RESERVEOUT' GROUP BY vis_venue_id) v "
            + "ON p.venue_id = v.vis_venue_id "
            + "SET p.online_reservations = online_res_count WHERE p.venue_id IS NOT NULL;")
})
@Data
@EqualsAndHashCode(callSuper = true, of = "id")
@ToString(of = {"id", "clientId", "status", "covers", "guestName"})
@Audited
@AuditOverride(forClass = BaseEntity.class, isAudited = true)
public class VisitEntity extends BaseEntity {

    // JPA needs this no-argument constructor to create instances when it loads rows.
    public VisitEntity() {
    }

    // Prefers the recorded arrival and falls back to the planned one. With arrival 19:00 and
    // actualArrival 19:20 it returns 19:20, and it returns null when both are unset.
    public LocalDateTime getRealArrivalDateTime() {
        return getActualArrival() == null ? getArrival() : getActualArrival();
    }

    public String getHumanReadableId() {
        return IdUtils.getHumanReadableId(id);
    }

    public boolean isWaitingList() {
        return VisitStatus.WAITING_LIST.equals(status);
    }

    public boolean isCancelled() {
        return VisitStatus.CANCELLED.equals(status);
    }

    public boolean isNoShow() {
        return VisitStatus.NO_SHOW.equals(status);
    }

    public boolean isWrongNumber() {
        return VisitStatus.WRONG_NUMBER.equals(status);
    }

    public boolean isNoAnswer() {
        return VisitStatus.NO_ANSWER.equals(status);
    }

    // Relies on declaration order, so ARRIVED and every constant after it count, including
    // DEPARTED and TURN_DOWN. Unlike the equals-based checks above, a null status throws
    // NullPointerException here.
    public boolean isArrived() {
        return status.ordinal() >= VisitStatus.ARRIVED.ordinal();
    }

    // Only PENDING and CONFIRMED count as expected; LATE and WAITING_LIST do not.
    public boolean isExptected() {
        return VisitStatus.PENDING.equals(status) || VisitStatus.CONFIRMED.equals(status);
    }

    // The column stores the constant's name, so renaming a constant orphans existing rows.
    // Inserting or reordering constants changes what isArrived accepts.
    public enum VisitStatus {
        CANCELLED, NO_SHOW, WAITING_LIST, PENDING, CONFIRMED, WRONG_NUMBER, NO_ANSWER, LATE,
        CC_SENT_OUT, CC_RECEIVED, READY_TABLE, WAITING, ARRIVED, PARTIALLY_ARRIVED, MANAGER_TOUCHED,
        PARTIALLY_SEATED, SEATED, ENTREE, DESSERT, INFLUENCER_TABLE, CHECK_PRINTED, ORDERED, SERVED,
        PAID, BUS_TABLE, DEPARTED, TURN_DOWN;
        /**
         * For example, WAITING_LIST gives "waiting-list".
         */
        public String getText() {
            return name().toLowerCase().replace('_', '-');
        }
    }

    public enum VisitSource {
        RESERVEOUT, PARTNER, CLIENT, RESERVEOUT_RESPAK;
    }

    public enum VisitMedium {
        TERMINAL, WEBSITE, FACEBOOK, MOBILE, MOBILE_SITE, WIDGET,
        ADMIN, API, WIDGET_MOBILE, WIDGET_APP, POS_FEED
    }

    @Id
    @Column(name = "visit_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    // The transient keyword keeps this list out of persistence, so it holds only what callers set
    // during a request.
    private transient List<ResourceEntity> occupiedResources;

    // This relation is read-only; clientId is the writable side, so assigning another client
    // object does not change the stored client_id.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    @NotAudited
    private ClientEntity client;

    @Column(name = "client_id")
    @NotAudited
    private long clientId;

    // This is the reverse of the client pair: venue writes venue_id and this mirror is ignored on
    // save, so setting only venueId is lost.
    @JsonIgnore
    @Column(name = "venue_id", insertable = false, updatable = false)
    @NotAudited
    private long venueId;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "venue_id")
    @NotAudited
    private OutletEntity venue;

    @Column(name = "area_id")
    private long areaId;

    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private VisitStatus status;

    @Column(name = "covers")
    private Integer covers;

    @Column(name = "actual_covers")
    private Integer actualCovers;

    @Column(name = "arrival")
    private LocalDateTime arrival;

    @Column(name = "actual_arrival")
    private LocalDateTime actualArrival;

    @Column(name = "departure")
    private LocalDateTime departure;

    @Column(name = "actual_departure")
    private LocalDateTime actualDeparture;

    // Read-only like client; personId is what gets persisted.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "person_id", updatable = false, insertable = false)
    @NotAudited
    private PersonEntity person;


    @Column(name = "person_id")
    private Long personId;

    @Column(name = "guest_name")
    private String guestName;

    // Read-only; guestPhoneCountryId holds the stored value.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "guest_phone_country_id", updatable = false, insertable = false)
    @NotAudited
    private CountryEntity guestPhoneCountry;

    @Column(name = "guest_phone_country_id")
    private Integer guestPhoneCountryId;

    @Column(name = "guest_phone_number")
    private Long guestPhoneNumber;

    @Column(name = "source")
    @Enumerated(EnumType.STRING)
    private VisitSource source;

    @Column(name = "medium")
    @Enumerated(EnumType.STRING)
    private VisitMedium medium;

    @Column(name = "channel")
    private String channel;

    // A referrer id with no matching row loads as null instead of failing. The relation is fetched
    // eagerly with every visit.
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "referrer")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private VisitReferrerEntity referrer;

    // Orphan removal is on, so removing an element from this set deletes its row. As the managed
    // side of the Jackson reference pair, it is serialized while the element's back link is
    // skipped.
    @JsonManagedReference
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "visit", orphanRemoval = true,fetch = FetchType.LAZY)
    private Set<VisitResourceEntity> assignedResources;

    @Column(name = "seated_resource")
    private Long seatedResource;

    // Removing a comment from the list unlinks it (the list owns visit_id) but does not delete
    // the row; orphan removal is off.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = false,fetch = FetchType.LAZY)
    @JoinColumn(name = "visit_id")
    @NotAudited
    private List<VisitCommentEntity> comments;

    @Column(name = "update_source")
    private Long updateSource;

    @Column(name = "promotion_id")
    private Long promotionId;

    @Column(name = "partially_seated")
    private Boolean partiallySeated;

    @Column(name = "waiting")
    private Boolean visitWait;

    @Column(name = "manager_touched")
    private Boolean managerTouched;

    @Column(name = "influencer_table")
    private Boolean influencerTable;

    // Only refresh cascades, so saving or deleting the visit never saves or deletes the employee.
    @JsonIgnore
    @OneToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "reference")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private EmployeeEntity employee;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "updated_by")
    private Long updatedBy;

    // Cascade ALL includes remove, so deleting the visit also deletes its review.
    @JsonIgnore
    @OneToOne(cascade = CascadeType.ALL,fetch = FetchType.LAZY)
    @JoinColumn(name = "visit_review_id")
    @NotAudited
    private ReviewEntity visitReview;

    // VisitCheckEntity owns the link through its visit field, and orphan removal is off, so
    // removing a check from this list deletes nothing.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "visit", orphanRemoval = false,fetch = FetchType.LAZY)
    @NotAudited
    private List<VisitCheckEntity> visitChecks;

    @NotAudited
    @Column(name = "feedback_id")
    private Long feedbackId;

    // The 0.0 default applies to new instances only; a loaded row with a null column still gives
    // null.
    @NotAudited
    @Column(name = "total_price")
    private Float totalPrice = 0.0f;

    @Column(name = "area_section_id")
    @NotAudited
    private Long areaSectionId;

    // Runs before each insert and update. Null flags become false, and a true flag forces its
    // status. If both partiallySeated and visitWait are true, the WAITING assignment runs last and
    // wins, while both flags stay true. Clearing a flag never reverts the status.
    @PrePersist
    @PreUpdate
    public void updateStatuses() {
        if (partiallySeated == null)
            partiallySeated = false;
        else if (partiallySeated)
            status = VisitStatus.PARTIALLY_SEATED;
        if (visitWait == null)
            visitWait = false;
        else if (visitWait)
            status = VisitStatus.WAITING;
        if (managerTouched == null)
            managerTouched = false;
        if (influencerTable == null)
            influencerTable = false;
        // This propagates the other way: a status set directly to PARTIALLY_SEATED or WAITING
        // turns its flag on.
        if (status == VisitStatus.PARTIALLY_SEATED) {
            partiallySeated = true;
        }
        if (status == VisitStatus.WAITING) {
            visitWait = true;
        }
    }

    // Runs on every insert and update, as the override of BaseEntity's callback. Keeps an
    // existing create time and always refreshes the update time.
    public void prePersist() {
        // The check keeps the create time fixed after the first save.
        if (createTimestamp == null) {
            createTimestamp = new LocalDateTime(System.currentTimeMillis());
        }
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    // Returns null as soon as any link in the chain is missing. Reading person may trigger a lazy
    // load, which needs an open session.
    public String getGuestEmail() {
        if (person != null && person.getContact() != null && person.getContact().getDefaultEmail() != null) {
            return person.getContact().getDefaultEmail().getEmailAddress();
        }
        return null;
    }

    // Builds a new map keyed by comment code, so a later comment with the same code overwrites an
    // earlier one. Changes to the map do not reach the entity, and the map is empty when comments
    // is null.
    public Map<String, String> getCommentsMap() {
        Map<String, String> comments = new HashMap<>();
        if (this.comments != null) {
            for (VisitCommentEntity comment : this.comments) {
                comments.put(comment.getCode(), comment.getComment());
            }
        }
        return comments;
    }

}

/*
 * Builds most of its JPQL from three string constants, so venue, person, count and sum queries all
 * place a visit in time the same way. Parameters are positional, with the venue, person or id list
 * first and range bounds after it. Queries that compare with current_timestamp() use the database
 * clock, not the JVM's. Default methods turn employee and company statistics into one
 * countEmployeeVisits call with a chosen status set, and the single-employee variants wrap the id
 * in a one-element list.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.common.entity.venue.VenueEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitMedium;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.check.VisitCheckEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Visits. A visit's time is its actual arrival when it has one, else its booked arrival, as in
 * VisitEntity.getRealArrivalDateTime(); ranges include their start and exclude their end.
 */
public interface VisitRepository extends JpaRepository<VisitEntity, Long> {

    /**
     * Ends with a space after where, so each query appends its own conditions directly.
     */
    String SELECT = "select v from VisitEntity v where ";
    /**
     * coalesce takes actualArrival when it is not null, so a seated walk-in with a null booked
     * arrival still has a time; a visit with neither value compares as null and falls in no range.
     */
    String TIME = "coalesce(v.actualArrival, v.arrival)";
    /**
     * Hard-wires ?2 and ?3, so it only fits queries whose bounds are the second and third
     * parameters; getVenueVisitsInAreaWithinRange spells the range out with ?3 and ?4 for that
     * reason.
     */
    String IN_RANGE = TIME + " >= ?2 and " + TIME + " < ?3";
    /** The statuses of a guest who came: ARRIVED and every later one, as VisitEntity.isArrived(). */
    Set<VisitStatus> HONORED = Collections.unmodifiableSet(EnumSet.range(VisitStatus.ARRIVED, VisitStatus.TURN_DOWN));

    /**
     * The query has no order by, so Spring Data applies the Sort argument; with start 19:00 and
     * end 21:00 a visit at 19:00 is included and one at 21:00 is not.
     */
    @Query(SELECT + "v.venue.id = ?1 and " + IN_RANGE)
    List<VisitEntity> getVenueVisitsInRange(long venueId, LocalDateTime start, LocalDateTime end, Sort sort);

    /**
     * Pageable limits the rows and adds any sort it carries; without a sort the row order is
     * whatever the database returns.
     */
    @Query(SELECT + "v.venue.id = ?1 and " + IN_RANGE)
    List<VisitEntity> getVenueVisitsInRange(long venueId, LocalDateTime start, LocalDateTime end, Pageable pageable);

    /**
     * Adds an area filter, and because the area takes ?2 the range is written out against ?3 and
     * ?4 instead of using IN_RANGE.
     */
    @Query(SELECT + "v.venue.id = ?1 and v.areaId = ?2 and " + TIME + " >= ?3 and " + TIME + " < ?4")
    List<VisitEntity> getVenueVisitsInAreaWithinRange(long venueId, long areaId, LocalDateTime start, LocalDateTime end, Sort sort);

    /**
     * Unordered and unpaged; AvailabilityTest hands this list to BookingEngineFactory together
     * with the venue's rules.
     */
    @Query(SELECT + "v.venue.id = ?1 and " + IN_RANGE)
    List<VisitEntity> getVenueVisits(long venueId, LocalDateTime start, LocalDateTime end);

    /**
     * Same filter as getVenueVisits, ordered by the visit's time, earliest first.
     */
    @Query(SELECT + "v.venue.id = ?1 and " + IN_RANGE + " order by " + TIME)
    List<VisitEntity> getVisitsInDateRange(long venueId, LocalDateTime start, LocalDateTime end);

    /** The person's visits in the range that hold a table: cancelled and no-show ones are left out. */
    @Query(SELECT + "v.personId = ?1 and v.status not in ('CANCELLED', 'NO_SHOW') and " + IN_RANGE)
    List<VisitEntity> getPersonVisits(Long personId, LocalDateTime start, LocalDateTime end);

    /**
     * Compares only the booked arrival with the database clock, so a visit booked a minute ago is
     * already excluded; the path through person.contact.defaultEmail drops visits with no person
     * or email.
     */
    @Query(SELECT + "v.venue.id in ?1 and v.person.contact.defaultEmail.emailAddress = ?2 "
            + "and v.arrival > current_timestamp() order by v.arrival")
    List<VisitEntity> getUpcomingVisitsByEmail(List<Long> venueIds, String email);

    /** The person's visits that have not ended: not cancelled, no-show or departed, departure to come. */
    @Query(SELECT + "v.personId = ?1 and v.status not in ('CANCELLED', 'NO_SHOW', 'DEPARTED') "
            + "and v.departure > current_timestamp() order by v.arrival")
    List<VisitEntity> getPersonActiveVisits(long personId);

    /**
     * Past visits, latest first; a page of size 10 gives the ten most recent ones.
     */
    @Query(SELECT + "v.personId = ?1 and " + TIME + " < current_timestamp() order by " + TIME + " desc")
    List<VisitEntity> getHistoryReservations(long personId, Pageable pageable);

    /**
     * Like the overload above, but only the visits under one client.
     */
    @Query(SELECT + "v.personId = ?1 and v.clientId = ?2 and " + TIME + " < current_timestamp() order by " + TIME + " desc")
    List<VisitEntity> getHistoryReservations(long personId, long clientId, Pageable pageable);

    /**
     * A visit at exactly the current time counts as upcoming, matching the strict less-than in the
     * history queries, so every visit with a time falls in exactly one of the two lists.
     */
    @Query(SELECT + "v.personId = ?1 and " + TIME + " >= current_timestamp() order by " + TIME)
    List<VisitEntity> getUpcomingReservations(long personId);

    /**
     * Upcoming visits of the person under one client, earliest first.
     */
    @Query(SELECT + "v.personId = ?1 and v.clientId = ?2 and " + TIME + " >= current_timestamp() order by " + TIME)
    List<VisitEntity> getUpcomingReservations(long personId, long clientId);

    /**
     * Status is compared as a string literal against the mapped enum, one status only.
     */
    @Query(SELECT + "v.venue.id = ?1 and v.status = 'CANCELLED' and " + IN_RANGE + " order by " + TIME)
    List<VisitEntity> getCancelledReservations(long venueId, LocalDateTime start, LocalDateTime end);

    /**
     * Same shape as getCancelledReservations, for the NO_SHOW status.
     */
    @Query(SELECT + "v.venue.id = ?1 and v.status = 'NO_SHOW' and " + IN_RANGE + " order by " + TIME)
    List<VisitEntity> getNoShowReservations(long venueId, LocalDateTime start, LocalDateTime end);

    /**
     * Not bounded in time: every visit of the venue with this source and medium is returned.
     */
    @Query(SELECT + "v.venue.id = ?1 and v.source = ?2 and v.medium = ?3 order by " + TIME)
    List<VisitEntity> getVisitsBySourceAndMedium(long venueId, VisitSource source, VisitMedium medium);

    /** The venue's visits updated after lastSync by anyone but the asking update source. */
    @Query(SELECT + "v.venue.id = ?1 and v.updateTimestamp > ?2 "
            + "and (?3 is null or v.updateSource is null or v.updateSource <> ?3) order by v.updateTimestamp")
    List<VisitEntity> getVisitsSync(long venueId, LocalDateTime lastSync, Long updateSource);

    /**
     * A visit in any of the listed venues counts once.
     */
    @Query("select count(v) from VisitEntity v where v.venue.id in ?1 and " + IN_RANGE)
    long getVenueVisitCount(List<Long> venueIds, LocalDateTime start, LocalDateTime end);

    /**
     * Counts only visits that have a review, whether or not that review is visible.
     */
    @Query("select count(v) from VisitEntity v where v.venue.id in ?1 and v.visitReview is not null and " + IN_RANGE)
    long getVenueVisitFeedbackCount(List<Long> venueIds, LocalDateTime start, LocalDateTime end);

    /** One row: the visit count and the covers, in one area or, with a null areaId, all areas. */
    @Query("select count(v), sum(v.covers) from VisitEntity v where v.venue.id = ?1 "
            + "and (?2 is null or v.areaId = ?2) and " + TIME + " >= ?3 and " + TIME + " < ?4")
    List<Object[]> getVisitsAndCoversCountInDateRange(long venueId, Long areaId, LocalDateTime start, LocalDateTime end);

    /** Rows of venue id, visit count and covers, one per venue that has visits. */
    @Query("select v.venue.id, count(v), sum(v.covers) from VisitEntity v where v.venue.id in ?1 and "
            + IN_RANGE + " group by v.venue.id")
    List<Object[]> getVisitsAndCoversCountInDateRange(List<Long> venueIds, LocalDateTime start, LocalDateTime end);

    /**
     * Runs the named query basicVisitsStatistics; start and end go in as strings, not
     * LocalDateTime.
     */
    @Query(name = "basicVisitsStatistics")
    List<Object[]> getBasicVisitsStatistics(long venueId, String start, String end);

    @Modifying
    @Transactional
    @Query(name = "updateOnlineReservations")
    void updateOnlineReservations();

    /**
     * Counts the person's visits whose status is in the given set, over all time.
     */
    @Query("select count(v) from VisitEntity v where v.personId = ?1 and v.status in ?2")
    long getReservationsCount(long personId, Set<VisitStatus> statuses);

    /**
     * Ordered by booked arrival only, not by the coalesced time used in the range queries.
     */
    @Query(SELECT + "v.personId = ?1 and v.status in ?2 order by v.arrival asc")
    List<VisitEntity> getReservationsIncludingVisitStatusesOrderByArrivalAscending(long personId, Set<VisitStatus> statuses, Pageable pageable);

    /**
     * The complement of the query above: statuses in the set are excluded, newest booked arrival
     * first.
     */
    @Query(SELECT + "v.personId = ?1 and v.status not in ?2 order by v.arrival desc")
    List<VisitEntity> getReservationsExcludingVisitStatusesOrderByArrivalDescending(long personId, Set<VisitStatus> statuses, Pageable pageable);

    /**
     * Total for the matching list query, ignoring paging; 23 matches at page size 10 give three
     * pages.
     */
    @Query("select count(v) from VisitEntity v where v.personId = ?1 and v.status in ?2")
    Long getReservationsIncludingVisitStatusesOrderByArrivalAscendingCount(long personId, Set<VisitStatus> statuses);

    /**
     * Total for the excluding-statuses list, again ignoring paging.
     */
    @Query("select count(v) from VisitEntity v where v.personId = ?1 and v.status not in ?2")
    Long getReservationsExcludingVisitStatusesOrderByArrivalDescendingCount(long personId, Set<VisitStatus> statuses);

    /**
     * Every visit of the person, whatever its status or time.
     */
    @Query("select count(v) from VisitEntity v where v.personId = ?1")
    long getUserReservationCount(long personId);

    /** The person's departed visits that have no review yet, latest first. */
    @Query(SELECT + "v.personId = ?1 and v.status = 'DEPARTED' and v.visitReview is null order by " + TIME + " desc")
    List<VisitEntity> getLatestPendingReviewVisit(long personId, Pageable pageable);

    /**
     * Same filter as getLatestPendingReviewVisit, giving its total.
     */
    @Query("select count(v) from VisitEntity v where v.personId = ?1 and v.status = 'DEPARTED' and v.visitReview is null")
    long getPendingReviewCount(long personId);

    /**
     * A count query yields 0, not an empty result, when the promotion has no visits.
     */
    @Query("select count(v) from VisitEntity v where v.promotionId = ?1")
    Long getPromotionReservationsCount(long promotionId);

    /**
     * The visitReview path is an inner join, so only promotion visits with a visible review are
     * returned.
     */
    @Query(SELECT + "v.promotionId = ?1 and v.visitReview.visible = true order by " + TIME + " desc")
    List<VisitEntity> getPromotionReviews(long promotionId);

    /** The number of persons who booked at the venue online, through the library itself. */
    @Query("select count(distinct v.personId) from VisitEntity v where v.venue = ?1 and v.source = 'RESERVEOUT'")
    Long getOnlineUserCount(VenueEntity venue);

    /**
     * cast turns the java.util.Date into a timestamp for comparison with the booked arrival;
     * visits with no employee never match, and a page of size 1 gives the latest one.
     */
    @Query(SELECT + "v.employee.id in ?1 and v.arrival >= cast(?2 as timestamp) order by v.arrival desc")
    List<VisitEntity> getCompanyLastVisit(List<Long> employeeIds, Date since, Pageable pageable);

    /**
     * Shared by the default methods below; the statuses argument decides which kind of visit is
     * counted.
     */
    @Query("select count(v) from VisitEntity v where v.employee.id in ?1 and v.arrival >= cast(?2 as timestamp) and v.status in ?3")
    int countEmployeeVisits(List<Long> employeeIds, Date since, Collection<VisitStatus> statuses);

    /**
     * HONORED comes from EnumSet.range over VisitStatus declaration order, so any status declared
     * between ARRIVED and TURN_DOWN is counted as honored.
     */
    default int getCompanyHonored(List<Long> employeeIds, Date since) {
        return countEmployeeVisits(employeeIds, since, HONORED);
    }

    /**
     * Passes a one-element set, counting only no-shows.
     */
    default int getCompanyNoShow(List<Long> employeeIds, Date since) {
        return countEmployeeVisits(employeeIds, since, EnumSet.of(VisitStatus.NO_SHOW));
    }

    /**
     * Passes a one-element set, counting only cancellations.
     */
    default int getCompanyCanceled(List<Long> employeeIds, Date since) {
        return countEmployeeVisits(employeeIds, since, EnumSet.of(VisitStatus.CANCELLED));
    }

    /**
     * Wraps the id in an immutable one-element list so the company query serves a single employee.
     */
    default List<VisitEntity> getEmployeeLastVisit(Long employeeId, Date since, Pageable pageable) {
        return getCompanyLastVisit(Collections.singletonList(employeeId), since, pageable);
    }

    /**
     * The company count restricted to one employee.
     */
    default int getEmployeeHonored(Long employeeId, Date since) {
        return getCompanyHonored(Collections.singletonList(employeeId), since);
    }

    /**
     * The no-show count for one employee through the company query.
     */
    default int getEmployeeNoShow(Long employeeId, Date since) {
        return getCompanyNoShow(Collections.singletonList(employeeId), since);
    }

    /**
     * The cancellation count for one employee through the company query.
     */
    default int getEmployeeCanceled(Long employeeId, Date since) {
        return getCompanyCanceled(Collections.singletonList(employeeId), since);
    }

    /**
     * Checks of one visit in ascending id order.
     */
    @Query("select c from VisitCheckEntity c where c.visit.id = ?1 order by c.id")
    List<VisitCheckEntity> getVisitChecks(Long visitId);
}

/*
 * Integration tests of VisitService's read side: venue-day listings, a person's upcoming and past
 * visits, venue statistics, and company or employee figures. Each test builds its own venues,
 * persons and visits through Fixture. It then maps the service's results to ids and compares them
 * with expected lists, so order is part of every check except the sync check, which compares sets.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitMedium;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.entity.concierge.CompanyEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

public class ListingTest extends Fixture {

    /**
     * Reads the restaurant row that venue() creates, to check the online-reservation count.
     */
    @Autowired private RestaurantRepository restRepo;

    @Test
    public void venueListingsFollowTheVenueDayAreaStatusSourceAndSync() {
        OutletEntity outlet = venue();
        long venueId = outlet.getId();
        PersonEntity person = person(40700000007L);
        // Arrives at 01:00 on the day after DAY; the first assertion expects it in DAY's listing,
        // while early, at 03:00 on DAY itself, is left out.
        VisitEntity late = visit(outlet, 0, at(1, 0).plusDays(1), 2, VisitStatus.CONFIRMED);
        late.setPersonId(person.getId());
        late.setSource(VisitSource.PARTNER);
        late.setMedium(VisitMedium.WIDGET);
        // Update source 5 is the value passed to getVisitsSync below, which is expected to leave
        // this visit out.
        late.setUpdateSource(5L);
        visitRepo.saveAndFlush(late);
        VisitEntity cancelled = visit(outlet, 1, at(19, 0), 3, VisitStatus.CANCELLED);
        VisitEntity noShow = visit(outlet, 0, at(20, 0), 2, VisitStatus.NO_SHOW);
        noShow.setUpdateSource(6L);
        visitRepo.saveAndFlush(noShow);
        VisitEntity early = visit(outlet, 0, at(3, 0), 2, VisitStatus.CONFIRMED);
        // A visit at another venue at the same hour, which no listing of venueId is expected to
        // include.
        visit(venue(), 0, at(19, 0), 2, VisitStatus.CONFIRMED);

        assertEquals(ids(cancelled, noShow, late), ids(visitService.getVenueVisits(venueId, DAY)));
        // With arguments 1 and 1, the single expected result is the second entry of the list
        // above.
        assertEquals(ids(noShow), ids(visitService.getVenueVisits(venueId, DAY, 1, 1)));
        assertEquals(ids(noShow), ids(visitService.getVenueVisits(venueId, area(outlet, 0), at(19, 0))));
        // The range takes cancelled at 19:00 and noShow at 20:00; late and early lie outside it.
        assertEquals(ids(cancelled, noShow), ids(visitService.getVisitsInDateRange(venueId, at(19, 0), at(21, 0))));
        assertEquals(ids(cancelled), ids(visitService.getCancelledReservations(venueId, at(12, 0))));
        assertEquals(ids(noShow), ids(visitService.getNoShowReservations(venueId, at(12, 0))));
        assertEquals(ids(late), ids(visitService.getVisitsBySourceAndMedium(venueId, VisitSource.PARTNER, VisitMedium.WIDGET)));
        // Sets, because no order is asserted. An hour before now predates every visit saved here,
        // and the expected set drops late, whose update source is 5, as well as the other venue's
        // visit; noShow, with source 6, stays.
        assertEquals(new HashSet<>(ids(cancelled, noShow, early)),
                new HashSet<>(ids(visitService.getVisitsSync(venueId, LocalDateTime.now().minusHours(1), 5L))));
        // Only late carries this person's id, and the address is unique to that person.
        assertEquals(ids(late), ids(visitService.getUpcomingVisitsByEmail(list(venueId),
                person.getContact().getDefaultEmail().getEmailAddress())));
    }

    @Test
    public void personVisitsPageFromPendingIntoHistory() {
        // Two venues, each with its own client, which the client-filtered queries below tell
        // apart.
        OutletEntity first = venue();
        OutletEntity second = venue();
        PersonEntity person = person(40700000008L);
        // Arrivals are at 19:00, 20 and 15 days back, on DAY, and one and two days on; the two
        // past ones form the history.
        VisitEntity older = visit(second, person, at(19, 0).minusDays(20), VisitStatus.DEPARTED);
        VisitEntity old = visit(first, person, at(19, 0).minusDays(15), VisitStatus.CANCELLED);
        VisitEntity next = visit(first, person, at(19, 0), VisitStatus.CONFIRMED);
        VisitEntity later = visit(first, person, at(19, 0).plusDays(1), VisitStatus.PENDING);
        VisitEntity last = visit(second, person, at(19, 0).plusDays(2), VisitStatus.WAITING_LIST);
        long id = person.getId();
        long client = first.getClient().getId();

        assertEquals(ids(next, later, last), ids(visitService.getVisits(id)));
        // History is expected newest first: old, 15 days back, before older, 20 days back.
        assertEquals(ids(old, older), ids(visitService.getHistoryReservations(id)));
        // older is at the second venue, so filtering by the first venue's client leaves only old,
        // as last drops out of the upcoming list below.
        assertEquals(ids(old), ids(visitService.getHistoryReservations(id, client, new PageRequest(0, 10))));
        assertEquals(ids(next, later, last), ids(visitService.getUpcomingReservations(id)));
        assertEquals(ids(next, later), ids(visitService.getUpcomingReservations(id, client)));
        // Pages of two run through upcoming visits first and then history; page 1 is expected to
        // hold last, followed by old and older.
        assertEquals(ids(next, later), ids(visitService.getUserReservations(id, 0, 2)));
        assertEquals(ids(last, old, older), ids(visitService.getUserReservations(id, 1, 2)));
        assertEquals(2, visitService.getUserReservationsPageCount(id, 2));
        // The person has past visits, one of them departed; the newcomer below, with a single
        // pending visit, is expected not to count.
        assertTrue(visitService.isReturningUser(id));
        VisitEntity walkIn = visit(first, person, at(12, 0), VisitStatus.SEATED);
        walkIn.setActualArrival(at(12, 0));
        // A walk-in with no planned arrival, only actualArrival at 12:00 on DAY; the next checks
        // expect it first among upcoming visits, ahead of next at 19:00, so it is placed by its
        // actual arrival.
        walkIn.setArrival(null);
        visitRepo.saveAndFlush(walkIn);
        assertEquals(ids(walkIn, next, later, last), ids(visitService.getUpcomingReservations(id)));
        assertEquals(ids(walkIn, next, later), ids(visitService.getUpcomingReservations(id, client)));
        // Moved ten days back, the walk-in is expected in history ahead of old (15 days) and older
        // (20 days).
        walkIn.setActualArrival(at(19, 0).minusDays(10));
        visitRepo.saveAndFlush(walkIn);
        assertEquals(ids(walkIn, old, older), ids(visitService.getHistoryReservations(id)));
        assertEquals(ids(walkIn, old), ids(visitService.getHistoryReservations(id, client, new PageRequest(0, 10))));
        PersonEntity newcomer = person(40700000009L);
        visit(first, newcomer, at(19, 0), VisitStatus.PENDING);
        assertFalse(visitService.isReturningUser(newcomer.getId()));
    }

    @Test
    public void statisticsCountTheVenueDay() {
        OutletEntity outlet = venue();
        long venueId = outlet.getId();
        VisitEntity pending = visit(outlet, 0, at(19, 0), 2, VisitStatus.PENDING);
        // The venue id doubles as a promotion id here, so getPromotionReservationsCount(venueId)
        // at the end finds this one visit.
        pending.setPromotionId(venueId);
        visitRepo.saveAndFlush(pending);
        visit(outlet, 0, at(20, 0), 3, VisitStatus.CONFIRMED);
        VisitEntity noCovers = visit(outlet, 0, at(21, 0), 1, VisitStatus.CONFIRMED);
        // With null covers, this visit is counted without adding to any cover sum.
        noCovers.setCovers(null);
        visitRepo.saveAndFlush(noCovers);
        visit(outlet, 1, at(19, 0), 2, VisitStatus.CANCELLED);
        // A seated walk-in that has only actual arrival and covers, counted as walk-in in house:
        // one visit, four covers.
        VisitEntity walkIn = visit(outlet, 1, at(18, 0), 4, VisitStatus.SEATED);
        walkIn.setArrival(null);
        walkIn.setCovers(null);
        walkIn.setActualArrival(at(18, 0));
        walkIn.setActualCovers(4);
        visitRepo.saveAndFlush(walkIn);
        // Departed at 13:00 with six covers, source RESERVEOUT, a review and a check; it feeds the
        // departed-covers, feedback, online and check counts.
        VisitEntity departed = visit(outlet, person(40700000010L), at(13, 0), VisitStatus.DEPARTED);
        departed.setCovers(6);
        departed.setSource(VisitSource.RESERVEOUT);
        departed.setVisitReview(new ReviewEntity());
        departed = visitRepo.saveAndFlush(departed);
        VisitCheckEntity check = new VisitCheckEntity();
        check.setVisit(departed);
        save(check);

        // The window runs from 04:00 on DAY to 04:00 the next day. Expected are pending, confirmed
        // and noCovers: count 3, covers 2 + 3 + 0 = 5. The cancelled and departed visits go to
        // their own totals.
        Map<String, Integer> stats = visitService.getBasicVisitsStatistics(venueId, at(4, 0), at(4, 0).plusDays(1));
        assertEquals(Integer.valueOf(3), stats.get("expectedCount"));
        assertEquals(Integer.valueOf(5), stats.get("expectedCovers"));
        assertEquals(Integer.valueOf(1), stats.get("walkinInHouseCount"));
        assertEquals(Integer.valueOf(4), stats.get("walkinInHouseCovers"));
        assertEquals(Integer.valueOf(2), stats.get("resCancelledCovers"));
        assertEquals(Integer.valueOf(6), stats.get("resDepartedCovers"));
        // Recomputes the restaurant row's online count; 1 is expected, and the departed visit is
        // the only one with source RESERVEOUT.
        visitService.updateOnlineReservations();
        assertEquals(Long.valueOf(1), restRepo.findOne(venueId).getOnlineReservations());

        assertEquals(6, visitService.getNumberOfvisits(list(venueId), at(4, 0), at(23, 0)));
        assertEquals(1, visitService.getNumberOfFeedbackForvisits(list(venueId), at(4, 0), at(23, 0)));
        // Area 1 holds the cancelled visit and the walk-in, so column 0 of its row is 2.
        Object[] area = visitService.getVisitsAndCoversCountInDateRange(venueId, area(outlet, 1), at(4, 0), at(23, 0)).get(0);
        assertEquals(2L, ((Number) area[0]).longValue());
        // Column 0 is the venue id, and column 2 is 13 = 2 + 3 + 0 + 2 + 0 + 6, the covers of
        // pending, confirmed, noCovers, cancelled, walk-in and departed; the walk-in's null covers
        // add nothing, although its actual covers are 4.
        Object[] venue = visitService.getVisitsAndCoversCountInDateRange(list(venueId), at(4, 0), at(23, 0)).get(0);
        assertEquals(venueId, ((Number) venue[0]).longValue());
        assertEquals(13L, ((Number) venue[2]).longValue());
        assertEquals(1, visitService.getOnlineUserCount(outlet));
        assertEquals(Long.valueOf(1), visitService.getPromotionReservationsCount(venueId));
        assertEquals(1, visitService.getVisitChecks(departed.getId()).size());
    }

    @Test
    public void companyAndEmployeeFiguresCountTheLastSixMonths() {
        OutletEntity outlet = venue();
        CompanyEntity company = new CompanyEntity();
        company.setClientId(outlet.getClient().getId());
        company.setName("Concierge Co");
        company = save(company);
        EmployeeEntity anna = employee(company);
        EmployeeEntity mihai = employee(company);
        // Anna has a departed visit 10 days back and a cancelled one 3 days back; Mihai has
        // no-shows 5 days and a year back, the latter outside the six months each count is
        // expected to cover.
        hosted(outlet, anna, at(19, 0).minusDays(10), VisitStatus.DEPARTED);
        VisitEntity cancelled = hosted(outlet, anna, at(19, 0).minusDays(3), VisitStatus.CANCELLED);
        hosted(outlet, mihai, at(19, 0).minusDays(5), VisitStatus.NO_SHOW);
        hosted(outlet, mihai, at(19, 0).minusYears(1), VisitStatus.NO_SHOW);
        List<Long> both = list(anna.getId(), mihai.getId());

        // The cancelled visit, 3 days back, is the most recent of both employees.
        assertEquals(ids(cancelled), ids(visitService.getCompanyLastVisit(both)));
        assertEquals(1, visitService.getCompanyHonored(both));
        // Only the five-day no-show counts; the year-old one is expected to fall out.
        assertEquals(1, visitService.getCompanyNoShow(both));
        assertEquals(1, visitService.getCompanyCanceled(both));
        assertEquals(ids(cancelled), ids(visitService.getEmployeeLastVisit(anna.getId())));
        assertEquals(1, visitService.getEmployeeHonored(anna.getId()));
        assertEquals(1, visitService.getEmployeeNoShow(mihai.getId()));
        assertEquals(0, visitService.getEmployeeCanceled(mihai.getId()));
        assertEquals(Collections.singletonList(company.getId()), idsOf(visitService.getClientCompanies(outlet.getClient().getId())));
    }

    /**
     * Builds a visit in area 0 with two covers, then links the employee and saves again.
     */
    private VisitEntity hosted(OutletEntity outlet, EmployeeEntity employee, LocalDateTime arrival, VisitStatus status) {
        VisitEntity visit = visit(outlet, 0, arrival, 2, status);
        visit.setEmployee(employee);
        return visitRepo.saveAndFlush(visit);
    }

    private EmployeeEntity employee(CompanyEntity company) {
        EmployeeEntity employee = new EmployeeEntity();
        employee.setCompany(company);
        return save(employee);
    }

    /**
     * Ids keep the given order, so every comparison checks order too.
     */
    private static List<Long> ids(VisitEntity... visits) {
        return ids(list(visits));
    }

    private static List<Long> ids(List<VisitEntity> visits) {
        List<Long> ids = new ArrayList<>();
        for (VisitEntity visit : visits) {
            ids.add(visit.getId());
        }
        return ids;
    }

    private static List<Long> idsOf(List<CompanyEntity> companies) {
        List<Long> ids = new ArrayList<>();
        for (CompanyEntity company : companies) {
            ids.add(company.getId());
        }
        return ids;
    }
}

/*
 * Checks the availability answers from visitService against outlets built with the Fixture
 * helpers: slot times, per-area status, capacity and closing rules, waiting lists, fan-out over
 * many venues, offline venues and past times. Each test begins by calling venue() and ties its
 * rules and visits to that outlet's areas by index. The private helpers build a two-hour
 * BookingQuery for one area, or for all areas, and pick one area's AreaQueryResult out of a
 * CapacityReservationQueryResult.
 */
package com.ro.lib;

import static com.ro.lib.visit.booking.engine.AreaAvailabilityStatus.CLOSED;
import static com.ro.lib.visit.booking.engine.AreaAvailabilityStatus.CONDITION;
import static com.ro.lib.visit.booking.engine.AreaAvailabilityStatus.MAX_CAPACITY;
import static com.ro.lib.visit.booking.engine.AreaAvailabilityStatus.RESERVATION_BLOCKED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ro.lib.marketing.domain.Promotion;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.ReservationTimeAlreadyElapsedException;
import com.ro.lib.visit.booking.engine.BookingEngine;
import com.ro.lib.visit.booking.engine.BookingEngineFactory;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.domain.AreaQueryResult;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.repo.VisitRuleRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AvailabilityTest extends Fixture {

    @Autowired private BookingEngineFactory engineFactory;
    @Autowired private VisitRuleRepository ruleRepo;

    @Test
    public void openSlotIsAvailableOnTheHalfHourGrid() {
        OutletEntity outlet = venue();
        // A request for 19:10 is answered with arrival 19:00, which is what the assertion on
        // getArrival checks.
        CapacityReservationQueryResult result = (CapacityReservationQueryResult) visitService.availability(query(outlet, 0, at(19, 10), 2));
        assertTrue(result.isAvailable());
        assertEquals(at(19, 0), result.getArrival());
        assertEquals(AreaQueryResultStatus.AVAILABLE, areaResult(result, outlet, 0).getStatus());
        // An unknown area id -1 next to a real one still leaves the result available.
        BookingQuery unknownArea = query(outlet, 0, at(19, 0), 2);
        unknownArea.setAreaIds(new long[] {-1, area(outlet, 0)});
        assertTrue(((CapacityReservationQueryResult) visitService.availability(unknownArea)).isAvailable());

        // The promotion window runs from 22:00 to 01:00, crossing midnight: 23:00 lies inside it
        // and is AVAILABLE, while 21:00 lies outside and reports CONDITION.
        Promotion promotion = new Promotion();
        promotion.setStartTime(new LocalTime(22, 0));
        promotion.setEndTime(new LocalTime(1, 0));
        assertEquals(AreaQueryResultStatus.AVAILABLE, promoted(outlet, at(23, 0), promotion));
        assertEquals(AreaQueryResultStatus.CONDITION, promoted(outlet, at(21, 0), promotion));
    }

    @Test
    public void checkAvailabilityAnswersEachExistingVenue() {
        OutletEntity first = venue();
        OutletEntity second = venue();
        // -1 is a venue id with no venue behind it, and the result map must leave it out.
        List<Long> ids = list(first.getId(), second.getId(), -1L);
        while (ids.size() < 260) { // past the pool's 40 threads and 200 queued tasks
            ids.add(venue().getId());
        }
        // Area index -1 makes the query name no area, so each venue is asked about all of its
        // areas.
        Map<Long, ReservationQueryResult> results = visitService.checkAvailability(query(first, -1, at(19, 0), 2), ids);
        // -1L is a Long, so List.remove(Object) removes that value rather than an index.
        ids.remove(-1L);
        assertEquals(new HashSet<>(ids), results.keySet());
        // Each result carries the venue id it was stored under.
        assertEquals(second.getId(), results.get(second.getId()).venueId);
        assertTrue(((CapacityReservationQueryResult) results.get(second.getId())).isAvailable());
    }

    @Test
    public void venueStateAddsUpTheCoversPresentInEachArea() {
        OutletEntity outlet = venue();
        // Expected covers at 20:00 are 3 + 2 = 5 from the confirmed and seated visits; the
        // cancelled one, the 21:00 one and the one that departed at 19:45 add nothing.
        visit(outlet, 0, at(19, 0), 3, VisitStatus.CONFIRMED);
        visit(outlet, 1, at(18, 30), 2, VisitStatus.SEATED);
        visit(outlet, 1, at(19, 0), 4, VisitStatus.CANCELLED);
        visit(outlet, 1, at(21, 0), 5, VisitStatus.CONFIRMED);
        VisitEntity left = visit(outlet, 1, at(19, 0), 4, VisitStatus.DEPARTED);
        // Actual times are set and written with saveAndFlush before the engine's visits are
        // loaded, so the engine sees the 19:45 departure.
        left.setActualArrival(at(19, 0));
        left.setActualDeparture(at(19, 45));
        visitRepo.saveAndFlush(left);
        // Builds the engine directly from the venue's rules and its visits between 00:00 and
        // 23:00, bypassing visitService.
        BookingEngine engine = engineFactory.getBookingEngine(outlet, ruleRepo.getAllRulesForVenue(outlet.getId()),
                visitRepo.getVenueVisits(outlet.getId(), at(0, 0), at(23, 0)));
        assertEquals(5, engine.getVenueReservationState(at(20, 0)).getCovers());
    }

    @Test
    public void fullAreaIsFullOrWaitingListWithTheNearestFreeSlots() {
        OutletEntity outlet = venue();
        // 3 booked plus 2 asked is 5, which exceeds the limit of 4, so 19:00 is FULL.
        rule(outlet, 0, MAX_CAPACITY, 4, at(12, 0), at(23, 0));
        visit(outlet, 0, at(19, 0), 3, VisitStatus.CONFIRMED);
        BookingQuery query = query(outlet, 0, at(19, 0), 2);
        query.setEnableLimitsEvaluation(true);
        AreaQueryResult area = areaResult(visitService.availability(query), outlet, 0);
        assertEquals(AreaQueryResultStatus.FULL, area.getStatus());
        assertEquals("max_capacity", area.getMessage());
        // With two-hour bookings, 17:00 ends as the 19:00 visit begins and 21:00 starts as it
        // ends, so those are the nearest slots that fit.
        assertEquals(at(17, 0), area.getPrevious());
        assertEquals(at(21, 0), area.getNext());
        // A second 3-cover visit at 22:00 leaves no later slot that fits, so next becomes null;
        // the same query object is reused.
        visit(outlet, 0, at(22, 0), 3, VisitStatus.CONFIRMED);
        assertNull(areaResult(visitService.availability(query), outlet, 0).getNext());

        // The changed outlet is passed straight to availability without saving it, and the same
        // full slot now reports WAITING_LIST.
        outlet.setAcceptWaitingList(true);
        assertEquals(AreaQueryResultStatus.WAITING_LIST,
                areaResult(visitService.availability(query(outlet, 0, at(19, 0), 2), outlet), outlet, 0).getStatus());
    }

    @Test
    public void rulesRefuseTheirSlotsButABookingDoesNotCountAgainstItself() {
        OutletEntity outlet = venue();
        // Area 0 is CLOSED from 12:00 to 15:00 and blocked from 15:00 to 17:00; 15:00 falls under
        // the second rule because a rule's start is included.
        rule(outlet, 0, CLOSED, null, at(12, 0), at(15, 0));
        rule(outlet, 0, RESERVATION_BLOCKED, null, at(15, 0), at(17, 0));
        // Both area 1 rules have null start and end and still apply at 19:00.
        rule(outlet, 1, CONDITION, 6, null, null);
        rule(outlet, 1, MAX_CAPACITY, 4, null, null);
        assertEquals(AreaQueryResultStatus.CLOSED, status(outlet, 0, at(12, 30), 2, null));
        assertEquals(AreaQueryResultStatus.RESERVATION_BLOCKED, status(outlet, 0, at(15, 0), 2, null));
        // 8 covers exceed the per-booking limit of 6, so area 1 reports CONDITION.
        assertEquals(AreaQueryResultStatus.CONDITION, status(outlet, 1, at(19, 0), 8, null));
        VisitEntity booked = visit(outlet, 1, at(19, 0), 4, VisitStatus.CONFIRMED);
        // 4 booked plus 4 asked exceeds 4, so the slot is FULL; passing the booked visit's own id
        // drops its covers, leaving 4, which fits.
        assertEquals(AreaQueryResultStatus.FULL, status(outlet, 1, at(19, 0), 4, null));
        assertEquals(AreaQueryResultStatus.AVAILABLE, status(outlet, 1, at(19, 0), 4, booked.getId()));
        // A seated walk-in in area 0 with a null booked arrival is timed by its actual arrival;
        // excluding it does not free area 1, where the booked 4 covers remain.
        VisitEntity walkIn = visit(outlet, 0, at(19, 0), 2, VisitStatus.SEATED);
        walkIn.setActualArrival(at(19, 0));
        walkIn.setArrival(null);
        assertEquals(AreaQueryResultStatus.FULL, status(outlet, 1, at(19, 0), 4, visitRepo.saveAndFlush(walkIn).getId()));
    }

    @Test
    public void offlineVenueIsOffLineInEveryAreaAndPastTimesAreRefused() {
        OutletEntity outlet = venue();
        outlet.setOffline(true);
        // Although the query names only area 0, both of the outlet's areas come back OFF_LINE.
        CapacityReservationQueryResult result = (CapacityReservationQueryResult) visitService.availability(query(outlet, 0, at(19, 0), 2), outlet);
        assertEquals(2, result.getAreaQueryResults().size());
        for (AreaQueryResult area : result.getAreaQueryResults().values()) {
            assertEquals(AreaQueryResultStatus.OFF_LINE, area.getStatus());
        }
        // An arrival one day in the past must throw ReservationTimeAlreadyElapsedException;
        // reaching fail means it was accepted.
        try {
            visitService.availability(query(outlet, 0, LocalDateTime.now().minusDays(1), 2), outlet);
            fail("a past time was accepted");
        } catch (ReservationTimeAlreadyElapsedException expected) {
        }
    }

    /**
     * A 2-cover query in area 0 carrying the promotion, returning only that area's status.
     */
    private AreaQueryResultStatus promoted(OutletEntity outlet, LocalDateTime arrival, Promotion promotion) {
        BookingQuery query = query(outlet, 0, arrival, 2);
        query.setPromotion(promotion);
        return areaResult(visitService.availability(query), outlet, 0).getStatus();
    }

    /**
     * A null visitId asks as a new booking; an id leaves that visit's own covers out of the count.
     */
    private AreaQueryResultStatus status(OutletEntity outlet, int areaIndex, LocalDateTime arrival, int covers, Long visitId) {
        BookingQuery query = query(outlet, areaIndex, arrival, covers);
        query.setVisitId(visitId);
        return areaResult(visitService.availability(query), outlet, areaIndex).getStatus();
    }

    /** A two-hour query for one area, or for all areas with a negative index. */
    private static BookingQuery query(OutletEntity outlet, int areaIndex, LocalDateTime arrival, int covers) {
        BookingQuery query = new BookingQuery();
        query.setVenueId(outlet.getId());
        // A null area list means no area restriction, which
        // checkAvailabilityAnswersEachExistingVenue relies on.
        query.setAreaIds(areaIndex < 0 ? null : new long[] {area(outlet, areaIndex)});
        query.setArrival(arrival);
        // Departure is always arrival plus two hours, which decides every overlap in the tests
        // above.
        query.setDeparture(arrival.plusHours(2));
        query.setCovers(covers);
        return query;
    }

    /**
     * The cast fails if availability returns another result type, and get returns null for an area
     * missing from the result.
     */
    private static AreaQueryResult areaResult(ReservationQueryResult result, OutletEntity outlet, int areaIndex) {
        return ((CapacityReservationQueryResult) result).getAreaQueryResults().get(area(outlet, areaIndex));
    }
}

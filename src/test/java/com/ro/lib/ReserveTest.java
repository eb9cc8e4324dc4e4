/*
 * Tests VisitService.reserve against the database. The first test covers a new booking that
 * records guest details, comments, a promotion and a new client guest, then a modification by
 * visit id that moves and confirms it. The second covers the refusals for overlaps, missing
 * phones, full capacity and closed areas, while waiting-list requests are let through.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.marketing.domain.Promotion;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.ReservationAlreadyExistsAtTheSameTimeException;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.util.ReserveOutException;
import com.ro.lib.util.UserWithoutPhoneNumberException;
import com.ro.lib.visit.booking.engine.AreaAvailabilityStatus;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ReserveTest extends Fixture {

    @Autowired private GuestRepository guestRepo;

    @Test
    public void reserveSavesANewBookingAndAModificationMovesIt() {
        // The client defines BIRTHDAY and VEGAN; request attributes with other codes, like
        // UNKNOWN, are expected to be dropped.
        OutletEntity outlet = venue("BIRTHDAY", "VEGAN");
        PersonEntity person = person(40700000002L);
        BookingRequest request = request(outlet, 0, person, at(19, 0), 4);
        request.setComment("window");
        request.setSmokingArea("yes");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("BIRTHDAY", "cake");
        attributes.put("UNKNOWN", "ignored");
        request.setClientVisitAttributes(attributes);
        Promotion promotion = new Promotion();
        promotion.setId(7);
        promotion.setPromoCode("HH");
        promotion.setTitle("Happy hour");
        request.setPromotion(promotion);
        // There is no client guest yet; the booking is expected to create one.
        assertNull(guestRepo.getClientGuest(outlet.getClient().getId(), person.getId()));

        long id = visitService.reserve(request).getId();
        VisitEntity visit = visitRepo.findOne(id);
        assertEquals("Ana Pop", visit.getGuestName());
        assertEquals(Long.valueOf(40700000002L), visit.getGuestPhoneNumber());
        assertEquals(area(outlet, 0), visit.getAreaId());
        assertEquals(Integer.valueOf(4), visit.getCovers());
        // Departure 21:00 is the request's end, start plus two hours.
        assertEquals(at(21, 0), visit.getDeparture());
        assertEquals(VisitStatus.PENDING, visit.getStatus());
        assertEquals(Long.valueOf(7), visit.getPromotionId());
        Map<String, String> comments = visit.getCommentsMap();
        // Four comments: COMMENT, SMOKING, PROMOTION and BIRTHDAY; UNKNOWN is left out.
        assertEquals(4, comments.size());
        assertEquals("window", comments.get("COMMENT"));
        assertEquals("yes", comments.get("SMOKING"));
        // The promotion comment joins code and title with a space.
        assertEquals("HH Happy hour", comments.get("PROMOTION"));
        assertEquals("cake", comments.get("BIRTHDAY"));
        assertNotNull(guestRepo.getClientGuest(outlet.getClient().getId(), person.getId()));

        VisitEntity later = visit(outlet, person, at(21, 45), VisitStatus.PENDING);
        // The change moves to area 1 at 20:30 with two covers and refers to the first booking by
        // its visit id.
        BookingRequest change = request(outlet, 1, person, at(20, 30), 2);
        change.setVisitId(id);
        change.setComment("terrace");
        change.setClientVisitAttributes(Collections.singletonMap("VEGAN", "two"));
        // Set only on the in-memory outlet, which the two-argument reserve receives; the modified
        // visit is expected to come back CONFIRMED.
        outlet.setAutoConfirm(true);
        assertEquals(id, visitService.reserve(change, outlet).getId());
        visit = visitRepo.findOne(id);
        assertEquals(at(20, 30), visit.getArrival());
        assertEquals(area(outlet, 1), visit.getAreaId());
        assertEquals(VisitStatus.CONFIRMED, visit.getStatus());
        // The change carries no promotion, so the id is cleared and the comments are replaced by
        // the change's two.
        assertNull(visit.getPromotionId());
        comments = visit.getCommentsMap();
        assertEquals(2, comments.size());
        assertEquals("terrace", comments.get("COMMENT"));
        assertEquals("two", comments.get("VEGAN"));
        visitService.cancelVisit(later.getId());
        change.setPromotion(promotion);
        // Reserving the same change twice leaves three comments (COMMENT, VEGAN and PROMOTION), so
        // the repeat adds no duplicates.
        visitService.reserve(change, outlet);
        visitService.reserve(change, outlet);
        assertEquals(3, visitRepo.findOne(id).getComments().size());

        visitService.cancelVisit(id);
        // After cancelling, a visit id of 0 makes reserve create a new visit.
        change.setVisitId(0);
        assertNotEquals(id, visitService.reserve(change, outlet).getId());
    }

    @Test
    public void reserveRefusesOverlapsMissingPhonesFullAndClosedSlotsButKeepsWaitingLists() {
        OutletEntity outlet = venue();
        // Area 0 has a capacity limit of 2 with no start or end; area 1 is closed from 12:00 to
        // 16:00 on DAY.
        rule(outlet, 0, AreaAvailabilityStatus.MAX_CAPACITY, 2, null, null);
        rule(outlet, 1, AreaAvailabilityStatus.CLOSED, null, at(12, 0), at(16, 0));
        PersonEntity person = person(40700000003L);

        BookingRequest waiting = request(outlet, 0, person, at(19, 0), 4);
        // Four covers exceed the limit of 2, yet the waiting-list request is accepted with status
        // WAITING_LIST.
        waiting.waitingList = true;
        assertEquals(VisitStatus.WAITING_LIST, visitService.reserve(waiting).getStatus());

        BookingRequest second = request(outlet, 1, person, at(20, 0), 2);
        // 20:00 to 22:00 overlaps the same person's 19:00 to 21:00 booking; setting
        // multipleReservation lets the second one through.
        assertThrows(ReservationAlreadyExistsAtTheSameTimeException.class, () -> visitService.reserve(second));
        second.multipleReservation = true;
        assertFalse(visitService.reserve(second).isWaitingList());

        assertThrows(UserWithoutPhoneNumberException.class,
                () -> visitService.reserve(request(outlet, 1, person(null), at(19, 0), 2)));
        // Three covers exceed the area-0 limit of 2.
        ReserveOutException full = assertThrows(ReserveOutException.class,
                () -> visitService.reserve(request(outlet, 0, person(40700000004L), at(19, 0), 3)));
        assertEquals("Failed to reserve", full.getMessage());
        // 13:00 falls inside area 1's closed window.
        assertThrows(ReservationIsNotAvailableException.class,
                () -> visitService.reserve(request(outlet, 1, person(40700000005L), at(13, 0), 2)));
    }
}

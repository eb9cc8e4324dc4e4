/*
 * Drives visitService through cancel, confirm, status changes and reservation updates, then reads
 * the visits back from the repository. Several tests go further: one checks the audit fields and
 * sync query after a guest cancellation, and one checks that a RESPAK venue's booking is cancelled
 * over HTTP at respak.url. Another moves the venue to a UTC+14 zone so that time stamps must
 * follow the venue's clock, and another checks which comments a reservation update keeps,
 * replaces, adds or drops.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.entity.venue.VenueEntity.EngineType;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.ReservationIsAlreadyCanceledException;
import com.ro.lib.util.ReserveOutException;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class VisitStatusTest extends Fixture {

    @Autowired private RestaurantRepository restRepo;
    /**
     * Base URL of the RESPAK service. The respak helper appends /bookings/{reference}.
     */
    @Value("${respak.url}") private String respakUrl;

    @Test
    public void cancelCreditsTheGuest() throws InterruptedException {
        OutletEntity outlet = venue();
        PersonEntity person = person(40700000006L);
        VisitEntity visit = visit(outlet, 0, at(19, 0), 2, VisitStatus.CONFIRMED);
        visit.setPersonId(person.getId());
        // Update source 5 is set before the cancel, and the cancel is expected to clear it.
        visit.setUpdateSource(5L);
        visitRepo.saveAndFlush(visit);
        LocalDateTime lastSync = LocalDateTime.now();
        // Ensures the cancel happens strictly after lastSync, so the sync query can see it.
        Thread.sleep(2);
        visitService.cancelVisit(visit.getId());
        // The cancelled visit is returned by a sync for source 5 even though 5 was its update
        // source before the cancel.
        assertEquals(1, visitService.getVisitsSync(outlet.getId(), lastSync, 5L).size());
        visit = visitRepo.findOne(visit.getId());
        assertEquals(VisitStatus.CANCELLED, visit.getStatus());
        assertNull(visit.getUpdateSource());
        // The cancel is recorded as made by the guest's person id.
        assertEquals(Long.valueOf(person.getId()), visit.getUpdatedBy());
    }

    @Test
    public void cancelAtARespakVenueCancelsTheBookingThere() throws IOException {
        OutletEntity outlet = venue();
        RestaurantEntity restaurant = restRepo.findOne(outlet.getId());
        // With engine type RESPAK and a RESPAK comment holding the booking reference, cancelVisit
        // is expected to cancel the booking in that system.
        restaurant.setEngineType(EngineType.RESPAK);
        save(restaurant);
        String reference = "RP-" + outlet.getId();
        VisitEntity visit = visit(outlet, 0, at(19, 0), 2, VisitStatus.CONFIRMED);
        visit.getComments().add(comment(visit, "RESPAK", reference));
        visitRepo.saveAndFlush(visit);
        // Registers the booking first. The service answers 404 for unknown references, and the
        // respak helper would then throw instead of reading a status.
        respak("POST", reference);
        visitService.cancelVisit(visit.getId());
        assertEquals("CANCELLED", respak("GET", reference));
    }

    @Test
    public void cancelWithACommentKeepsANoShow() {
        OutletEntity outlet = venue();
        VisitEntity noShow = visitService.cancelVisit(visit(outlet, 0, at(19, 0), 2, VisitStatus.CONFIRMED).getId(),
                "did not come", VisitStatus.NO_SHOW);
        assertEquals(VisitStatus.NO_SHOW, visitRepo.findOne(noShow.getId()).getStatus());
        assertEquals("did not come", visitRepo.findOne(noShow.getId()).getCommentsMap().get("COMMENT"));
        // A status other than NO_SHOW, here SEATED, is expected to end as CANCELLED.
        VisitEntity cancelled = visitService.cancelVisit(visit(outlet, 0, at(19, 0), 2, VisitStatus.CONFIRMED).getId(),
                "called", VisitStatus.SEATED);
        assertEquals(VisitStatus.CANCELLED, visitRepo.findOne(cancelled.getId()).getStatus());
    }

    @Test
    public void confirmSetsConfirmed() {
        VisitEntity visit = visit(venue(), 0, at(19, 0), 2, VisitStatus.PENDING);
        visitService.confirmVisit(visit.getId());
        assertEquals(VisitStatus.CONFIRMED, visitRepo.findOne(visit.getId()).getStatus());
    }

    @Test
    public void statusChangesSetAndClearTheSeatingData() {
        OutletEntity outlet = venue();
        // Pacific/Kiritimati is UTC+14, far from the usual server clock, so isVenueNow can tell
        // venue time from server time.
        outlet.setDateTimeZone("Pacific/Kiritimati");
        save(outlet);
        long id = visit(outlet, 0, at(19, 0), 4, VisitStatus.CONFIRMED).getId();
        visitService.changeVisitStatus(id, VisitStatus.WAITING);
        // Seating copies the booked covers (4) into actual covers and stamps the actual arrival in
        // venue time.
        VisitEntity visit = visitService.changeVisitStatus(id, VisitStatus.SEATED);
        assertEquals(VisitStatus.SEATED, visit.getStatus());
        assertEquals(Integer.valueOf(4), visit.getActualCovers());
        assertTrue(isVenueNow(visit.getActualArrival()));
        // Moving back to PENDING is expected to clear both seating fields.
        visitService.changeVisitStatus(id, VisitStatus.PENDING);
        assertNull(visitRepo.findOne(id).getActualArrival());
        assertNull(visitRepo.findOne(id).getActualCovers());
        visitService.changeVisitStatus(id, VisitStatus.PARTIALLY_SEATED);
        // DEPARTED is expected to stamp the actual departure in venue time.
        assertEquals(VisitStatus.DEPARTED, visitService.changeVisitStatus(id, VisitStatus.DEPARTED).getStatus());
        assertTrue(isVenueNow(visitRepo.findOne(id).getActualDeparture()));
    }

    @Test
    public void updateReservationMovesTheBookingForThreeHours() {
        long id = visit(venue(), 0, at(19, 0), 2, VisitStatus.CONFIRMED).getId();
        // The end is a LocalTime of 23:00 on the arrival's date, so the booking runs from 20:00 to
        // 23:00.
        visitService.updateReservation(id, 5, at(20, 0), new LocalTime(23, 0));
        VisitEntity visit = visitRepo.findOne(id);
        assertEquals(at(20, 0), visit.getArrival());
        assertEquals(at(23, 0), visit.getDeparture());
        assertEquals(Integer.valueOf(5), visit.getCovers());
    }

    @Test
    public void updateReservationWithAttributesKeepsUpdatesDropsAndAddsComments() {
        VisitEntity visit = visit(venue(), 0, at(19, 0), 2, VisitStatus.CONFIRMED);
        // Six existing comments, one per type, including REF, which the update is expected to
        // drop.
        visit.getComments().addAll(list(comment(visit, "BIRTHDAY", "cake"), comment(visit, "PROMOTION", "HH"),
                comment(visit, "RESPAK", "RP-1"), comment(visit, "COMMENT", "old"), comment(visit, "SMOKING", "no"),
                comment(visit, "REF", "R-9")));
        visitRepo.saveAndFlush(visit);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("BIRTHDAY", "pie");
        attributes.put("COMMENT", "new");
        attributes.put("SMOKING", "yes");
        attributes.put("VEGAN", "two");
        // Expected result: BIRTHDAY keeps "cake" despite "pie", PROMOTION and RESPAK stay, COMMENT
        // and SMOKING take the new values, VEGAN is added and REF is removed. That leaves 6
        // comments.
        visitService.updateReservation(visit.getId(), 3, at(20, 0), at(22, 0), attributes);
        visit = visitRepo.findOne(visit.getId());
        assertEquals(at(22, 0), visit.getDeparture());
        Map<String, String> comments = visit.getCommentsMap();
        assertEquals(6, comments.size());
        assertEquals("cake", comments.get("BIRTHDAY"));
        assertEquals("HH", comments.get("PROMOTION"));
        assertEquals("RP-1", comments.get("RESPAK"));
        assertEquals("new", comments.get("COMMENT"));
        assertEquals("yes", comments.get("SMOKING"));
        assertEquals("two", comments.get("VEGAN"));
    }

    @Test
    public void cancelledAndUnknownVisitsAreRefused() {
        long id = visit(venue(), 0, at(19, 0), 2, VisitStatus.CANCELLED).getId();
        // A second cancel of an already cancelled visit raises its own exception.
        assertThrows(ReservationIsAlreadyCanceledException.class, () -> visitService.cancelVisit(id));
        // Updating a cancelled visit raises ReserveOutException.
        assertThrows(ReserveOutException.class, () -> visitService.updateReservation(id, 2, at(20, 0), null));
        // So does any call with an unknown id.
        assertThrows(ReserveOutException.class, () -> visitService.cancelVisit(-1L));
    }

    /**
     * True when the time lies within two minutes of the current time in Pacific/Kiritimati, on
     * either side.
     */
    private static boolean isVenueNow(LocalDateTime time) {
        return Math.abs(Minutes.minutesBetween(time, new LocalDateTime(DateTimeZone.forID("Pacific/Kiritimati"))).getMinutes()) < 2;
    }

    /**
     * Returns the first whitespace-separated token of the reply body. HttpURLConnection throws
     * IOException from getInputStream on an error status such as 404.
     */
    private String respak(String method, String reference) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(respakUrl + "/bookings/" + reference).openConnection();
        connection.setRequestMethod(method);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.next();
        }
    }
}

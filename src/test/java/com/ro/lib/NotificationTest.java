/*
 * Tests of ReservationNotificationService.sendCommunication, which the assertions show publishing
 * one reservation event per BehaviorEvent argument, in argument order. Each event carries the
 * visit, venue, guest, area, flags, extra info and a token. ReceivedEvents captures them. The
 * @Before method builds a venue, a person with a login and a client guest, and a confirmed visit,
 * then clears the collector so each test sees only its own events.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ro.lib.auth.entity.PrincipalEntity;
import com.ro.lib.auth.repo.SessionTokenRepository;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.event.APICancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.APIModifyReservationClientNotificationEvent;
import com.ro.lib.visit.event.APINewReservationClientNotificationEvent;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.event.CancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.CancelReservationEvent;
import com.ro.lib.visit.event.ConfirmReservationEvent;
import com.ro.lib.visit.event.ModifyReservationEvent;
import com.ro.lib.visit.event.NewReservationClientNotificationEvent;
import com.ro.lib.visit.event.NewReservationEvent;
import com.ro.lib.visit.event.OfflineReservationEvent;
import com.ro.lib.visit.event.UpcomingReservationEvent;
import com.ro.lib.visit.event.UpdateReservationClientNotificationEvent;
import com.ro.lib.visit.event.service.ReservationNotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class NotificationTest extends Fixture {

    @Autowired private ReservationNotificationService notifications;
    /**
     * The context's shared collector; it outlives each test, hence the clear in the setup.
     */
    @Autowired private ReceivedEvents events;
    @Autowired private SessionTokenRepository tokenRepo;
    private OutletEntity outlet;
    private PersonEntity person;
    private VisitEntity visit;

    @Before
    public void bookedGuestWithALogin() {
        outlet = venue();
        person = person(40700000016L);
        // A login principal for the person; the token test shows that only persons with one get a
        // token.
        PrincipalEntity principal = new PrincipalEntity();
        principal.setPersonId(person.getId());
        principal.setLogin("ana" + person.getId());
        save(principal);
        // Links the person to the venue's client as a guest; each event's guest is expected to
        // carry this person id.
        GuestEntity guest = new GuestEntity();
        guest.setClientId(outlet.getClient().getId());
        guest.setPersonId(person.getId());
        save(guest);
        visit = visit(outlet, person, at(19, 0), VisitStatus.CONFIRMED);
        events.clear();
    }

    @Test
    public void sendCommunicationPublishesOneEventPerBehaviorEvent() {
        // This overload takes a base URL and an extra-info map, and is expected to set both send
        // flags.
        notifications.sendCommunication(visit, "https://book.example", Collections.singletonMap("lang", "ro"),
                BehaviorEvent.NEW_RESERVAION_EVENT, BehaviorEvent.CONFIRM_RESERVAION_EVENT);
        assertEquals(list(NewReservationEvent.class, ConfirmReservationEvent.class), classes());
        for (AbstractReservationEvent event : events) {
            assertSame(visit, event.getVisit());
            assertEquals("https://book.example", event.getBaseURL());
            assertEquals(outlet.getId(), event.getPlace().getVenueId());
            assertEquals(Long.valueOf(person.getId()), event.getGuest().getPersonId());
            assertEquals(visit.getAreaId(), event.getArea().getId());
            assertTrue(event.isSendSms() && event.isSendEmail());
            assertEquals("ro", event.getExtraInfo().get("lang"));
            // Every event of one call shares the first event's token.
            assertEquals(events.get(0).getToken(), event.getToken());
        }
    }

    @Test
    public void everyBehaviorEventHasItsOwnClassAndTheFlagsPassThrough() {
        // This overload passes the token and the SMS and e-mail flags through as given; values()
        // lists the constants in declaration order, which the expected class list follows.
        notifications.sendCommunication(visit, "u", "given", false, true, BehaviorEvent.values());
        assertEquals(list(CancelReservationEvent.class, ModifyReservationEvent.class, NewReservationEvent.class,
                ConfirmReservationEvent.class, UpcomingReservationEvent.class, NewReservationClientNotificationEvent.class,
                CancelReservationClientNotificationEvent.class, UpdateReservationClientNotificationEvent.class,
                APINewReservationClientNotificationEvent.class, APICancelReservationClientNotificationEvent.class,
                APIModifyReservationClientNotificationEvent.class, OfflineReservationEvent.class), classes());
        AbstractReservationEvent event = events.get(0);
        assertEquals("given", event.getToken());
        assertFalse(event.isSendSms());
        assertTrue(event.isSendEmail());
        // Without an extra-info argument, the map is empty rather than null.
        assertTrue(event.getExtraInfo().isEmpty());
    }

    @Test
    public void tokensAreNewForEachCallAndOnlyForPersonsWithALogin() {
        notifications.sendCommunication(visit, "u", BehaviorEvent.NEW_RESERVAION_EVENT);
        notifications.sendCommunication(visit, "u", BehaviorEvent.NEW_RESERVAION_EVENT);
        String first = events.get(0).getToken();
        // A person with a login gets a non-empty token, a new one per call, stored in the
        // session-token repository under that person's id.
        assertFalse(first.isEmpty());
        assertNotEquals(first, events.get(1).getToken());
        assertEquals(Long.valueOf(person.getId()), tokenRepo.findOne(first).getPersonId());
        // This person has no principal, so the token is expected to be the empty string.
        VisitEntity anonymous = visit(outlet, person(40700000017L), at(19, 0), VisitStatus.CONFIRMED);
        notifications.sendCommunication(anonymous, "u", BehaviorEvent.NEW_RESERVAION_EVENT);
        assertEquals("", events.get(2).getToken());
    }

    @Test
    public void partiallyOfflineVenueAddsAnOfflineEventLast() {
        // The flag is set only on the in-memory venue, with no save, so the service is expected to
        // read it from the visit passed in.
        visit.getVenue().setPartiallyOffline(true);
        notifications.sendCommunication(visit, "u", "t", BehaviorEvent.CACNEL_RESERVAION_EVENT);
        // The offline event comes after the requested one.
        assertEquals(list(CancelReservationEvent.class, OfflineReservationEvent.class), classes());
    }

    /**
     * Event classes in publication order.
     */
    private List<Class<?>> classes() {
        List<Class<?>> classes = new ArrayList<>();
        for (AbstractReservationEvent event : events) {
            classes.add(event.getClass());
        }
        return classes;
    }
}

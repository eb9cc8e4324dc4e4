/*
 * Runs the library end to end against the database from visit-lib.properties: each step saves
 * through the repositories and reads generated ids back from the saved objects to feed the next
 * step. VisitService then answers an availability query and runs one booking through reserve,
 * confirm and cancel. Each run adds new rows, because every entity is new and gets a fresh id.
 */
package com.ro.lib.example;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.ClientRepository;
import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.config.VisitLibraryConfig;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.repo.OutletRepository;
import com.ro.lib.visit.booking.engine.AreaAvailabilityStatus;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.domain.AreaQueryResult;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.repo.VisitRuleRepository;
import com.ro.lib.visit.service.VisitService;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library, saves a restaurant with a terrace that takes 20 covers at once and a guest
 * with a phone, then asks for a table for four tomorrow at 19:00, books it, confirms and cancels it.
 */
public class ReservationExample {

    public static void main(String[] args) {
        // Closing the context at the end of the try shuts down its beans, also when a step throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(VisitLibraryConfig.class)) {
            ClientEntity client = new ClientEntity();
            client.setName("Example client");
            // An empty list rather than null, so getAllVisitAttributes on the outlet returns a
            // list.
            client.setVisitAttributes(new ArrayList<>());
            // save returns the stored entity, whose id was drawn at persist time and is used by
            // the outlet below.
            client = context.getBean(ClientRepository.class).save(client);

            AreaEntity terrace = new AreaEntity();
            terrace.setName("Terrace");
            terrace.setActive(true);
            OutletEntity outlet = new OutletEntity();
            outlet.setName("Example bistro");
            outlet.setType(VenueType.REST);
            outlet.setDateTimeZone(DateTimeZone.getDefault().getID());
            // The outlet's client link is not cascaded, which is why the client is saved first.
            outlet.setClient(client);
            outlet.setAreas(Collections.singletonList(terrace));
            // Saving the outlet cascades to the terrace and fills the terrace's venue_id column.
            outlet = context.getBean(OutletRepository.class).save(outlet);
            // The area id is read from the saved outlet because IdGenerator assigned it during the
            // cascade.
            long areaId = outlet.getAreas().get(0).getId();
            RestaurantEntity restaurant = new RestaurantEntity();
            // The place shares the outlet's id instead of drawing its own.
            restaurant.setVenueId(outlet.getId());
            restaurant.setName(outlet.getName());
            context.getBean(RestaurantRepository.class).save(restaurant);

            // The day after today at 19:00:00.000 local time; the rule, query and booking times
            // below are all derived from it.
            LocalDateTime arrival = new LocalDateTime().plusDays(1).withTime(19, 0, 0, 0);
            VisitRuleEntity rule = new VisitRuleEntity();
            rule.setVenueId(outlet.getId());
            rule.setAreaId(areaId);
            rule.setType(AreaAvailabilityStatus.MAX_CAPACITY);
            rule.setValue(20);
            // The rule covers 12:00 to 23:00 of the same day, which contains the 19:00 to 21:00
            // booking.
            rule.setStart(arrival.withTime(12, 0, 0, 0));
            rule.setEnd(arrival.withTime(23, 0, 0, 0));
            rule.setMessage("The terrace is full");
            context.getBean(VisitRuleRepository.class).save(rule);

            PersonEntity person = new PersonEntity();
            person.setName("Ana Pop");
            person.setContact(new ContactEntity());
            person.getContact().setDefaultPhone(new PhoneEntity());
            person.getContact().getDefaultPhone().setNumber(40712345678L);
            // One save stores the person, contact and phone through the cascades.
            person = context.getBean(PersonRepository.class).save(person);
            System.out.println("Saved venue " + outlet.getId() + " (area " + areaId + ") and person " + person.getId());

            VisitService visitService = context.getBean(VisitService.class);
            BookingQuery query = new BookingQuery();
            query.setVenueId(outlet.getId());
            // The query runs from 19:10 to 21:00 (arrival plus two hours), 110 minutes, not from
            // 19:00.
            query.setArrival(arrival.withTime(19, 10, 0, 0));
            query.setDeparture(arrival.plusHours(2));
            query.setCovers(4);
            query.setEnableLimitsEvaluation(true);
            // The cast throws ClassCastException if availability returns another result type.
            CapacityReservationQueryResult result = (CapacityReservationQueryResult) visitService.availability(query);
            System.out.println("Availability for 4 at " + result.getArrival() + ": available=" + result.isAvailable());
            for (AreaQueryResult area : result.getAreaQueryResults().values()) {
                System.out.println("  area " + area.getAreaId() + ": " + area.getStatus() + ", previous free "
                        + area.getPrevious() + ", next free " + area.getNext());
            }

            BookingRequest request = new BookingRequest();
            request.setVenueId(outlet.getId());
            request.setAreaId(areaId);
            request.setPersonId(person.getId());
            request.setStart(arrival);
            request.setEnd(arrival.plusHours(2));
            request.setCovers(4);
            request.setComment("Window table, please");
            request.setSource(VisitEntity.VisitSource.RESERVEOUT);
            // Exceptions from reserve are unchecked, so any of them ends main once the context has
            // closed.
            VisitEntity visit = visitService.reserve(request);
            print("Reserved", visit);
            // Confirm and cancel look the visit up by id, and each prints the visit that its own
            // call returns.
            print("Confirmed", visitService.confirmVisit(visit.getId()));
            print("Cancelled", visitService.cancelVisit(visit.getId()));
        }
    }

    /**
     * Prints one visit on a single line; the human-readable id, guest name and comments map come
     * from VisitEntity.
     */
    private static void print(String what, VisitEntity visit) {
        System.out.println(what + " visit " + visit.getHumanReadableId() + ": " + visit.getStatus() + ", "
                + visit.getCovers() + " covers for " + visit.getGuestName() + " from " + visit.getArrival()
                + " to " + visit.getDeparture() + ", comments " + visit.getCommentsMap());
    }
}

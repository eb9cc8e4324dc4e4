/*
 * Base class for Spring integration tests: it starts the library configuration plus TestBeans and
 * offers builders that persist venues, availability rules, persons and visits. Most builders go
 * through save, which merges in a short transaction of its own and returns the managed copy, so
 * callers must keep the returned entity to see generated ids. Visits go through the repository's
 * saveAndFlush instead. Times are built on DAY through at, and the area index taken by rule, visit
 * and request is a position in the two-area list that venue creates.
 */
package com.ro.lib;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.client.VisitAttribute;
import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.config.VisitLibraryConfig;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.booking.engine.AreaAvailabilityStatus;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.repo.VisitRepository;
import com.ro.lib.visit.service.VisitService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The shared test fixture: the library's own context on MariaDB, and venues, rules and persons. */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {VisitLibraryConfig.class, Fixture.TestBeans.class})
public abstract class Fixture {

    /** A day a week ahead, so that its slots have not passed. */
    protected static final LocalDate DAY = LocalDate.now().plusDays(7);

    @Autowired protected VisitService visitService;
    @Autowired protected VisitRepository visitRepo;
    @Autowired protected JdbcTemplate jdbc;
    // Used only by save, to open a transaction around each merge.
    @Autowired private PlatformTransactionManager txManager;
    // Container-managed EntityManager; merge needs an active transaction, which save supplies.
    @PersistenceContext private EntityManager em;

    // Extra beans: the JdbcTemplate behind the jdbc field, and the event collector.
    static class TestBeans {
        @Bean
        JdbcTemplate jdbcTemplate(DataSource dataSource) {
            return new JdbcTemplate(dataSource);
        }

        @Bean
        ReceivedEvents receivedEvents() {
            return new ReceivedEvents();
        }
    }

    /** The reservation events that the library published, in order. */
    public static class ReceivedEvents extends CopyOnWriteArrayList<AbstractReservationEvent> {
        /**
         * Called for each published event assignable to AbstractReservationEvent, so the list
         * keeps publication order.
         */
        @EventListener
        public void on(AbstractReservationEvent event) {
            add(event);
        }
    }

    // JPA merge returns a managed instance and leaves the argument as it was, so the argument may
    // still lack its id; the commit at the end of execute flushes, making generated ids readable
    // on the returned copy.
    protected <T> T save(T entity) {
        return new TransactionTemplate(txManager).execute(status -> em.merge(entity));
    }

    // For example, at(19, 0) is 19:00 on DAY; tests shift it with plusDays or minusDays for other
    // dates.
    protected static LocalDateTime at(int hour, int minute) {
        return DAY.toLocalDateTime(new LocalTime(hour, minute));
    }

    /** A restaurant in UTC with two active areas, its client defining the given attribute codes. */
    protected OutletEntity venue(String... attributeCodes) {
        ClientEntity client = new ClientEntity();
        // The list must exist before the loop adds to it; with no codes it stays empty.
        client.setVisitAttributes(new ArrayList<>());
        for (String code : attributeCodes) {
            VisitAttribute attribute = new VisitAttribute();
            attribute.setCommentCode(code);
            client.getVisitAttributes().add(attribute);
        }
        OutletEntity outlet = new OutletEntity();
        outlet.setName("Venue");
        outlet.setType(VenueType.REST);
        outlet.setDateTimeZone("UTC");
        // The client is merged first and its managed copy attached, so the outlet refers to a
        // persisted row.
        outlet.setClient(save(client));
        // Order matters: index 0 is Terrace and index 1 is Hall, as area(outlet, index) reads
        // them; the areas have no save of their own and are written with the outlet.
        outlet.setAreas(Arrays.asList(area("Terrace"), area("Hall")));
        outlet = save(outlet);
        // Keyed by the outlet's id, so the restaurant repository can find it by venue id.
        RestaurantEntity restaurant = new RestaurantEntity();
        restaurant.setVenueId(outlet.getId());
        save(restaurant);
        return outlet;
    }

    private static AreaEntity area(String name) {
        AreaEntity area = new AreaEntity();
        area.setName(name);
        area.setActive(true);
        return area;
    }

    // Reads ids from the saved outlet's list, so for outlets from venue only 0 and 1 are valid;
    // other indexes throw IndexOutOfBoundsException.
    protected static long area(OutletEntity outlet, int index) {
        return outlet.getAreas().get(index).getId();
    }

    protected VisitRuleEntity rule(OutletEntity outlet, int areaIndex, AreaAvailabilityStatus type, Integer value,
            LocalDateTime start, LocalDateTime end) {
        VisitRuleEntity rule = new VisitRuleEntity();
        rule.setVenueId(outlet.getId());
        rule.setAreaId(area(outlet, areaIndex));
        rule.setType(type);
        // Value and bounds may be null: ReserveTest passes null bounds for a capacity rule and a
        // null value for a closure.
        rule.setValue(value);
        rule.setStart(start);
        rule.setEnd(end);
        // The message is the type name in lower case; for example, MAX_CAPACITY becomes
        // max_capacity.
        rule.setMessage(type.name().toLowerCase());
        return save(rule);
    }

    /** A person with the given default phone (none when null) and an e-mail address. */
    protected PersonEntity person(Long phone) {
        ContactEntity contact = new ContactEntity();
        // With a null phone the contact gets no default phone at all, which ReserveTest uses to
        // provoke the missing-phone refusal.
        if (phone != null) {
            contact.setDefaultPhone(new PhoneEntity());
            contact.getDefaultPhone().setNumber(phone);
        }
        contact.setDefaultEmail(new EmailEntity());
        // The nanoTime suffix makes each call's address differ, so an e-mail lookup matches just
        // this person.
        contact.getDefaultEmail().setEmailAddress("guest" + System.nanoTime() + "@example.com");
        PersonEntity person = new PersonEntity();
        person.setName("Ana Pop");
        person.setContact(contact);
        return save(person);
    }

    /** A two-hour visit saved straight through the repository. */
    protected VisitEntity visit(OutletEntity outlet, int areaIndex, LocalDateTime arrival, int covers, VisitStatus status) {
        VisitEntity visit = new VisitEntity();
        // The id is set here from IdUtils rather than left for the database to assign.
        visit.setId(IdUtils.newID());
        visit.setVenue(outlet);
        visit.setClientId(outlet.getClient().getId());
        visit.setAreaId(area(outlet, areaIndex));
        visit.setArrival(arrival);
        // Departure is arrival plus two hours, the same span that fill gives requests.
        visit.setDeparture(arrival.plusHours(2));
        visit.setCovers(covers);
        visit.setStatus(status);
        visit.setComments(new ArrayList<>());
        visit.setAssignedResources(new HashSet<>());
        // Flushing right away writes the row, so service queries later in the same test see it.
        return visitRepo.saveAndFlush(visit);
    }

    /** A two-hour visit of the person in the outlet's first area, covers 2. */
    protected VisitEntity visit(OutletEntity outlet, PersonEntity person, LocalDateTime arrival, VisitStatus status) {
        VisitEntity visit = visit(outlet, 0, arrival, 2, status);
        // The person is attached after the area-based overload has saved, then saved again.
        visit.setPersonId(person.getId());
        return visitRepo.saveAndFlush(visit);
    }

    // Builds the comment unsaved and linked to the visit; adding it to the visit's comments and
    // saving is up to the caller.
    protected static VisitCommentEntity comment(VisitEntity visit, String code, String text) {
        VisitCommentEntity comment = new VisitCommentEntity();
        comment.setVisit(visit);
        comment.setCode(code);
        comment.setComment(text);
        return comment;
    }

    /** A two-hour booking request of the person for the outlet's given area. */
    protected static BookingRequest request(OutletEntity outlet, int areaIndex, PersonEntity person, LocalDateTime start, int covers) {
        return fill(new BookingRequest(), outlet, areaIndex, person, start, covers);
    }

    // Generic so that a subclass of BookingRequest comes back with its own type after filling.
    protected static <R extends BookingRequest> R fill(R request, OutletEntity outlet, int areaIndex, PersonEntity person,
            LocalDateTime start, int covers) {
        request.setVenueId(outlet.getId());
        request.setAreaId(area(outlet, areaIndex));
        request.setPersonId(person == null ? null : person.getId());
        request.setStart(start);
        // The end is start plus two hours; for example, 19:00 gives 21:00.
        request.setEnd(start.plusHours(2));
        request.setCovers(covers);
        return request;
    }

    // Copies into an ArrayList because Arrays.asList alone gives a fixed-size list, and callers
    // may add to the result.
    protected static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}

/*
 * Checks visitService.directReserve, which stores a HostedBookingRequest as a visit. The first
 * test shows a six-cover booking saved despite a one-cover limit, and the stored visit keeping
 * guest name and phone, attributes as comments, assigned resources, employee and audit fields. The
 * second covers a walk-in without a person, an update of that same visit through its visitId, and
 * a plain request that gets null back.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.booking.engine.AreaAvailabilityStatus;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.VisitResourceEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class DirectReserveTest extends Fixture {

    @Autowired private GuestRepository guestRepo;

    @Test
    public void directReserveSavesAHostedBookingWithoutChecks() {
        OutletEntity outlet = venue();
        // MAX_CAPACITY 1 against a 6-cover request shows that no capacity limit is enforced.
        rule(outlet, 0, AreaAvailabilityStatus.MAX_CAPACITY, 1, null, null);
        PersonEntity person = person(null);
        EmployeeEntity employee = new EmployeeEntity();
        employee.setName("Concierge");
        employee = save(employee);
        HostedBookingRequest request = fill(new HostedBookingRequest(), outlet, 0, person, at(19, 0), 6);
        request.guestName = "Ion Ionescu";
        // The phone is held as a number and read back boxed as a Long.
        request.guestPhone = 40711111111L;
        request.employee = employee;
        request.setReference("R-1");
        request.setVisitAttrArray(new String[] {"VIP", "HIGHCHAIR"});
        request.setAssignedResources(list(11L, 12L));
        request.setCreatedBy(99L);

        // 5L is the update source argument and is read back from getUpdateSource, while createdBy
        // 99 comes from the request; findOne reloads the stored row.
        VisitEntity visit = visitRepo.findOne(visitService.directReserve(request, 5L).getId());
        assertEquals("Ion Ionescu", visit.getGuestName());
        assertEquals(Long.valueOf(40711111111L), visit.getGuestPhoneNumber());
        assertEquals(VisitStatus.PENDING, visit.getStatus());
        assertEquals(Integer.valueOf(6), visit.getCovers());
        Map<String, String> comments = visit.getCommentsMap();
        // Three comments: REF holds the reference, and each attribute is stored under its
        // upper-case name with a lower-case value.
        assertEquals(3, comments.size());
        assertEquals("R-1", comments.get("REF"));
        assertEquals("vip", comments.get("VIP"));
        assertEquals("highchair", comments.get("HIGHCHAIR"));
        Set<Long> resources = new HashSet<>();
        for (VisitResourceEntity resource : visit.getAssignedResources()) {
            resources.add(resource.getResourceId());
        }
        assertEquals(new HashSet<>(list(11L, 12L)), resources);
        assertEquals(employee.getId(), visit.getEmployee().getId());
        assertEquals(Long.valueOf(5), visit.getUpdateSource());
        assertEquals(Long.valueOf(99), visit.getCreatedBy());
        // Saving the booking also creates a guest for the outlet's client and this person.
        assertNotNull(guestRepo.getClientGuest(outlet.getClient().getId(), person.getId()));
    }

    @Test
    public void walkInsAnonymousBookingsUpdatesAndPlainRequests() {
        OutletEntity outlet = venue();
        // No person is given, so this walk-in stays anonymous.
        HostedBookingRequest walkin = fill(new HostedBookingRequest(), outlet, 1, null, at(18, 0), 3);
        walkin.setWalkin(true);
        walkin.setComment("note");
        walkin.setVisitAttrArray(new String[] {"VIP", "HIGHCHAIR"});
        VisitEntity visit = visitService.directReserve(walkin, null);
        // A walk-in is saved as ARRIVED, with actual covers and actual arrival taken from the
        // requested 3 covers and 18:00.
        assertEquals(VisitStatus.ARRIVED, visit.getStatus());
        assertEquals(Integer.valueOf(3), visit.getActualCovers());
        assertEquals(at(18, 0), visit.getActualArrival());
        // Counted with SQL on guestdb.guest: an anonymous walk-in creates no guest row for the
        // client.
        assertEquals(0L, (long) jdbc.queryForObject("select count(*) from guestdb.guest where client_id = ?",
                Long.class, outlet.getClient().getId()));

        // Adds an extra comment before the update, so the count of four after it includes an entry
        // not set through the request.
        visit.getComments().add(comment(visit, null, "x"));
        visitRepo.saveAndFlush(visit);
        walkin.setReference("R-2");
        // Setting visitId turns the second call into an update of the same visit: SEATED replaces
        // ARRIVED, and reducing the attributes to VIP removes HIGHCHAIR.
        walkin.setVisitId(visit.getId());
        walkin.setStatus(VisitStatus.SEATED);
        walkin.setVisitAttrArray(new String[] {"VIP"});
        visitService.directReserve(walkin, null);
        visit = visitRepo.findOne(visit.getId());
        assertEquals(VisitStatus.SEATED, visit.getStatus());
        Map<String, String> comments = visit.getCommentsMap();
        assertEquals(4, comments.size());
        assertEquals("note", comments.get("COMMENT"));
        assertEquals("R-2", comments.get("REF"));
        assertFalse(comments.containsKey("HIGHCHAIR"));

        // A plain request built by request() with no person gets null back instead of a visit.
        assertNull(visitService.directReserve(request(outlet, 0, null, at(19, 0), 2), null));
    }
}

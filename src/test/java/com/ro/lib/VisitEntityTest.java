/*
 * Saves one visit with comments and flags and reads it back to check its derived values. The
 * status follows the partial-seating flag, the wait and arrival flags follow the status, and the
 * guest email and comment map come from linked data. It also checks the base-36 readable id. It
 * then updates the status and confirms that the audit table holds one row per flushed save.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import org.junit.Test;

public class VisitEntityTest extends Fixture {

    @Test
    public void savedVisitKeepsItsIdStatusFlagsAndAudit() {
        OutletEntity outlet = venue();
        PersonEntity person = person(40700000001L);
        long id = IdUtils.newID();
        VisitEntity visit = new VisitEntity();
        visit.setId(id);
        visit.setVenue(outlet);
        visit.setClientId(outlet.getClient().getId());
        visit.setPersonId(person.getId());
        visit.setArrival(at(19, 0));
        visit.setStatus(VisitStatus.SEATED);
        // The test expects SEATED combined with the partially seated flag to be stored as
        // PARTIALLY_SEATED.
        visit.setPartiallySeated(true);
        visit.setComments(list(comment(visit, "COMMENT", "by the window"), comment(visit, "SMOKING", "no")));
        visitRepo.saveAndFlush(visit);

        VisitEntity stored = visitRepo.findOne(id);
        assertEquals(VisitStatus.PARTIALLY_SEATED, stored.getStatus());
        assertFalse(stored.getVisitWait());
        assertTrue(stored.isArrived());
        VisitEntity named = new VisitEntity();
        // The base-36 digits 10, 1 and 35 print as A, 1 and Z.
        named.setId(13031L); // 10 * 36^2 + 1 * 36 + 35
        assertEquals("A1Z", named.getHumanReadableId());
        // The guest email is taken from the person's default contact email.
        assertEquals(person.getContact().getDefaultEmail().getEmailAddress(), stored.getGuestEmail());
        assertEquals("by the window", stored.getCommentsMap().get("COMMENT"));
        assertEquals("no", stored.getCommentsMap().get("SMOKING"));

        // The flag must be cleared as well, or the WAITING status would not hold. WAITING then
        // turns visitWait on and isArrived off.
        stored.setPartiallySeated(false);
        stored.setStatus(VisitStatus.WAITING);
        stored = visitRepo.saveAndFlush(stored);
        assertTrue(stored.getVisitWait());
        assertFalse(stored.isArrived());
        assertEquals(VisitStatus.WAITING, visitRepo.findOne(id).getStatus());
        // Two audit rows are expected for this visit, one for each saveAndFlush.
        assertEquals(2L, (long) jdbc.queryForObject("select count(*) from visitdb.visit_AUD where visit_id = ?", Long.class, id));
    }
}

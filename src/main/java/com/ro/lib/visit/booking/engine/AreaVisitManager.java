package com.ro.lib.visit.booking.engine;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.marketing.domain.Promotion;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Holds one area's rules and visits and answers whether a slot can be booked there.
 */
public class AreaVisitManager {

    private final AreaEntity area;
    /**
     * Copy-on-write lists let rules and visits be added while another thread iterates them. Each
     * add copies the whole list.
     */
    private final List<VisitRuleEntity> rules = new CopyOnWriteArrayList<>();
    private final List<VisitEntity> visits = new CopyOnWriteArrayList<>();

    public AreaVisitManager(AreaEntity area) {
        this.area = area;
    }

    public void addRule(VisitRuleEntity rule) {
        rules.add(rule);
    }

    public void add(VisitEntity visit) {
        visits.add(visit);
    }

    /**
     * The first rule that the query's slot breaks, in the order the rules were added, or
     * AVAILABLE. A promotion on the query allows only arrivals within its start and end times; an
     * end before the start wraps past midnight.
     * The existing visit, the one being modified, is not counted against the slot.
     */
    public AreaAvailabilityResult availability(BookingQuery query, VisitEntity existing, GuestEntity guest,
            VenueStateHolder venueState) {
        Promotion promotion = query.getPromotion();
        if (promotion != null) {
            LocalTime time = query.getArrival().toLocalTime();
            // A missing start or end leaves that side open. Arrivals exactly at the start or end
            // time are allowed.
            boolean beforeStart = promotion.getStartTime() != null && time.isBefore(promotion.getStartTime());
            boolean afterEnd = promotion.getEndTime() != null && time.isAfter(promotion.getEndTime());
            boolean wraps = promotion.getStartTime() != null && promotion.getEndTime() != null
                    && promotion.getEndTime().isBefore(promotion.getStartTime());
            // With a 22:00-02:00 promotion, 23:00 passes because it is not before 22:00. 12:00 is
            // both before the start and after the end, so it is refused. With 12:00-15:00, 11:00
            // is refused for being before the start.
            if (wraps ? beforeStart && afterEnd : beforeStart || afterEnd) {
                return new AreaAvailabilityResult(AreaAvailabilityStatus.CONDITION,
                        "The promotion is not available at this time");
            }
        }
        for (VisitRuleEntity rule : rules) {
            // A rule applies only if its period meets the slot. A rule with a null start or end is
            // open on that side.
            if (!overlaps(rule.getStart(), rule.getEnd(), query.getArrival(), query.getDeparture())) {
                continue;
            }
            boolean broken;
            switch (rule.getType()) {
                case MAX_CAPACITY:
                    // This sums every visit met at any point of the slot, not the peak at one
                    // moment. A 4-cover visit 18-19 and a 3-cover visit 20-21 give 7 for an 18-21
                    // query, so with 4 more covers a limit of 10 is broken.
                    broken = getCovers(query.getArrival(), query.getDeparture(), existing) + query.getCovers() > rule.getValue();
                    break;
                case CONDITION:
                    // This caps the size of a single party, whatever else is booked.
                    broken = query.getCovers() > rule.getValue();
                    break;
                default:
                    // Any other rule type refuses the slot whenever it overlaps.
                    broken = true;
            }
            if (broken) {
                return new AreaAvailabilityResult(rule.getType(), rule.getMessage());
            }
        }
        return new AreaAvailabilityResult(AreaAvailabilityStatus.AVAILABLE, null);
    }

    /** The covers present in the area at the given time. */
    public VisitState getReservationState(LocalDateTime time) {
        // A one-millisecond window makes this a point in time. A visit arriving at the time is
        // counted, but one leaving exactly then is not.
        return new VisitState(getCovers(time, time.plusMillis(1), null));
    }

    /**
     * The covers of the visits that overlap from-to, leaving out the excluded visit. A visit lasts
     * from its real arrival to its actual departure, or its booked one while it has not left.
     */
    private int getCovers(LocalDateTime from, LocalDateTime to, VisitEntity excluded) {
        int covers = 0;
        for (VisitEntity visit : visits) {
            LocalDateTime end = visit.getActualDeparture() != null ? visit.getActualDeparture() : visit.getDeparture();
            // Visits with no real arrival time are never counted.
            if ((excluded == null || visit.getId() != excluded.getId()) && visit.getRealArrivalDateTime() != null
                    && end != null && overlaps(visit.getRealArrivalDateTime(), end, from, to)) {
                // Actual covers take the place of booked covers. Null counts as zero.
                Integer visitCovers = visit.getActualCovers() != null ? visit.getActualCovers() : visit.getCovers();
                covers += visitCovers == null ? 0 : visitCovers;
            }
        }
        return covers;
    }

    /** Whether start-end (open where null) overlaps from-to. */
    private static boolean overlaps(LocalDateTime start, LocalDateTime end, LocalDateTime from, LocalDateTime to) {
        // The ranges are half-open, so touching ends do not overlap: 19:00-20:00 and 20:00-21:00
        // are separate.
        return (start == null || start.isBefore(to)) && (end == null || from.isBefore(end));
    }
}

/*
 * BookingEngineFactory casts its prototype beans to this contract. It has one query-level
 * availability call, per-area helpers that work on an AreaVisitManager got through
 * getAreaReservationManager, and reservation calls that return a VisitEntity. In every method,
 * existing plays the part it has in AreaVisitManager.availability: the visit being changed.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;

import org.joda.time.LocalDateTime;

/** Answers availability and takes reservations for one venue, built per call by BookingEngineFactory. */
public interface BookingEngine {

    /**
     * The return type is the base result; CapacityReservationQueryResult is the subtype that
     * carries per-area answers with their previous and next slots.
     */
    ReservationQueryResult availability(BookingQuery query, VisitEntity existing);

    AreaEntity getAreaEntity(long areaId);

    /**
     * Converts an area's rule status into the status reported in AreaQueryResult; the two enums
     * differ, for instance MAX_CAPACITY against FULL.
     */
    AreaQueryResultStatus getStatus(AreaAvailabilityStatus status, boolean acceptWaitingList);

    LocalDateTime getNextAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId,
            AreaVisitManager areaManager, LocalDateTime forwardLimit, int minutesIncrement);

    LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId,
            AreaVisitManager areaManager, LocalDateTime backwardLimit, int minutesIncrement);

    LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest,
            long areaId, AreaVisitManager areaManager, LocalDateTime backwardLimit, LocalDateTime forwardLimit,
            int minutesIncrement);

    LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest,
            long areaId, AreaVisitManager areaManager, LocalDateTime backwardLimit, LocalDateTime forwardLimit,
            int minutesIncrement);

    AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest,
            long areaId, AreaVisitManager areaManager);

    VisitEntity reserve(BookingRequest request, VisitEntity existing);

    VisitEntity forceReserve(BookingRequest request, VisitEntity existing, Long updateSource);

    /**
     * Its forceReserve and updateSource parameters are the two that the shorter reserve and
     * forceReserve forms do not take.
     */
    VisitEntity reserve(BookingRequest request, VisitEntity existing, boolean forceReserve, Long updateSource);

    VisitEntity createVisitEntity(BookingRequest request, VisitEntity existing, BookingQuery query, boolean isWaitingList);

    VisitEntity createForceVisitEntity(HostedBookingRequest request, VisitEntity existing, BookingQuery query,
            Long updateSource);

    AreaVisitManager getAreaReservationManager(long areaId);

    /**
     * The result is a VisitState, the covers present; VisitState.CompositeState is the form that
     * adds up several areas' states.
     */
    VisitState getVenueReservationState(LocalDateTime localDateTime);
}

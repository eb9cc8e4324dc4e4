/*
 * Keeps one AreaVisitManager per area of a single outlet, loaded at construction with the outlet's
 * rules and with its visits that are not waiting-list, cancelled or no-show, and answers
 * availability queries and booking requests against them. availability checks the requested slot
 * in each chosen area through getCurrentAvailability. When limit evaluation is on, it also
 * searches backward and forward in 30-minute steps for the nearest open slots. reserve runs
 * overlap, phone and availability checks before createVisitEntity builds or updates the visit, its
 * comments and its guest record and saves them. The forced path skips those checks and goes to
 * createForceVisitEntity. Every area check receives the one VenueStateHolder built over the shared
 * area map.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.common.entity.client.VisitAttribute;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.repo.OutletRepository;
import com.ro.lib.util.DateTimeUtils;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.ReservationAlreadyExistsAtTheSameTimeException;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.util.ReservationTimeAlreadyElapsedException;
import com.ro.lib.util.UserWithoutPhoneNumberException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResult;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitReferrerEntity;
import com.ro.lib.visit.entity.VisitResourceEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.repo.VisitReferrerRepository;
import com.ro.lib.visit.repo.VisitRepository;
import com.ro.lib.visit.service.AvailabilityResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Booking Engine watcher for global state of a venue.
 */
@Component("restaurantBookingEngine")
@Scope("prototype")
public class RestaurantBookingEngine implements BookingEngine {
    private static final Logger LOG = Logger.getLogger(RestaurantBookingEngine.class.getCanonicalName());
    /**
     * Step in minutes used both to round query arrival and departure and to step the slot
     * searches. For example, with an arrival of 20:00, getNextAvailability checks 20:30, 21:00 and
     * so on.
     */
    public static final int ROUND_MINUTS = 30;

    /**
     * Source of the areas, the time zone, and the offline, waiting-list, auto-confirm and client
     * settings read throughout the engine.
     */
    private OutletEntity outlet ;
    /**
     * Area id to manager. It is filled once in the constructor and then only read through
     * getAreaReservationManager, availability and getVenueReservationState.
     */
    private Map<Long, AreaVisitManager> areaManagerMap;
    /**
     * Shared state handed to every AreaVisitManager.availability call. It is built over
     * areaManagerMap once the map is fully loaded.
     */
    private VenueStateHolder venueState;
    /**
     * Field-injected repositories are set by Spring only after the constructor returns, so the
     * constructor must not use them. The prototype scope gives each lookup of this bean its own
     * instance and area state.
     */
    @Autowired private GuestRepository guestRepo;
    @Autowired private VisitRepository visitRepo;
    @Autowired private OutletRepository outletRepo;
    @Autowired private PersonRepository personRepo;
    @Autowired private VisitReferrerRepository visitReferrerRepo;

    /**
     * Loads state in a fixed order: one manager per outlet area first, so that rules and visits
     * can be routed by area id, and the venue state last, over the populated map. Rules and visits
     * whose area id has no manager are dropped without notice.
     */
    public RestaurantBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
        this.outlet = outlet ;
        this.areaManagerMap = new ConcurrentHashMap<>();
        /** Step1: create an AreaReservationManager for each client area */
        for(AreaEntity area : outlet.getAreas()) {
            // Keyed by area id, so a second area with the same id replaces the first manager.
            areaManagerMap.put(area.getId(), new AreaVisitManager(area));
        }

        /** Step2: all existing rules are added to their corresponding areas. */
        for(VisitRuleEntity rule : rules) {
            AreaVisitManager areaManager = this.getAreaReservationManager(rule.getAreaId());
            if(areaManager!=null) {
                // A rule whose area id is not among the outlet's areas is ignored.
                areaManager.addRule(rule);
            }
        }

        /** Step3: add all the already existing reservations in the distributor. */
        for(VisitEntity visit : visits) {
            // Only visits that hold capacity are loaded. Null entries and waiting-list, cancelled
            // and no-show visits are left out.
            if(visit!=null && !visit.isWaitingList() && !visit.isCancelled() && !visit.isNoShow() ) {
                // A visit whose arrival is after its departure is logged and skipped. A visit with
                // a null arrival or departure passes this test and is still added.
                if(visit.getArrival()!=null&&visit.getDeparture()!=null&&visit.getArrival().isAfter(visit.getDeparture())) {
                    LOG.severe(String.format("Faulty reservation (%d) -- SKIP", visit.getId()));
                    continue;
                }
                AreaVisitManager areaManager = this.getAreaReservationManager(visit.getAreaId());
                if(areaManager!=null) areaManager.add(visit);
            }
        }

        /** Step4: Create reservation state holder. */
        this.venueState = new VenueStateHolder(areaManagerMap);
    }

    /**
     * Answers a query for one or more areas and returns a CapacityReservationQueryResult holding
     * one AreaQueryResult per active area evaluated. It throws when the arrival has already passed
     * in the venue's zone, and it returns an all-offline answer for an offline outlet. The query's
     * arrival and departure are rounded in place, so the caller's query object sees the rounded
     * times afterwards.
     */
    @Override
    @AvailabilityResult
    public ReservationQueryResult availability(BookingQuery query, VisitEntity existing) {
        // The outlet's zone id turns the zone-less query time into an instant, so that "already
        // passed" is judged by the venue's clock and not by the server's.
        DateTimeZone tz = DateTimeZone.forID(outlet.getDateTimeZone());
        DateTime venueNow = new DateTime(tz);
        // Uses the arrival as submitted, before the rounding further down, so the elapsed check
        // sees the caller's exact time.
        DateTime queryStart = query.getArrival().toDateTime(tz);

        //Reject queries whose start time has already passed.
        if (queryStart.isBefore(venueNow)) {
            throw new ReservationTimeAlreadyElapsedException("The provided query time has already passed");
        }
        //If the venue is offline then return offline for all areas.
        if (outlet.isOffline()) {
            // The offline answer returns before the query is rounded and covers every managed
            // area, whatever area ids the query asked for.
            return getOfflineResponse(query);
        }

        long[] areaIds;
        // A null or empty id array means all areas of this engine. They are taken in the map's
        // iteration order, which a ConcurrentHashMap does not define.
        if (query.getAreaIds()!= null && query.getAreaIds().length !=0) {
            areaIds = query.getAreaIds();
        } else {
              areaIds = new long[areaManagerMap.size()];
              int i = 0;
              for(long areaId : areaManagerMap.keySet()) {
                  areaIds[i++] = areaId;
              }
        }

        // The rounding rule is DateTimeUtils.getRoundedDateTime with the 30-minute step. Every
        // later check, including the limits below, works on these rounded times.
        query.setArrival(DateTimeUtils.getRoundedDateTime(query.getArrival(), ROUND_MINUTS));
        query.setDeparture(DateTimeUtils.getRoundedDateTime(query.getDeparture(), ROUND_MINUTS));
        // Zero stands for "no promotion" in the result.
        long promotionId = 0;
        if(query.getPromotion()!=null) {
            promotionId = query.getPromotion().getId();
        }
        CapacityReservationQueryResult result = new
                CapacityReservationQueryResult(
                query.getVenueId(),
                query.getCovers(),
                query.getArrival(),
                query.getDeparture(), promotionId
        );

        // Both limits stay null when limit evaluation is off. The search methods that need them
        // are only called when it is on.
        LocalDateTime backwardLimit = null;
        LocalDateTime forwardLimit = null;
        if(query.isEnableLimitsEvaluation()) {
            if(query.getPromotion()!=null) {
                if(query.getPromotion().getStartTime()!=null) {
                    // The promotion's start time is placed on the query's arrival date. The
                    // backward limit is the later of that and the current venue time rounded
                    // forward by DateTimeUtils.
                    LocalDateTime promotionStartDateTime = query.getArrival().withTime(query.getPromotion().getStartTime().getHourOfDay(),query.getPromotion().getStartTime().getMinuteOfHour(),0,0);
                    backwardLimit = DateTimeUtils.max(promotionStartDateTime, DateTimeUtils
                            .getForwardRoundedDateTime(venueNow.toLocalDateTime(), ROUND_MINUTS));
                }else {
                    // Without a promotion start time, the backward limit is three hours before
                    // arrival, raised to the rounded-forward current time if that is later.
                    backwardLimit = DateTimeUtils.max(query.getArrival().minusHours(3), DateTimeUtils
                            .getForwardRoundedDateTime(venueNow.toLocalDateTime(), ROUND_MINUTS));
                }

                if(query.getPromotion().getEndTime()!=null) {
                    LocalDateTime promotionEndDateTime = query.getArrival().withTime(query.getPromotion().getEndTime().getHourOfDay(),query.getPromotion().getEndTime().getMinuteOfHour(),0,0);
                    // The forward limit is the earlier of the promotion end, placed on the arrival
                    // date, and the effective start of the following day as
                    // DateTimeUtils.getEffectiveStartOfDay computes it.
                    forwardLimit = DateTimeUtils.min(promotionEndDateTime, DateTimeUtils.getEffectiveStartOfDay(query.getArrival().plusDays(1), 4));
                }else {
                    forwardLimit = DateTimeUtils.min(query.getArrival().plusHours(3), DateTimeUtils.getEffectiveStartOfDay(query.getArrival().plusDays(1), 4));
                }
                // Handles promotions that run past midnight. For example, a promotion from 18:00
                // to 01:00 with an arrival at 20:00 gives an end of 01:00 on the arrival date,
                // which is before the 18:00 backward limit, so the end moves to 01:00 the next
                // day.
                if(forwardLimit.isBefore(backwardLimit)) forwardLimit = forwardLimit.plusDays(1); //Move the forward limit to the next day if it falls before the backward limit
            } else {
                // Non-promotion window is three hours either side of the arrival. For an arrival
                // at 20:00 it runs from 17:00, or from the rounded current time if that is later,
                // up to 23:00, or up to the next day's effective start if that is earlier.
                backwardLimit = DateTimeUtils.max(query.getArrival().minusHours(3), DateTimeUtils
                        .getForwardRoundedDateTime(venueNow.toLocalDateTime(), ROUND_MINUTS));
                forwardLimit = DateTimeUtils.min(query.getArrival().plusHours(3), DateTimeUtils.getEffectiveStartOfDay(query.getArrival().plusDays(1), 4));
            }
        }

        // The guest is looked up only when the query names a person. Otherwise every area check
        // receives a null guest.
        GuestEntity guestEntity = null ;
        if(query.getPersonId()!=null) {
            guestEntity = guestRepo.getClientGuest(outlet.getClient().getId(), query.getPersonId());
        }

        //Handle even request no any specific area id is provided.
        for(long areaId : areaIds) {
            // An area id with no manager is not one of this engine's areas, so it is skipped.
            AreaVisitManager areaManager = this.getAreaReservationManager(areaId);
            // Ids passed in the query that do not belong to this engine's areas are skipped rather
            // than reported.
            if (areaManager == null) {
                continue;
            }

            //Check the current availability
            AreaAvailabilityResult areaAvailabilityResult = getCurrentAvailability(query,existing,guestEntity, areaId, areaManager);

            // Previous and next stay null in the result unless limit evaluation is on or a search
            // finds a slot.
            LocalDateTime previous = null ;
            LocalDateTime next = null;
            //Check availability if limits evaluation is enabled
            if(query.isEnableLimitsEvaluation()) {
                // The promotion searches include both limits and bound each direction on both
                // sides. The plain searches stop strictly before their single limit.
                if(query.getPromotion()!=null) {
                    //Check previous availability if needed
                    previous = getPreviousAvailabilityForPromotion(query, existing, guestEntity, areaId, areaManager, backwardLimit, forwardLimit, ROUND_MINUTS);
                    next = getNextAvailabilityForPromotion(query, existing, guestEntity, areaId, areaManager, backwardLimit, forwardLimit, ROUND_MINUTS);
                }else {
                    //Check previous availability if needed
                    previous = getPreviousAvailability(query, existing, guestEntity, areaId, areaManager, backwardLimit, ROUND_MINUTS);
                    next = getNextAvailability(query, existing, guestEntity, areaId, areaManager, forwardLimit, ROUND_MINUTS);
                }
            }
            // Converts the manager's status into the public status. MAX_CAPACITY becomes
            // WAITING_LIST or FULL depending on the outlet's waiting-list setting.
            AreaQueryResultStatus status = getStatus(areaAvailabilityResult.getStatus(), outlet.isAcceptWaitingList());
            AreaEntity areaEntity = this.getAreaEntity(areaId);
            AreaQueryResult areaQueryResult = new AreaQueryResult(areaId, status, previous, next, areaEntity);

            // The manager's message is carried over only for these five statuses. An AVAILABLE
            // area gets no message.
            if((areaAvailabilityResult.getStatus().equals(AreaAvailabilityStatus.MAX_CAPACITY) || areaAvailabilityResult.getStatus().equals(AreaAvailabilityStatus.CONDITION)|| (areaAvailabilityResult.getStatus().equals(AreaAvailabilityStatus.CLOSED))|| areaAvailabilityResult.getStatus().equals(AreaAvailabilityStatus.RESERVATION_BLOCKED)||areaAvailabilityResult.getStatus().equals(AreaAvailabilityStatus.WAITING_LIST))) {
                areaQueryResult.setMessage(areaAvailabilityResult.getMessage());
            }
            // Inactive areas are still evaluated, but they are left out of the result.
            if(areaEntity.isActive()) {
                result.addAreaQueryResult(areaQueryResult);
            }
            // Unless every area must be checked, the first time the result reports available its
            // area list is cut down to this area alone and the loop stops. With checkAllAreas set,
            // all areas are evaluated and kept.
            if(result.isAvailable() && !query.isCheckAllAreas()) {
                result.getAreaQueryResults().clear();
                result.addAreaQueryResult(areaQueryResult);
                break;
            }
        }
        return result;
    }

    /**
     * This method return any offline response.
     * @param query The Booking Query.
     * @return The Reservation Query Result for an offline outlet.
     */
    private ReservationQueryResult getOfflineResponse(BookingQuery query) {
        // Built with the four-argument constructor, so no promotion id is given. The area map is
        // then replaced by a fresh HashMap keyed by area id.
        CapacityReservationQueryResult result = new
                CapacityReservationQueryResult(
                query.getVenueId(),
                query.getCovers(),
                query.getArrival(),
                query.getDeparture()
        );

        Map<Long, AreaQueryResult> areas = new HashMap<Long, AreaQueryResult>();
        result.setAreaQueryResults(areas);

        // Every managed area gets OFF_LINE with a fixed message and null previous, next and area
        // entity.
        if(areaManagerMap!=null) {
            for(Long areaId : areaManagerMap.keySet()) {
                AreaQueryResult areaResult = new AreaQueryResult(areaId,AreaQueryResultStatus.OFF_LINE, null, null, null);
                areaResult.setMessage("Restaurant is currently offline!");
                areas.put(areaId, areaResult);
            }
        }

        return result;
    }

    /**
     * This method retrieves the area entity by the area id.
     * @param areaId The area id.
     * @return The Area Entity
     */
    @Override
    public AreaEntity getAreaEntity(long areaId) {
        // Linear scan over the outlet's areas by id. It returns null when no area has that id.
        for(AreaEntity areaEntity : outlet.getAreas()) {
            if(areaEntity.getId()==areaId) return areaEntity;
        }
        return null;
    }

    /**
     * This method make the transformation between Area Availability Status to
     * Area Query Result Status.
     * @param status The area availability status.
     * @param acceptWaitingList Accept Waiting List.
     * @return Returns the composite/combined area query result status.
     */
    @Override
    public AreaQueryResultStatus getStatus(AreaAvailabilityStatus status, boolean acceptWaitingList) {
        // Maps each status one to one, except MAX_CAPACITY, which depends on acceptWaitingList.
        switch(status) {
            case CLOSED : {
                return AreaQueryResultStatus.CLOSED;
            }
            case AVAILABLE : {
                return AreaQueryResultStatus.AVAILABLE;
            }
            case CONDITION : {
                return AreaQueryResultStatus.CONDITION;
            }
            case MAX_CAPACITY : {
                // For example, a full area at an outlet that accepts a waiting list reports
                // WAITING_LIST instead of FULL.
                if(acceptWaitingList) {
                    return AreaQueryResultStatus.WAITING_LIST;
                } else {
                    return AreaQueryResultStatus.FULL;
                }
            }case RESERVATION_BLOCKED :{
                return AreaQueryResultStatus.RESERVATION_BLOCKED;
            }
            // Any status not listed above, such as AreaAvailabilityStatus.WAITING_LIST, yields
            // null.
            default : return null;
        }
    }

    /**
     * Walks forward from the query arrival, testing a slot of the same length as the query at each
     * step in this area only. It returns the first available arrival before forwardLimit, or null.
     */
    @Override
    public LocalDateTime getNextAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager,
                                             LocalDateTime forwardLimit, int minutesIncrement) {
        // The slot length is kept for each candidate. For example, a 20:00 to 22:00 query tests
        // 20:30 to 22:30, then 21:00 to 23:00, and so on.
        Duration evalDuration = DateTimeUtils.getDuration(query.getArrival(), query.getDeparture());
        // The first step uses minutesIncrement, while later steps use ROUND_MINUTS. With the 30
        // passed by availability, both are the same.
        LocalDateTime queryTime = query.getArrival().plusMinutes(minutesIncrement);
        while(queryTime.isBefore(forwardLimit)) {
            //Evaluate availability
            BookingQuery evalQuery = new BookingQuery();
            // A fresh query is built for each candidate slot. Unlike getCurrentAvailability, the
            // promotion is not copied onto it.
            evalQuery.setVenueId(query.getVenueId());
            evalQuery.setAreaIds(new long[]{areaId});
            evalQuery.setArrival(queryTime);
            evalQuery.setDeparture(queryTime.plus(evalDuration));
            evalQuery.setCovers(query.getCovers());
            evalQuery.setPersonId(query.getPersonId());
            evalQuery.setVisitId(query.getVisitId());
            evalQuery.setVisitSource(query.getVisitSource());
            evalQuery.setReferrer(query.getReferrer());

            VisitEntity evalVisit = null ;
            // The existing visit is handed to the area manager only when its arrival falls on the
            // same day as the query arrival, as DateTimeUtils.isSameDay decides.
            if(existing!=null) {
                if(DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
                    evalVisit = existing;
                }
            }
            AreaAvailabilityResult nextAvailability = areaManager.availability(evalQuery, evalVisit, guest, venueState);
            if(nextAvailability.isAvailable()) return queryTime;

            //Increase time to check next one
            queryTime = queryTime.plusMinutes(ROUND_MINUTS);
        }
        // Null means no available slot was found strictly before forwardLimit. With an arrival at
        // 20:00 and a limit of 23:00, the last slot tried is 22:30.
        return null ;
    }

    /**
     * Mirror of getNextAvailability that walks backward, returning the first available earlier
     * arrival strictly after backwardLimit, or null.
     */
    @Override
    public LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager,
                                                 LocalDateTime backwardLimit, int minutesIncrement) {
        Duration evalDuration = DateTimeUtils.getDuration(query.getArrival(), query.getDeparture());
        LocalDateTime queryTime = query.getArrival().minusMinutes(minutesIncrement);
        // The limit itself is never tested. With an arrival at 20:00 and a limit of 17:00, the
        // slots tried are 19:30 down to 17:30.
        while(queryTime.isAfter(backwardLimit)) {
            //Evaluate availability
            BookingQuery evalQuery = new BookingQuery();
            evalQuery.setVenueId(query.getVenueId());
            evalQuery.setAreaIds(new long[]{areaId});
            evalQuery.setArrival(queryTime);
            evalQuery.setDeparture(queryTime.plus(evalDuration));
            evalQuery.setCovers(query.getCovers());
            evalQuery.setPersonId(query.getPersonId());
            evalQuery.setVisitId(query.getVisitId());
            evalQuery.setVisitSource(query.getVisitSource());
            evalQuery.setReferrer(query.getReferrer());

            VisitEntity evalVisit = null ;
            if(existing!=null) {
                if(DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
                    evalVisit = existing;
                }
            }
            AreaAvailabilityResult previousAvailability = areaManager.availability(evalQuery, evalVisit, guest, venueState);
            if(previousAvailability.isAvailable()) return queryTime;

            //Move time back to check the previous one
            queryTime = queryTime.minusMinutes(ROUND_MINUTS);
        }
        return null ;
    }

    /**
     * Backward search for promotion queries. A slot is tried while it lies inside the window, with
     * both limits included, so the promotion start time itself can be returned.
     */
    @Override
    public LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId,
                                                             AreaVisitManager areaManager,
                                                             LocalDateTime backwardLimit, LocalDateTime forwardLimit, int minutesIncrement) {
        Duration evalDuration = DateTimeUtils.getDuration(query.getArrival(), query.getDeparture());
        LocalDateTime queryTime = query.getArrival().minusMinutes(minutesIncrement);
        // For example, with the window 18:00 to 23:00 and an arrival at 19:00, the slots 18:30 and
        // 18:00 are tried. The walk then drops below 18:00 and stops.
        while (queryTime.isEqual(backwardLimit) || queryTime.isEqual(forwardLimit) || (queryTime.isAfter(backwardLimit) && queryTime.isBefore(forwardLimit))) {
            //Evaluate availability
            BookingQuery evalQuery = new BookingQuery();
            evalQuery.setVenueId(query.getVenueId());
            evalQuery.setAreaIds(new long[]{areaId});
            evalQuery.setArrival(queryTime);
            evalQuery.setDeparture(queryTime.plus(evalDuration));
            evalQuery.setCovers(query.getCovers());
            evalQuery.setPersonId(query.getPersonId());
            evalQuery.setVisitId(query.getVisitId());
            evalQuery.setVisitSource(query.getVisitSource());
            evalQuery.setReferrer(query.getReferrer());
            VisitEntity evalVisit = null ;
            if(existing!=null) {
                if(DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
                    evalVisit = existing;
                }
            }
            AreaAvailabilityResult availability = areaManager.availability(evalQuery, evalVisit, guest, venueState);
            if(availability.isAvailable()) return queryTime;
            //Move time back to check the previous one
            queryTime = queryTime.minusMinutes(ROUND_MINUTS);
        }
        return null ;
    }

    /**
     * Forward search for promotion queries, using the same inclusive window as the backward one.
     * With an arrival at 22:00 and an end of 23:00, it tries 22:30 and 23:00.
     */
    @Override
    public LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager,
                                                         LocalDateTime backwardLimit, LocalDateTime forwardLimit, int minutesIncrement) {
        Duration evalDuration = DateTimeUtils.getDuration(query.getArrival(), query.getDeparture());
        LocalDateTime queryTime = query.getArrival().plusMinutes(minutesIncrement);
        while (queryTime.isEqual(backwardLimit) || queryTime.isEqual(forwardLimit) || (queryTime.isAfter(backwardLimit) && queryTime.isBefore(forwardLimit))) {
            //Evaluate availability
            BookingQuery evalQuery = new BookingQuery();
            evalQuery.setVenueId(query.getVenueId());
            evalQuery.setAreaIds(new long[]{areaId});
            evalQuery.setArrival(queryTime);
            evalQuery.setDeparture(queryTime.plus(evalDuration));
            evalQuery.setCovers(query.getCovers());
            evalQuery.setPersonId(query.getPersonId());
            evalQuery.setVisitId(query.getVisitId());
            evalQuery.setVisitSource(query.getVisitSource());
            evalQuery.setReferrer(query.getReferrer());
            VisitEntity evalVisit = null ;
            if(existing!=null) {
                if(DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
                    evalVisit = existing;
                }
            }
            AreaAvailabilityResult availability = areaManager.availability(evalQuery, evalVisit, guest, venueState);
            if(availability.isAvailable()) return queryTime;
            //Increase time to check next one
            queryTime = queryTime.plusMinutes(ROUND_MINUTS);
        }
        return null ;
    }

    /**
     * Checks the exact requested slot in a single area. This is the only evaluation query that
     * carries the promotion, so the area manager can apply promotion rules to it.
     */
    @Override
    public AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager) {
        //Evaluate availability
        BookingQuery evalQuery = new BookingQuery();
        evalQuery.setVenueId(query.getVenueId());
        evalQuery.setAreaIds(new long[]{areaId});
        evalQuery.setArrival(query.getArrival());
        evalQuery.setDeparture(query.getDeparture());
        evalQuery.setCovers(query.getCovers());
        evalQuery.setPersonId(query.getPersonId());
        evalQuery.setVisitId(query.getVisitId());
        evalQuery.setVisitSource(query.getVisitSource());
        evalQuery.setReferrer(query.getReferrer());
        evalQuery.setPromotion(query.getPromotion());
        VisitEntity evalVisit = null ;
        if(existing!=null) {
            if(DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
                evalVisit = existing;
            }
        }
        // The existing visit is passed under the same same-day rule as the slot searches.
        return areaManager.availability(evalQuery, evalVisit, guest, venueState);
    }

    @Override
    public VisitEntity reserve(BookingRequest request, VisitEntity existing) {
        // Normal booking path, with every overlap, phone and availability check applied.
        return reserve(request, existing, false, null);
    }

    @Override
    public VisitEntity forceReserve(BookingRequest request, VisitEntity existing, Long updateSource) {
        // Forced booking path. It skips all checks and records updateSource on the visit.
        return reserve(request, existing, true, updateSource);
    }
    /**
     * Returns the saved visit, or null when the area is unknown, the forced request is not hosted,
     * or the area is not AVAILABLE at the final check. Overlap, missing phone and
     * closed-without-alternative cases throw instead.
     */
    @Override
    public VisitEntity reserve(BookingRequest request, VisitEntity existing, boolean forceReserve, Long updateSource) {
       // Forced bookings bypass area, overlap, phone and capacity checks entirely.
       if (forceReserve) {

           BookingQuery query = request.getReservationQuery();
           if (request instanceof HostedBookingRequest) {
               return createForceVisitEntity((HostedBookingRequest) request, existing, query, updateSource);
           }
           // A forced request that is not a HostedBookingRequest creates nothing.
           return null;
       }
        AreaVisitManager manager =
                getAreaReservationManager(request.areaId);
        // An area id not managed by this engine yields null before any repository call.
        if (manager == null) {
            return null;
        }
        // Fetches the person's visits from 90 minutes before to 90 minutes after the requested
        // start. For a 19:00 start that is 17:30 to 20:30.
        List<VisitEntity> visitEntities = visitRepo.getPersonVisits(request.getPersonId(),request.getStart().minusMinutes(90),request.getStart().plusMinutes(90));
        //Avoids multiple bookings for closer date and time.
        if(!request.multipleReservation) {
            // For a new booking, any visit in that window blocks it unless multiple reservations
            // are allowed.
            if(existing==null && visitEntities!=null && !visitEntities.isEmpty()) {
                    throw new ReservationAlreadyExistsAtTheSameTimeException("It seems that you already have a reservation that overlaps this one. Please cancel or update that reservation.");
            }
            // When updating, the visit itself is excluded, and each other visit is compared with
            // the existing visit's stored arrival rather than with the newly requested start.
            if(existing!=null) {
                for(VisitEntity visitEntity : visitEntities) {
                    if(visitEntity.getId()!= existing.getId()) {
                        // Falls back to the actual arrival when no planned arrival is stored, as
                        // for walk-ins.
                        LocalDateTime arrival = (visitEntity.getArrival()==null) ? visitEntity.getActualArrival() : visitEntity.getArrival();
                        LocalDateTime existingArrival = (existing.getArrival()==null) ? existing.getActualArrival() : existing.getArrival();
                        // Blocks arrivals strictly within 90 minutes either way. For an existing
                        // arrival at 19:00, another visit at 20:29 blocks the update, but one at
                        // 20:30 does not.
                        if(arrival.isEqual(existingArrival) || (arrival.isAfter(existingArrival.minusMinutes(90)) && arrival.isBefore(existingArrival.plusMinutes(90)))) {
                            throw new ReservationAlreadyExistsAtTheSameTimeException("It seems that you already have a reservation that overlaps this one. Please cancel or update that reservation.");
                        }
                    }
                }
            }
        }


        // A booking needs the person's default phone, because createVisitEntity copies its number
        // onto the visit.
        PersonEntity personEntity = personRepo.findOne(request.getPersonId());
        if(personEntity.getContact().getDefaultPhone()==null) {
           throw new UserWithoutPhoneNumberException("Please enter a valid phone number.");
        }

        // Waiting-list requests are saved without any availability check.
        if (request.waitingList) {
            return createVisitEntity(request, existing, request.getReservationQuery(), true);
        } else {
            // Runs the full availability check, which rounds the query times and throws if the
            // arrival has passed. The result is cast because availability builds a
            // CapacityReservationQueryResult.
            CapacityReservationQueryResult result = (CapacityReservationQueryResult) availability(
                    request.getReservationQuery(),
                    existing
            );
            // Throws only when the result is closed and the requested area has no earlier or later
            // alternative slot. A closed result with an alternative falls through to the direct
            // check below.
            if (result.isClosed()
                    && result.getAreaNext(request.areaId) == null
                    && result.getAreaPrevious(request.getAreaId()) == null) {
                throw new ReservationIsNotAvailableException("Reservation is not available");
            }

            BookingQuery query = request.getReservationQuery();
            // Fetches the guest again here, because the capacity check below needs it and
            // availability does not expose the one it used.
            GuestEntity guestEntity = guestRepo.getClientGuest(outlet.getClient().getId(),query.getPersonId());
            // Final check on the requested area alone. The existing visit is passed only when it
            // is already in this same area, so a move between areas is tested as a fresh booking.
            if (manager.availability(
                    query,
                    (existing != null) && (existing.getAreaId() == request.areaId) ? existing : null,
                    guestEntity,
                    venueState
            ).getStatus().equals(AreaAvailabilityStatus.AVAILABLE)) {
                return createVisitEntity(request, existing, query, false);
            }
            // Any status other than AVAILABLE, such as CONDITION or MAX_CAPACITY, ends with null
            // and no save.
            return null;
        }
    }

    /**
     * Delegates to VisitCode.visitCodeContains. createVisitEntity uses a false answer to treat a
     * comment code as a client visit attribute.
     */
    public boolean visitCodeContains(String value) {
        return VisitCode.visitCodeContains( value);

    }

    /**
     * Creates a new visit, or reloads and edits an existing one. It reconciles the visit's
     * comments with the request, sets booking fields and status, makes sure a guest record exists
     * for the client and person, and saves with saveAndFlush. Timestamps on new and updated
     * comments come from the request start, not from the clock.
     */
    @Override
    public VisitEntity createVisitEntity(
            BookingRequest request,
            VisitEntity existing,
            BookingQuery query,
            boolean isWaitingList
    ) {
        VisitEntity visitEntity = null;
        if (existing != null) {
            // The visit is reloaded by id, so edits apply to the stored entity rather than to the
            // caller's copy.
            visitEntity = visitRepo.findOne(existing.getId());
            Map<String, VisitCommentEntity> commentsMap = new HashMap<>();
            // Indexes comments by code. A code that VisitCode does not recognise is stored under
            // its own code and also under "ClientVisitAttribute", so with several such comments
            // the last one wins that key.
            for (VisitCommentEntity visitCommentEntity : visitEntity.getComments()) {
                if (visitCommentEntity.getCode() != null
                        && !visitCodeContains(visitCommentEntity.getCode())) {
                    commentsMap.put("ClientVisitAttribute", visitCommentEntity);
                    commentsMap.put(visitCommentEntity.getCode(), visitCommentEntity);
                } else if (visitCommentEntity.getCode() == null) {
                    // A comment with no code is treated as the free-text COMMENT.
                    commentsMap.put(VisitCode.COMMENT.name(), visitCommentEntity);
                } else {
                    commentsMap.put(visitCommentEntity.getCode(), visitCommentEntity);
                }
            }
            //handling of "smoking area" comment
            if ((request.getSmokingArea() != null && !request.getSmokingArea().isEmpty()) && commentsMap.containsKey(VisitCode.SMOKING.name())) {
                // Each comment kind follows three separate cases: a non-empty value with a stored
                // comment updates it, a non-empty value without one adds a new comment, and an
                // empty or null value removes the stored one.
                updateComment(VisitCode.SMOKING.name(),request.getSmokingArea(),commentsMap.get(VisitCode.SMOKING.name()),request,query);
            }
            if ((request.getSmokingArea() != null && !request.getSmokingArea().isEmpty()) && !commentsMap.containsKey(VisitCode.SMOKING.name())) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.SMOKING.name(),request.getSmokingArea(),request,query);
                visitEntity.getComments().add(visitCommentEntity);
            }
            if ((request.getSmokingArea() == null || request.getSmokingArea().isEmpty()) && commentsMap.containsKey(VisitCode.SMOKING.name())) {
                VisitCommentEntity visitCommentEntity = commentsMap.get(VisitCode.SMOKING.name());
                visitEntity.getComments().remove(visitCommentEntity);
            }
            // handling of adding new text comment or updating existing text
            // comment
            if ((request.getComment() != null && !request.getComment().isEmpty()) && commentsMap.containsKey(VisitCode.COMMENT.name())) {
                updateComment(VisitCode.COMMENT.name(),request.getComment(),commentsMap.get(VisitCode.COMMENT.name()),request,query);
            }
            if ((request.getComment() != null && !request.getComment().isEmpty()) && !commentsMap.containsKey(VisitCode.COMMENT.name())) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.COMMENT.name(),request.getComment(),request,query);
                visitEntity.getComments().add(visitCommentEntity);
            }
            if ((request.getComment() == null || request.getComment().isEmpty()) && commentsMap.containsKey(VisitCode.COMMENT.name())) {
                VisitCommentEntity visitCommentEntity = commentsMap.get(VisitCode.COMMENT.name());
                visitEntity.getComments().remove(visitCommentEntity);
            }

            // handling of promotion
            if (request.getPromotion() == null && commentsMap.containsKey(VisitCode.PROMOTION.name())) {
                // A request with no promotion removes the PROMOTION comment and clears the
                // promotion id. Otherwise the text is the promo code and title, such as "CODE
                // Title", or the title alone when there is no code.
                VisitCommentEntity visitCommentEntity = commentsMap.get(VisitCode.PROMOTION.name());
                visitEntity.getComments().remove(visitCommentEntity);
                visitEntity.setPromotionId(null);
            } else if (request.getPromotion() != null) {
                visitEntity.setPromotionId(request.getPromotion().getId());
                String commentText = "";
                if (request.getPromotion().getPromoCode() != null && !request.getPromotion().getPromoCode().isEmpty()) {
                    commentText =
                            request.getPromotion().getPromoCode() + " " + request.getPromotion().getTitle();
                } else {
                    commentText = request.getPromotion().getTitle();
                }
                if (commentsMap.containsKey(VisitCode.PROMOTION.name())) {
                    updateComment(VisitCode.PROMOTION.name(),commentText,commentsMap.get(VisitCode.PROMOTION.name()),request,query);
                } else {
                    VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.PROMOTION.name(),commentText,request,query);
                    visitEntity.getComments().add(visitCommentEntity);
                }
            }


            // handling of adding new ClientVisitAttribute
            // ClientVisitAttribute
            if (request.getClientVisitAttributes() == null || request.getClientVisitAttributes().isEmpty()) {
            // The single client visit attribute is handled only when the request's attribute map
            // is null or empty. Otherwise handleClientVisitAttributes below does all the attribute
            // work.
            if ((request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty()) && commentsMap.containsKey("ClientVisitAttribute")) {
                // On update, the stored comment's code and text are both set to the request's
                // attribute value.
                updateComment(request.getClientVisitAttribute(),request.getClientVisitAttribute(), commentsMap.get("ClientVisitAttribute"), request,query);
            } else if (((request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty())
            || !commentsMap.containsKey("ClientVisitAttribute"))) {
                if (request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty()
                && !commentsMap.containsKey("ClientVisitAttribute")) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,request.getClientVisitAttribute(),request.getClientVisitAttribute(),request,query);
                visitEntity.getComments().add(visitCommentEntity);
                }
                } else if ((request.getClientVisitAttribute() == null
                    || request.getClientVisitAttribute().isEmpty())
                    && commentsMap.containsKey("ClientVisitAttribute")) {
                    // An empty attribute value removes the comment indexed under
                    // "ClientVisitAttribute".
                    VisitCommentEntity visitCommentEntity = commentsMap.get("ClientVisitAttribute");
                visitEntity.getComments().remove(visitCommentEntity);
            }
            }

            // Runs after the single-attribute handling, so it can still update, add or remove
            // comments whose codes are outlet visit attributes.
            handleClientVisitAttributes(request, query, visitEntity, visitEntity.getComments(), commentsMap);

            // Only the update path sets updatedBy. The common code below still sets createdBy to
            // the requesting person.
            visitEntity.setUpdatedBy(request.getPersonId());
        } else {
            // A new visit gets a generated id and the current time. Its comments are collected in
            // a fresh list and attached afterwards.
            visitEntity = new VisitEntity();
            visitEntity.setId(IdUtils.newID());
            visitEntity.setCreateTimestamp(new LocalDateTime());
            List<VisitCommentEntity> comments = new ArrayList<>();

            //handling of smoking area comment
            if(request.getSmokingArea() != null && !request.getSmokingArea().isEmpty()){
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.SMOKING.name(),request.getSmokingArea(),request,query);
                comments.add(visitCommentEntity);
            }
            // handling of adding text comment
            if (request.getComment() != null && !request.getComment().isEmpty()) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.COMMENT.name(),request.getComment(),request,query);
                comments.add(visitCommentEntity);
            }
            if (request.getPromotion() != null) {
                visitEntity.setPromotionId(request.getPromotion().getId());
                String commentText = "";
                if(request.getPromotion().getPromoCode()!=null && !request.getPromotion().getPromoCode().isEmpty()) {
                    commentText = request.getPromotion().getPromoCode()+" "+request.getPromotion().getTitle();
                }else {
                    commentText = request.getPromotion().getTitle();
                }
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,VisitCode.PROMOTION.name(),commentText,request,query);
                comments.add(visitCommentEntity);
            }

            // handling of adding new ClientVisitAttribute
            // ClientVisitAttribute
            if (request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty()) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,request.getClientVisitAttribute(),request.getClientVisitAttribute(),request,query);
                comments.add(visitCommentEntity);
            }



            // An empty map means every listed attribute is added as a new comment, and the delete
            // step finds nothing stored to remove.
            handleClientVisitAttributes(request, query, visitEntity, comments, new HashMap<>());

            visitEntity.setComments(comments);
            // Medium, source and channel are set only for new visits. An update keeps the stored
            // values.
            visitEntity.setMedium(request.medium);
            visitEntity.setSource(request.source);

            if(request.getChannel()!=null && !request.getChannel().isEmpty()) {
                visitEntity.setChannel(request.getChannel());
            }

        }

        // The person is looked up by the query's person id, while createdBy and personId below use
        // the request's person id.
        PersonEntity personEntity = personRepo.findOne(query.getPersonId());
        // A name typed into the request is used only for multiple reservations. Otherwise the name
        // always comes from the person record.
        if (request.isMultipleReservation() && request.getGuestName() != null && !request.getGuestName().isEmpty()) {
            visitEntity.setGuestName(request.guestName);
        } else {
            visitEntity.setGuestName(personEntity.getName());
        }
        // The phone number always comes from the person's default phone. reserve has already
        // checked that this phone exists.
        visitEntity.setGuestPhoneNumber(personEntity.getContact().getDefaultPhone().getNumber());
        visitEntity.setAreaId(request.areaId);
        visitEntity.setClientId(outlet.getClient().getId());
        visitEntity.setClient(outlet.getClient());
        visitEntity.setCovers(request.covers);
        // Times come from the request's start and end, not from the rounded query times.
        visitEntity.setArrival(request.start);
        visitEntity.setDeparture(request.end);
        // A referrer id of 0 means no referrer, and it clears any stored one on update.
        if(request.referrer!=0) {
            visitEntity.setReferrer(visitReferrerRepo.findOne(request.referrer));
        }else {
            visitEntity.setReferrer(null);
        }
        // The status is reset on every call, including updates. A waiting-list request wins, then
        // auto-confirm gives CONFIRMED, and otherwise the visit is PENDING.
        if (isWaitingList) {
            visitEntity.setStatus(VisitEntity.VisitStatus.WAITING_LIST);
        } else if (outlet.isAutoConfirm()) {
            visitEntity.setStatus(VisitEntity.VisitStatus.CONFIRMED);
        } else {
            visitEntity.setStatus(VisitEntity.VisitStatus.PENDING);
        }
        visitEntity.setVenue(outletRepo.findOne(request.getVenueId()));
        visitEntity.setCreatedBy(request.getPersonId());
        visitEntity.setPersonId(request.getPersonId());

        visitEntity.setPerson(personEntity);
        // The requesting person is recorded as the update source, whereas the forced path takes
        // the update source from the caller.
        visitEntity.setUpdateSource(request.getPersonId());



        // A guest record for this client and person is created and flushed on first booking, so
        // later lookups find it.
        GuestEntity guestEntity = this.guestRepo.getClientGuest(outlet.getClient().getId(),visitEntity.getPersonId());
        if(guestEntity==null) {
            guestEntity = new GuestEntity();
            guestEntity.setClientId(outlet.getClient().getId());
            guestEntity.setCreateTimestamp(new LocalDateTime());
            guestEntity.setGuestSince(new LocalDate());
            guestEntity.setPerson(personEntity);
            guestEntity.setPersonId(visitEntity.getPersonId());
            guestEntity = guestRepo.saveAndFlush(guestEntity);
        }

        visitEntity.setPerson(guestEntity.getPerson());
        // saveAndFlush returns the managed instance, which is what the caller receives.
        visitEntity = visitRepo.saveAndFlush(visitEntity);
        return visitEntity;
    }

    /**
     * Syncs comments whose codes are visit attribute codes of the venue. Each listed code with a
     * stored comment in commentsMap is updated, others are appended to comments, and a stored
     * comment for any venue code missing from the request is removed.
     */
    private void handleClientVisitAttributes(BookingRequest request, BookingQuery query,
                                             VisitEntity visitEntity, List<VisitCommentEntity> comments,
                                             Map<String, VisitCommentEntity> commentsMap) {
        // The set of allowed codes comes from the venue reloaded by request venue id.
        List<VisitAttribute> allVisitAttributes = outletRepo.findOne(request.getVenueId()).getAllVisitAttributes();
        Set<String> allClientVisitAttributeCodes = new HashSet<>();
        for (VisitAttribute visitAttribute : allVisitAttributes) {
            allClientVisitAttributeCodes.add(visitAttribute.getCommentCode());
        }

        Set<String> newClientVisitAttributeCodes = new HashSet<>();

        // handling of adding new ClientVisitAttribute
        Map<String, String> clientVisitAttributes = request.getClientVisitAttributes();
        if (clientVisitAttributes != null) {
            for (Map.Entry<String, String> newClientVisitAttribute : clientVisitAttributes.entrySet()) {
                String commentCode = newClientVisitAttribute.getKey();
                String comment = newClientVisitAttribute.getValue();

                // Entries with an empty code or a code the venue does not define are ignored, and
                // they do not protect a stored comment from removal.
                if (StringUtils.isEmpty(commentCode) || !allClientVisitAttributeCodes.contains(commentCode)) {
                    continue;
                }

                newClientVisitAttributeCodes.add(commentCode);

                // An update changes the comment already in the list in place, while a new comment
                // is appended to the given list.
                if (commentsMap.containsKey(commentCode)) {
                    updateComment(commentCode,comment, commentsMap.get(commentCode), request,query);
                } else  {
                    VisitCommentEntity visitCommentEntity = createNewComment(visitEntity,commentCode, comment,request,query);
                    comments.add(visitCommentEntity);
                }
            }
        }

        //delete client visit attributes
        for (String clientVisitAttributeCode : allClientVisitAttributeCodes) {
            // A code missing from commentsMap yields a null lookup, so no stored comment is
            // matched for it. When the request map is null, every stored attribute comment found
            // in commentsMap is removed.
            if (!newClientVisitAttributeCodes.contains(clientVisitAttributeCode)) {
                comments.remove(commentsMap.get(clientVisitAttributeCode));
            }
        }
    }

    /**
     * Updates a comment in place. The requesting person is written to createdBy, and the booking
     * start is used as the update timestamp.
     */
    private void updateComment(String commentCode, String comment, VisitCommentEntity visitCommentEntity,BookingRequest request,BookingQuery query) {
        visitCommentEntity.setCreatedBy(query.getPersonId());
        visitCommentEntity.setUpdateTimestamp(request.start);
        visitCommentEntity.setCode(commentCode);
        visitCommentEntity.setComment(comment);
    }

    /**
     * Builds an unsaved comment with a new id that points back to the visit. It is persisted with
     * the visit through saveAndFlush.
     */
    private VisitCommentEntity createNewComment(VisitEntity visitEntity, String commentCode, String comment,BookingRequest request,BookingQuery query) {
        VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
        visitCommentEntity.setCode(commentCode);
        visitCommentEntity.setId(IdUtils.newID());
        visitCommentEntity.setCreatedBy(query.getPersonId());
        visitCommentEntity.setCreateTimestamp(request.start);
        visitCommentEntity.setUpdateTimestamp(request.start);
        visitCommentEntity.setComment(comment);
        visitCommentEntity.setVisit(visitEntity);
        return visitCommentEntity;
    }
    /**
     * Saves a hosted booking with no capacity checks. It reconciles SMOKING, REF, free-text and
     * attribute comments, applies walk-in or normal status rules, rebuilds assigned resources and
     * ensures a guest record. Unlike createVisitEntity, it stamps comment updates with the current
     * clock.
     */
    @Override
    public VisitEntity createForceVisitEntity(
            HostedBookingRequest request,
            VisitEntity existing,
            BookingQuery query,
            Long updateSource) {
        VisitEntity visitEntity = null;
        if (existing != null) {
            // An update reloads the stored visit and records the requesting person as updater.
            visitEntity = visitRepo.findOne(existing.getId());
            visitEntity.setUpdatedBy(request.getPersonId());
        } else {
            visitEntity = new VisitEntity();
            visitEntity.setId(IdUtils.newID());
            visitEntity.setCreateTimestamp(new LocalDateTime());
            // Medium and source are set only when the visit is new.
            visitEntity.setMedium(request.medium); //Force reserved Visit entity
            visitEntity.setSource(request.source);
        }

        // When the visit has no comment list, a new one is used and attached only by setComments
        // near the end.
        List<VisitCommentEntity> comments = visitEntity.getComments();
        if (comments == null) comments = new ArrayList<VisitCommentEntity>();

        // A blank value or the literal text "null" counts as no smoking area. The first SMOKING
        // comment found is updated, or a new one is added.
        if(StringUtils.isNotBlank(request.getSmokingArea()) && !request.getSmokingArea().equals("null")) {
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if (comment != null && comment.getCode() != null && comment.getCode().equals("SMOKING")) {
                        visitCommentEntity = comment;
                        break;
                    }
                }
            }
            if (visitCommentEntity == null) {
                visitCommentEntity = new VisitCommentEntity();
                visitCommentEntity.setId(IdUtils.newID());
                visitCommentEntity.setCode(VisitCode.SMOKING.name());
                visitCommentEntity.setCreatedBy(query.getPersonId());
                visitCommentEntity.setVisit(visitEntity);
                visitCommentEntity.setCreateTimestamp(request.start);
                comments.add(visitCommentEntity);
            }
            visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
            visitCommentEntity.setComment(request.getSmokingArea());
        }


        // A non-blank reference sets or creates the REF comment.
        if (StringUtils.isNotBlank(request.getReference())) {
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if (comment != null && comment.getCode() != null && comment.getCode().equals("REF")) {
                        visitCommentEntity = comment;
                        break;
                    }
                }
            }
            if (visitCommentEntity == null) {
                visitCommentEntity = new VisitCommentEntity();
                visitCommentEntity.setId(IdUtils.newID());
                visitCommentEntity.setCode(VisitCode.REF.name());
                visitCommentEntity.setCreatedBy(query.getPersonId());
                visitCommentEntity.setVisit(visitEntity);
                visitCommentEntity.setCreateTimestamp(request.start);
                comments.add(visitCommentEntity);
            }
            visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
            visitCommentEntity.setComment(request.getReference());
        } else { // clear existing reference
            // A blank reference keeps the REF comment but empties its text. The removal pass below
            // always keeps REF.
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if (comment != null && comment.getCode() != null && comment.getCode().equals("REF")) {
                        visitCommentEntity = comment;
                        break;
                    }
                }
            }
            if (visitCommentEntity != null) {
                visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
                visitCommentEntity.setComment("");
            }
        }

        // A null comment leaves the free-text comment untouched, while a blank one empties it. The
        // first comment with a null, empty or COMMENT code is taken as the free-text comment.
        if (request.getComment() != null) {
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if (comment.getCode() == null || comment.getCode().equals("COMMENT") || comment.getCode().equals("")) {
                        visitCommentEntity = comment;
                        break;
                    }
                }
            }
            // A non-blank comment is stored trimmed. A new entry is created only when no free-text
            // comment exists.
            if(StringUtils.isNotBlank(request.getComment())) {
                if (visitCommentEntity == null) {
                    visitCommentEntity = new VisitCommentEntity();
                    visitCommentEntity.setId(IdUtils.newID());
                    visitCommentEntity.setCode(VisitCode.COMMENT.name());
                    visitCommentEntity.setCreatedBy(query.getPersonId());
                    visitCommentEntity.setCreateTimestamp(request.start);
                    visitCommentEntity.setVisit(visitEntity);
                    comments.add(visitCommentEntity);
                }
                visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
                visitCommentEntity.setComment(request.getComment().trim());
            } else if(visitCommentEntity!=null) {
                visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
                visitCommentEntity.setComment("");
            }
        }

        // Each non-null attribute becomes a comment whose code is the attribute and whose text is
        // its lower-case form, unless a comment with that code already exists, compared without
        // case.
        if (request.getVisitAttrArray() != null) {
            for (String commentAttr : request.getVisitAttrArray()) {
                if (commentAttr != null) {
                    if (comments.isEmpty()) {
                        VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
                        visitCommentEntity.setId(IdUtils.newID());
                        visitCommentEntity.setCode(commentAttr);
                        visitCommentEntity.setComment(commentAttr.toLowerCase());
                        visitCommentEntity.setCreatedBy(query.getPersonId());
                        visitCommentEntity.setCreateTimestamp(request.start);
                        visitCommentEntity.setVisit(visitEntity);
                        comments.add(visitCommentEntity);
                    } else {
                        // A comment is appended only when the last element is reached without a
                        // match. The append grows the list, so the next pass meets the new
                        // comment, matches it and ends the loop.
                        for (int ci = 0; ci < comments.size(); ci++) {
                            if (comments.get(ci).getCode() != null && comments.get(ci).getCode().equalsIgnoreCase(commentAttr)) {
                                break;
                            } else if (ci == comments.size() - 1) {
                                VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
                                visitCommentEntity.setId(IdUtils.newID());
                                visitCommentEntity.setCode(commentAttr);
                                visitCommentEntity.setComment(commentAttr.toLowerCase());
                                visitCommentEntity.setCreatedBy(query.getPersonId());
                                visitCommentEntity.setCreateTimestamp(request.start);
                                visitCommentEntity.setVisit(visitEntity);
                                comments.add(visitCommentEntity);
                            }
                        }
                    }

                }
            }
        }

        // Matches are collected first and removed after the loop, because removing inside a
        // for-each over the same list would throw ConcurrentModificationException.
        List<VisitCommentEntity> removeComments = new ArrayList<VisitCommentEntity>();
        for (VisitCommentEntity comment : comments) {
            if (comment.getCode() != null && !comment.getCode().equalsIgnoreCase(VisitCode.COMMENT.name()) &&
                    !comment.getCode().equals(VisitCode.PROMOTION.name()) &&
                    !comment.getCode().equals("CANCEL") &&
                    !comment.getCode().equals("CANCELLED") &&
                    !comment.getCode().equals("GUEST") &&
                    !comment.getCode().equals("UPDATE") &&
                    !comment.getCode().equals("HOST") &&
                    !comment.getCode().equals("VISIT") &&
                    !comment.getCode().equals("REF")
                    ) {
                // Codes on the keep list survive. SMOKING is dropped when the request has no
                // smoking area, and any other code survives only if it is named in the request's
                // attribute array.
                if (comment.getCode().equals("SMOKING") && (!StringUtils.isNotBlank(request.getSmokingArea()) || request.getSmokingArea().equals("null"))) {
                        removeComments.add(comment);
                } else if (!comment.getCode().equals("SMOKING")) {
                    // For example, with an array of ["VIP"], a stored "vip" comment is kept and a
                    // stored "WINDOW" comment is removed. With an empty or null array, every such
                    // comment is removed.
                    if (request.getVisitAttrArray() != null && request.getVisitAttrArray().length > 0) {
                        for (int ai = 0; ai < request.getVisitAttrArray().length; ai++) {
                            if (request.getVisitAttrArray()[ai] != null && request.getVisitAttrArray()[ai].equalsIgnoreCase(comment.getCode())) {
                                break;
                            } else if (ai == (request.getVisitAttrArray().length - 1)) {
                                removeComments.add(comment);
                            }
                        }
                    } else {
                        removeComments.add(comment);
                    }
                }
            }
        }
        if (!removeComments.isEmpty()) {
            comments.removeAll(removeComments);
        }
        visitEntity.setComments(comments);

        // The guest name is always overwritten from the request, even with null. The phone is
        // replaced only when the request supplies one.
        visitEntity.setGuestName(request.guestName);
        if (request.guestPhone != null) {
            visitEntity.setGuestPhoneNumber(request.guestPhone);
        }
        visitEntity.setAreaId(request.areaId);
        visitEntity.setClientId(outlet.getClient().getId());
        visitEntity.setClient(outlet.getClient());
        if(request.referrer!=0) {
            visitEntity.setReferrer(visitReferrerRepo.findOne(request.referrer));
        }else {
            visitEntity.setReferrer(null);
        }
        //If update is coming from a walk-in visit then the status defaults to ARRIVED
        // and the actual covers are updated.
        if (request.getWalkin() != null && request.getWalkin() == true) {
            // A walk-in with no stored status becomes ARRIVED. An existing status changes only if
            // the request gives one.
            if (visitEntity.getStatus() == null) {
                //If this is a walk-in and status is not set then set it to arrived by default.
                visitEntity.setStatus(VisitEntity.VisitStatus.ARRIVED);
            } else {
                //If this is a walk-in and status is set then the status can be overridden to the new value.
                if (request.getStatus() != null) {
                    visitEntity.setStatus(request.getStatus());
                }
            }
            // Walk-ins record actual covers and actual arrival and leave the planned covers and
            // arrival unchanged.
            visitEntity.setActualCovers(request.covers);
            visitEntity.setActualArrival(request.start);
        } else {
            // For non-walk-ins, a waiting-list request wins, then an explicit request status for
            // visits that already have one. Only a visit with no status falls to CONFIRMED or
            // PENDING by the outlet's auto-confirm setting.
            if (request.isWaitingList()) {
                visitEntity.setStatus(VisitEntity.VisitStatus.WAITING_LIST);
            } else if (visitEntity.getStatus() != null) {
                if (request.getStatus() != null) {
                    visitEntity.setStatus(request.getStatus());
                }
            } else if (outlet.isAutoConfirm()) {
                visitEntity.setStatus(VisitEntity.VisitStatus.CONFIRMED);
            } else {
                visitEntity.setStatus(VisitEntity.VisitStatus.PENDING);
            }
            visitEntity.setCovers(request.covers);
            visitEntity.setArrival(request.start);
        }

        // The departure is set from the request on both paths.
        visitEntity.setDeparture(request.end);

        PersonEntity personEntity = null;
        // The person is loaded only when the request names one. Otherwise the visit's person is
        // left as stored.
        if (request.getPersonId() != null) {
            personEntity = personRepo.findOne(request.getPersonId());
            visitEntity.setPerson(personEntity);
        }
        visitEntity.setVenue(outletRepo.findOne(request.getVenueId()));
        // createdBy comes from the request on updates as well, so an existing creator is
        // overwritten.
        visitEntity.setCreatedBy(request.getCreatedBy());
        visitEntity.setPersonId(request.getPersonId());
        // The update source is the caller-supplied value passed through forceReserve, which may be
        // null.
        visitEntity.setUpdateSource(updateSource);
        visitEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));

        //Set Visit Employee
        visitEntity.setEmployee(request.employee);

        //Set Visit Resources
        if(visitEntity.getAssignedResources()==null) {
            // Resources are cleared and rebuilt from the request, so an empty or null list removes
            // every assignment.
            visitEntity.setAssignedResources(new HashSet<VisitResourceEntity>());
        }else {
            visitEntity.getAssignedResources().clear();
        }
        // Each resource id becomes a link row carrying the visit id, which is already set for both
        // new and reloaded visits.
        if(request.getAssignedResources()!=null && request.getAssignedResources().size() > 0) {
            for(Long resourceId : request.getAssignedResources()) {
                VisitResourceEntity resource = new VisitResourceEntity();
                resource.setResourceId(resourceId);
                resource.setVisitId(visitEntity.getId());
                visitEntity.getAssignedResources().add(resource);
            }
        }

        GuestEntity guestEntity = null;
        // A guest record is ensured only when the visit has a person. Anonymous hosted bookings
        // are saved without one.
        if (visitEntity.getPersonId() != null) {
            guestEntity = this.guestRepo.getClientGuest(outlet.getClient().getId(), visitEntity.getPersonId());
            if (guestEntity == null) {
                guestEntity = new GuestEntity();
                guestEntity.setClientId(outlet.getClient().getId());
                guestEntity.setCreateTimestamp(new LocalDateTime());
                guestEntity.setGuestSince(new LocalDate());
                guestEntity.setPerson(personEntity);
                guestEntity.setPersonId(visitEntity.getPersonId());
                guestEntity = guestRepo.saveAndFlush(guestEntity);
            }
            visitEntity.setPerson(guestEntity.getPerson());
        }

        visitEntity = visitRepo.saveAndFlush(visitEntity);
        return visitEntity;
    }



    @Override
    public AreaVisitManager getAreaReservationManager(long areaId) {
        // Returns null for an area id this engine does not manage. Callers such as availability
        // and reserve rely on that to skip or reject the area.
        return this.areaManagerMap.get(areaId);
    }

    @Override
    public VisitState getVenueReservationState(LocalDateTime localDateTime) {
        // Combines each area manager's state at the given time into one composite. The list order
        // follows the map's iteration order.
        List<VisitState> areaReservationStateList = new ArrayList<>();
        for(AreaVisitManager areaManager : areaManagerMap.values()) {
            areaReservationStateList.add(areaManager.getReservationState(localDateTime));
        }
        return new VisitState.CompositeState(areaReservationStateList);
    }
}

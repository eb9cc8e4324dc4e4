/*
 * addAreaQueryResult fills a map keyed by area id. The summary checks and the per-area previous
 * and next lookups then read that map.
 */
package com.ro.lib.visit.domain;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.LocalDateTime;

/** The answer for a number of covers over a time, area by area. */
@Getter
@Setter
public class CapacityReservationQueryResult extends ReservationQueryResult {

    private final int covers;
    private final LocalDateTime arrival;
    private final LocalDateTime departure;
    /**
     * Stays 0 when the four-argument constructor is used.
     */
    private long promotionId;
    /**
     * A LinkedHashMap keeps areas in the order they were first added; adding another result for
     * the same area replaces it in place.
     */
    private Map<Long, AreaQueryResult> areaQueryResults = new LinkedHashMap<>();

    public CapacityReservationQueryResult(long venueId, int covers, LocalDateTime arrival, LocalDateTime departure) {
        super(venueId);
        this.covers = covers;
        this.arrival = arrival;
        this.departure = departure;
    }

    public CapacityReservationQueryResult(long venueId, int covers, LocalDateTime arrival, LocalDateTime departure,
            long promotionId) {
        this(venueId, covers, arrival, departure);
        this.promotionId = promotionId;
    }

    public void addAreaQueryResult(AreaQueryResult areaQueryResult) {
        areaQueryResults.put(areaQueryResult.getAreaId(), areaQueryResult);
    }

    /** Whether some area is available. */
    public boolean isAvailable() {
        // One AVAILABLE area is enough; with no areas the result is false.
        for (AreaQueryResult area : areaQueryResults.values()) {
            if (area.getStatus() == AreaQueryResultStatus.AVAILABLE) {
                return true;
            }
        }
        return false;
    }

    /** Whether there are areas and all of them are closed. */
    public boolean isClosed() {
        for (AreaQueryResult area : areaQueryResults.values()) {
            if (area.getStatus() != AreaQueryResultStatus.CLOSED) {
                return false;
            }
        }
        // Reached only when every area is CLOSED. An empty map gives false, so a result with no
        // areas is neither available nor closed. With areas CLOSED and FULL, the loop returns
        // false at FULL.
        return !areaQueryResults.isEmpty();
    }

    public LocalDateTime getAreaNext(long areaId) {
        AreaQueryResult area = areaQueryResults.get(areaId);
        // Null both for an unknown area and for a known area that has no next slot.
        return area == null ? null : area.getNext();
    }

    public LocalDateTime getAreaPrevious(long areaId) {
        AreaQueryResult area = areaQueryResults.get(areaId);
        return area == null ? null : area.getPrevious();
    }
}

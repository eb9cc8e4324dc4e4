package com.ro.lib.visit.domain;

/** The answer to an availability query at one venue. */
public class ReservationQueryResult {

    /**
     * Public and mutable, with no accessor. Readers use the field directly.
     */
    public long venueId;

    public ReservationQueryResult(long venueId) {
        this.venueId = venueId;
    }
}

package com.ro.lib.visit.booking.query;

import com.ro.lib.marketing.domain.Promotion;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.LocalDateTime;

/**
 * An availability question: covers at a venue from arrival to departure, in the given areas
 * (all areas when none). With limits evaluation the nearest free slots around the arrival come
 * back too; with checkAllAreas every area is answered, not only the first available one.
 */
@Data
@NoArgsConstructor
public class BookingQuery {

    private long venueId;
    /**
     * Null or empty means every area.
     */
    private long[] areaIds;
    private LocalDateTime arrival;
    private LocalDateTime departure;
    private int covers;
    private Long personId;
    /**
     * Null for a new booking. BookingRequest turns visitId 0 into null.
     */
    private Long visitId;
    private VisitSource visitSource;
    private long referrer;
    private Promotion promotion;
    private boolean enableLimitsEvaluation;
    private boolean checkAllAreas;

    /**
     * areaIds is cloned, so the copy can change its areas without touching the original. The
     * immutable Joda dates and the promotion are shared.
     */
    public BookingQuery(BookingQuery other) {
        venueId = other.venueId;
        areaIds = other.areaIds == null ? null : other.areaIds.clone();
        arrival = other.arrival;
        departure = other.departure;
        covers = other.covers;
        personId = other.personId;
        visitId = other.visitId;
        visitSource = other.visitSource;
        referrer = other.referrer;
        promotion = other.promotion;
        enableLimitsEvaluation = other.enableLimitsEvaluation;
        checkAllAreas = other.checkAllAreas;
    }
}

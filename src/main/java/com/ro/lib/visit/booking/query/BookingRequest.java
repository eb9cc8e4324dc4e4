/*
 * Callers fill the public fields directly and the private ones through Lombok accessors, which
 * @Data also adds for the public fields. getReservationQuery then turns the request into the
 * BookingQuery that checks its slot.
 */
package com.ro.lib.visit.booking.query;

import com.ro.lib.marketing.domain.Promotion;
import com.ro.lib.visit.entity.VisitEntity.VisitMedium;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;

import java.util.Map;

import lombok.Data;

import org.joda.time.LocalDateTime;

/**
 * A guest's request to book (visitId 0) or to modify (visitId set) a visit at a venue's area.
 * A referrer of 0 means none.
 */
@Data
public class BookingRequest {

    public long areaId;
    public int covers;
    public LocalDateTime start;
    public LocalDateTime end;
    public VisitMedium medium;
    public VisitSource source;
    public long referrer;
    public String guestName;
    public boolean multipleReservation;
    public boolean waitingList;

    private long venueId;
    private long visitId;
    private Long personId;
    private String smokingArea;
    private String comment;
    private Promotion promotion;
    private String clientVisitAttribute;
    private Map<String, String> clientVisitAttributes;
    private String channel;

    /** The availability question for this request's slot. */
    public BookingQuery getReservationQuery() {
        BookingQuery query = new BookingQuery();
        query.setVenueId(venueId);
        // The query names only this request's area, so the answer is for that area and not the
        // whole venue.
        query.setAreaIds(new long[] {areaId});
        query.setArrival(start);
        query.setDeparture(end);
        query.setCovers(covers);
        query.setPersonId(personId);
        // A visitId of 0 becomes null, so a new booking's query names no visit while a
        // modification carries its id.
        query.setVisitId(visitId == 0 ? null : visitId);
        query.setVisitSource(source);
        query.setReferrer(referrer);
        query.setPromotion(promotion);
        // enableLimitsEvaluation and checkAllAreas stay false here, so no nearest free slots are
        // asked for.
        return query;
    }
}

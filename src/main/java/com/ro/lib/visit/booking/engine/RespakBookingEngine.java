package com.ro.lib.visit.booking.engine;

import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.ReserveOutException;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The engine of venues whose bookings live in their own RESPAK reservation system: it books like
 * the restaurant engine and passes cancellations on to that system over HTTP.
 */
@Component("respakBookingEngine")
@Scope("prototype")
public class RespakBookingEngine extends RestaurantBookingEngine {

    /**
     * Paths are appended as /bookings/..., so this base URL should have no trailing slash.
     */
    @Value("${respak.url}")
    private String respakUrl;

    public RespakBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
        // Null lists become empty ones, so the base engine always receives lists.
        super(outlet, rules == null ? Collections.<VisitRuleEntity>emptyList() : rules,
                visits == null ? Collections.<VisitEntity>emptyList() : visits);
    }

    /**
     * Asks the RESPAK system to cancel the booking whose reference is the visit's RESPAK comment;
     * a visit without one has nothing booked there.
     */
    public void cancelVisit(VisitEntity visit) {
        // The RESPAK reference is kept in the visit's comments under the RESPAK code name.
        String reference = visit.getCommentsMap().get(VisitCode.RESPAK.name());
        if (reference == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    respakUrl + "/bookings/" + URLEncoder.encode(reference, "UTF-8") + "/cancel").openConnection();
            connection.setRequestMethod("POST");
            // Reading the response code is what sends the POST.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only 200 counts as cancelled. Any other code, including other 2xx codes, throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ReserveOutException("RESPAK refused to cancel booking " + reference + ": HTTP " + status);
            }
        } catch (IOException e) {
            // Network failures become ReserveOutException too, so callers handle a single
            // exception type.
            throw new ReserveOutException("RESPAK could not be reached to cancel booking " + reference + ": " + e.getMessage());
        }
    }
}

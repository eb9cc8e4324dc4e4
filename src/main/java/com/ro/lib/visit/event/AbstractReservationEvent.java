/*
 * Bundles one reservation with its venue, guest, area, base URL, token and two delivery flags.
 * Lombok generates the accessors, and equals and hashCode ignore the superclass fields. The flags
 * start false, so nothing is requested until a caller sets sendEmail or sendSms.
 */
package com.ro.lib.visit.event;

import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A communication about one reservation; its class says which one. */
@Data
@EqualsAndHashCode(callSuper = false)
public abstract class AbstractReservationEvent extends CommApplicationEvent {

    private String baseURL;
    private VisitEntity visit;
    private RestaurantEntity place;
    private String token;
    private GuestEntity guest;
    private AreaEntity area;
    private boolean sendEmail;
    private boolean sendSms;
    /**
     * Final, so Lombok makes no setter for it; callers add entries instead of replacing the map.
     */
    private final Map<String, String> extraInfo = new HashMap<>();

    /**
     * A second call with the same key overwrites the earlier value.
     */
    public void addExtraInfo(String key, String value) {
        extraInfo.put(key, value);
    }
}

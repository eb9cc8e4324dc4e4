package com.ro.lib.visit.booking.engine;

import java.util.Map;

/** The area managers of one venue, keyed by area id, as the engine holds them. */
public class VenueStateHolder {

    /**
     * The map is held as given, not copied, so changes to the caller's map show here.
     */
    private final Map<Long, AreaVisitManager> areaManagers;

    public VenueStateHolder(Map<Long, AreaVisitManager> areaManagers) {
        this.areaManagers = areaManagers;
    }
}

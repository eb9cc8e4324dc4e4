package com.ro.lib.visit.booking.engine;

import lombok.Data;

/** One area's answer for one slot, with the message of the rule that refused it. */
@Data
public class AreaAvailabilityResult {

    private final AreaAvailabilityStatus status;
    private final String message;

    /**
     * Only AVAILABLE counts. WAITING_LIST and every other status is a refusal here.
     */
    public boolean isAvailable() {
        return status == AreaAvailabilityStatus.AVAILABLE;
    }
}

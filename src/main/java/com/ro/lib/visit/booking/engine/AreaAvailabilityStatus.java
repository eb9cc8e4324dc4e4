/*
 * AVAILABLE, or the type of the first rule a slot breaks.
 */
package com.ro.lib.visit.booking.engine;

public enum AreaAvailabilityStatus {
    AVAILABLE, CLOSED, CONDITION, MAX_CAPACITY, RESERVATION_BLOCKED, WAITING_LIST
}

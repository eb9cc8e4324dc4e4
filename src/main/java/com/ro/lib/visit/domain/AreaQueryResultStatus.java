/*
 * The statuses callers see per area; FULL and OFF_LINE have no same-named AreaAvailabilityStatus.
 */
package com.ro.lib.visit.domain;

public enum AreaQueryResultStatus {
    AVAILABLE, CLOSED, CONDITION, FULL, WAITING_LIST, RESERVATION_BLOCKED, OFF_LINE
}

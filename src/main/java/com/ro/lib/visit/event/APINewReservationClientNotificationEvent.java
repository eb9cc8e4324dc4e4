/*
 * Carries the inherited reservation fields unchanged; its class alone selects how it is handled.
 */
package com.ro.lib.visit.event;

public class APINewReservationClientNotificationEvent extends AbstractReservationEvent {
}

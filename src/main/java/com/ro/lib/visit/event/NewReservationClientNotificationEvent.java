/*
 * Carries the shared reservation fields; its type alone distinguishes it from siblings.
 */
package com.ro.lib.visit.event;

public class NewReservationClientNotificationEvent extends AbstractReservationEvent {
}

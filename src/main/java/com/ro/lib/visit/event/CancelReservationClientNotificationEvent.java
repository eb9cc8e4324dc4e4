/*
 * Inherits every field from AbstractReservationEvent; only the class name sets it apart.
 */
package com.ro.lib.visit.event;

public class CancelReservationClientNotificationEvent extends AbstractReservationEvent {
}

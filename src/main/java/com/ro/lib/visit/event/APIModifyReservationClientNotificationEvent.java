/*
 * An empty subclass whose type is the only thing separating it from its siblings.
 */
package com.ro.lib.visit.event;

public class APIModifyReservationClientNotificationEvent extends AbstractReservationEvent {
}

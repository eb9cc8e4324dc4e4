/*
 * Keeps all inherited fields as they are; identified purely by its type.
 */
package com.ro.lib.visit.event;

public class UpdateReservationClientNotificationEvent extends AbstractReservationEvent {
}

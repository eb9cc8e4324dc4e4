/*
 * Adds no fields or methods; code that receives it tells it apart by its class alone.
 */
package com.ro.lib.visit.event;

public class APICancelReservationClientNotificationEvent extends AbstractReservationEvent {
}

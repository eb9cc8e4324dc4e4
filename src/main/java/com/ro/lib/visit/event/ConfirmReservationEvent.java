/*
 * An empty subclass; the event's type is its whole added meaning.
 */
package com.ro.lib.visit.event;

public class ConfirmReservationEvent extends AbstractReservationEvent {
}

/*
 * Holds no state of its own; handlers match on this exact type.
 */
package com.ro.lib.visit.event;

public class CancelReservationEvent extends AbstractReservationEvent {
}

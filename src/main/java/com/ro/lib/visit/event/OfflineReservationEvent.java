/*
 * Adds nothing to AbstractReservationEvent; its type is the only distinguishing mark.
 */
package com.ro.lib.visit.event;

public class OfflineReservationEvent extends AbstractReservationEvent {
}

/*
 * An empty subclass; its class is what tells handlers which case applies.
 */
package com.ro.lib.visit.event;

public class UpcomingReservationEvent extends AbstractReservationEvent {
}

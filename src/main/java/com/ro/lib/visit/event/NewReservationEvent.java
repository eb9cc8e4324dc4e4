/*
 * No own members; code dispatches on this class to choose its handling.
 */
package com.ro.lib.visit.event;

public class NewReservationEvent extends AbstractReservationEvent {
}

/*
 * Declares nothing new; receivers recognise it by its class rather than a field.
 */
package com.ro.lib.visit.event;

public class ModifyReservationEvent extends AbstractReservationEvent {
}

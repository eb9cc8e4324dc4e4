/*
 * Unchecked ReserveOutException subtype; it adds nothing beyond its type.
 */
package com.ro.lib.util;

public class ReservationTimeAlreadyElapsedException extends ReserveOutException {

    public ReservationTimeAlreadyElapsedException(String message) {
        super(message);
    }
}

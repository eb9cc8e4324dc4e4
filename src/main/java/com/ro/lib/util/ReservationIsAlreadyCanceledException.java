/*
 * Unchecked ReserveOutException subtype; callers tell it apart only by type.
 */
package com.ro.lib.util;

public class ReservationIsAlreadyCanceledException extends ReserveOutException {

    public ReservationIsAlreadyCanceledException(String message) {
        super(message);
    }
}

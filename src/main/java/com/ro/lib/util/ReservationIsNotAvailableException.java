/*
 * Unchecked ReserveOutException subtype that carries only its message.
 */
package com.ro.lib.util;

public class ReservationIsNotAvailableException extends ReserveOutException {

    public ReservationIsNotAvailableException(String message) {
        super(message);
    }
}

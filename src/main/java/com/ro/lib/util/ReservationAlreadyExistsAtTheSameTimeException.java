/*
 * Unchecked ReserveOutException subtype that carries only a message.
 */
package com.ro.lib.util;

public class ReservationAlreadyExistsAtTheSameTimeException extends ReserveOutException {

    public ReservationAlreadyExistsAtTheSameTimeException(String message) {
        super(message);
    }
}

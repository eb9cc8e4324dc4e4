/*
 * Unchecked base exception for the library's booking errors, holding a message.
 */
package com.ro.lib.util;

public class ReserveOutException extends RuntimeException {

    public ReserveOutException(String message) {
        super(message);
    }
}

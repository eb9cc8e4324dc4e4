/*
 * Unchecked ReserveOutException subtype, distinguished only by its type.
 */
package com.ro.lib.util;

public class UserWithoutPhoneNumberException extends ReserveOutException {

    public UserWithoutPhoneNumberException(String message) {
        super(message);
    }
}

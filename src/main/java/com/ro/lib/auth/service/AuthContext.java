package com.ro.lib.auth.service;

import org.springframework.stereotype.Component;

/** The authentication context of the calling code; the library reads nothing from it yet. */
@Component
public class AuthContext {
}

/*
 * The kinds of venue, stored by constant name in venue tables.
 */
package com.ro.lib.common.domain.venue;

public enum VenueType {
    REST
}

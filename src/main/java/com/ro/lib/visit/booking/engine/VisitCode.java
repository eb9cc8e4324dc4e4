package com.ro.lib.visit.booking.engine;

/** The comment codes that the library itself writes on a visit. */
public enum VisitCode {
    SMOKING, COMMENT, PROMOTION, REF, RESPAK;

    /**
     * This is an exact, case-sensitive match on the constant name. A null value gives false.
     */
    public static boolean visitCodeContains(String value) {
        for (VisitCode code : values()) {
            if (code.name().equals(value)) {
                return true;
            }
        }
        return false;
    }
}

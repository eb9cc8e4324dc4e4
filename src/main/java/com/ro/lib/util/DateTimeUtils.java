package com.ro.lib.util;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** The nearest mark of a grid of {@code minutes} within the hour; a half step rounds up. */
    public static LocalDateTime getRoundedDateTime(LocalDateTime dateTime, int minutes) {
        long step = minutes * 60000L;
        long offset = millisIntoHour(dateTime);
        // The grid restarts each hour. On a 15-minute grid, 18:22 gives 18:15, 18:23 gives 18:30
        // and 18:53 gives 19:00.
        return startOfHour(dateTime).plusMillis((int) (Math.round((double) offset / step) * step));
    }

    /** The first mark of a grid of {@code minutes} at or after the given time: 18:10 gives 18:30. */
    public static LocalDateTime getForwardRoundedDateTime(LocalDateTime dateTime, int minutes) {
        long step = minutes * 60000L;
        long offset = millisIntoHour(dateTime);
        // Ceiling division on a 30-minute step: 18:00:01 gives 18:30, 18:30 stays, and 18:45 gives
        // 19:00. A step of 0 throws ArithmeticException.
        return startOfHour(dateTime).plusMillis((int) (((offset + step - 1) / step) * step));
    }

    public static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        // On equal times this returns b, as min below does.
        return a.isAfter(b) ? a : b;
    }

    public static LocalDateTime min(LocalDateTime a, LocalDateTime b) {
        return a.isBefore(b) ? a : b;
    }

    /** The given day at {@code hour}:00, where a venue's trading day starts. */
    public static LocalDateTime getEffectiveStartOfDay(LocalDateTime day, int hour) {
        return day.withTime(hour, 0, 0, 0);
    }

    public static Duration getDuration(LocalDateTime start, LocalDateTime end) {
        // Both ends are read as UTC, so a daylight saving change never alters the length.
        return new Duration(start.toDateTime(DateTimeZone.UTC), end.toDateTime(DateTimeZone.UTC));
    }

    /** Whether both times fall on the same date; a missing time is on no day. */
    public static boolean isSameDay(LocalDateTime a, LocalDateTime b) {
        return a != null && b != null && a.toLocalDate().equals(b.toLocalDate());
    }

    private static LocalDateTime startOfHour(LocalDateTime dateTime) {
        return dateTime.withTime(dateTime.getHourOfDay(), 0, 0, 0);
    }

    private static long millisIntoHour(LocalDateTime dateTime) {
        // Milliseconds past the start of the hour. The hour itself is ignored.
        return dateTime.getMinuteOfHour() * 60000L + dateTime.getSecondOfMinute() * 1000L + dateTime.getMillisOfSecond();
    }
}

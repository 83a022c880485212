/*
 * Converts between strings, legacy Date and Time values and java.time types using fixed yyyy-MM-dd
 * HH:mm:ss, yyyy-MM-dd and HH:mm patterns. Parsers and formatters return null for null or empty
 * input and route through the toDate and toLocal helpers, all of which use the JVM default time
 * zone, so results shift if that zone changes.
 */
package ai.advance.jumei.util

import java.sql.Time
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DateUtils {

    private static final DateTimeFormatter FULL_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private static final DateTimeFormatter HHmm_FORMATTER = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Throws DateTimeParseException when the text does not match the pattern exactly, so for
     * example a single-digit hour fails.
     */
    static Date parseFullDateTime(String str) {
        if (!str) {
            return null
        }
        LocalDateTime dateTime = LocalDateTime.parse(str, FULL_FORMATTER)
        return DateUtils.toDate(dateTime)
    }

    static Date parseDate(String str) {
        if (!str) {
            return null
        }
        // A fresh SimpleDateFormat per call, since instances are not thread-safe; a mismatch
        // throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd").parse(str)
    }

    static Time parseHHmm(String str) {
        if (!str) {
            return null
        }
        LocalTime time = LocalTime.parse(str, HHmm_FORMATTER)
        // For "09:30" this yields a Time of 09:30:00.
        return Time.valueOf(time)
    }

    /**
     * Requires a non-null date; true only when hour, minute and second are all zero, ignoring
     * fractions of a second.
     */
    static boolean isTime000000(Date time) {
        LocalTime ltime = DateUtils.toLocalTime(time)
        return ltime.hour == 0 && ltime.minute == 0 && ltime.second == 0
    }

    static String formatFullDateTime(Date date) {
        if (!date) {
            return null
        }
        LocalDateTime dateTime = DateUtils.toLocalDateTime(date)
        return dateTime.format(FULL_FORMATTER)
    }

    static String formatDate(Date date) {
        if (!date) {
            return null
        }
        LocalDate localDate = DateUtils.toLocalDate(date)
        return localDate.format(DATE_FORMATTER)
    }

    static String formatDate(LocalDate date) {
        if (!date) {
            return null
        }
        return date.format(DATE_FORMATTER)
    }

    static String formatHHmm(Date date) {
        if (!date) {
            return null
        }

        LocalTime localTime = DateUtils.toLocalTime(date)
        return localTime.format(HHmm_FORMATTER)
    }

    static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant())
    }

    static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())
    }

    static LocalDateTime toLocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
    }

    static LocalDate toLocalDate(Date date) {
        // java.sql.Date does not support toInstant, so it is converted directly.
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate()
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
    }

    static LocalTime toLocalTime(Date date) {
        // java.sql.Time likewise throws on toInstant, hence its own branch.
        if (date instanceof Time) {
            return ((Time) date).toLocalTime()
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
    }

    /**
     * Keeps the current time of day on the date days earlier: at 14:05 with days=3 it returns
     * 14:05 three days ago; negative days move forward.
     */
    static Date getDateBeforeDays(long days) {
        LocalTime localTime = LocalTime.now()
        ZoneId zoneId = ZoneId.systemDefault()
        Instant instant = localTime.atDate(LocalDate.now().minusDays(days)).atZone(zoneId).toInstant()
        return Date.from(instant)
    }

}

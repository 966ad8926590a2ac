package beldetia.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Tells from a license's expiration date whether it has expired or is about to expire. A license
 * is valid through its expiration day. A license without expiration date, or with "Never" or
 * "Unlimited", does not expire; a date that can not be read counts as expired.
 */
class LicenseStateChecker {

    /** Licenses expiring within this many days are about to expire. */
    static final int ABOUT_TO_EXPIRE_DAYS = 30;

    /**
     * Milliseconds in one day, 86,400,000; a long, so that day counts multiplied by it do not
     * overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private LicenseStateChecker() {
    }

    /**
     * Returns the time (in milliseconds) at which the license stops being valid: the start of the
     * day after its expiration date, Long.MAX_VALUE for a license that never expires, and 0 for an
     * unreadable date.
     */
    static long setExpirationTime(License license) {
        String date = license.getExpirationDate();
        if (date == null) {
            return Long.MAX_VALUE;
        }
        date = date.trim();
        if (date.length() == 0 || date.equalsIgnoreCase("Never") || date.equalsIgnoreCase("Unlimited")) {
            return Long.MAX_VALUE;
        }
        // A new format per call, since SimpleDateFormat holds parse state; non-lenient parsing
        // rejects dates such as 2027-02-30, which then count as expired.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            Date day = format.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(day);
            // In the default time zone "2027-12-31" gives midnight at the start of 2028-01-01, so
            // the license holds through its last day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        } catch (ParseException e) {
            return 0;
        }
    }

    static boolean isExpired(License license) {
        return isExpired(license, System.currentTimeMillis());
    }

    static boolean isExpired(License license, long time) {
        // At exactly the expiration time the license is expired; an unreadable date gives 0, so it
        // is expired at any non-negative time.
        return time >= setExpirationTime(license);
    }

    static boolean isAboutToExpire(License license) {
        return isAboutToExpire(license, System.currentTimeMillis());
    }

    /**
     * True when the license is still valid at the given time but expires within
     * ABOUT_TO_EXPIRE_DAYS days of it.
     */
    static boolean isAboutToExpire(License license, long time) {
        long expiration = setExpirationTime(license);
        // 30 days are 2,592,000,000 ms, above the int range; the product is long because DAY is.
        // Exactly 30 days left still counts.
        return time < expiration && expiration - time <= ABOUT_TO_EXPIRE_DAYS * DAY;
    }
}

/*
 * Static helpers shared across the plugin: ids and random name suffixes, exception messages,
 * string shortening, Base64, Bamboo version and agent detection, and date parsing, formatting and
 * comparison. Methods are independent of each other except the distance helpers, which all derive
 * from the millisecond difference, and a single shared Random.
 */
package io.raldavio.ksb.utils;

import com.atlassian.bamboo.agent.bootstrap.AgentContext;
import com.atlassian.bamboo.util.BuildUtils;
import com.atlassian.bamboo.v2.build.agent.remote.RemoteAgent;
import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public final class Utils {

    /**
     * Shared by every call to getRandomInstanceNameSuffix.
     */
    private static Random random = new Random();

    private Utils() {
        // Private to prevent instantiation
    }

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static String getExceptionMessage(Exception ex) {
        // Prefers the direct cause's message, so a wrapper exception reports the underlying error.
        return ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
    }

    public static String ellipsize(String input, int maxLength) {
        String ellip = "...";
        // Null, strings within maxLength and strings shorter than the marker are returned whole.
        if (input == null || input.length() <= maxLength || input.length() < ellip.length()) {
            return input;
        }
        // The marker counts toward maxLength, e.g. "abcdefghij" with maxLength 6 becomes "abc...";
        // maxLength is expected to be at least three.
        return input.substring(0, maxLength - ellip.length()).concat(ellip);
    }

    public static String getRandomInstanceNameSuffix(int length) {
        String alphanumeric = "abcdefghijklmnopqrstuvwxyz0123456789";
        char[] output = new char[length];

        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from the 36 lowercase letters and digits;
            // length 0 gives an empty string.
            output[i] = alphanumeric.charAt(random.nextInt(alphanumeric.length()));
        }

        return new String(output);
    }

    public static Version getBambooVersion() {
        try {
            return Version.parseVersion(BuildUtils.getCurrentVersion());
        } catch (Version.VersionFormatException | IllegalArgumentException ex) {
            // An unparseable Bamboo version yields null rather than an exception.
            return null;
        }
    }

    //Remote agent detection for bamboo agent only
    public static boolean isRemoteAgent() {
        AgentContext agentContext = null;
        try {
            agentContext = RemoteAgent.getContext();
        } catch (IllegalStateException e) {
            //do nothing because that's how we detect it.
        }
        // Only a successful context lookup counts as a remote agent; the IllegalStateException
        // path leaves the context null.
        return (agentContext != null);
    }

    public static boolean isDevMode() {
        String devMode = System.getProperty("atlassian.dev.mode");
        // An absent property parses as false.
        return Boolean.parseBoolean(devMode);
    }

    public static String fromBase64(String input) {
        byte[] output = Base64.decodeBase64(input.getBytes());
        return new String(output, StandardCharsets.UTF_8);
    }

    public static String toBase64(String input) {
        return Base64.encodeBase64String(input.getBytes());
    }

    /**
     * Joins the default locale's medium date and medium time with one space.
     */
    public static String getDefaultDateTimeFormat(Date date) {
        Locale locale = Locale.getDefault();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        String strDate = dateFormat.format(date);
        String strTime = timeFormat.format(date);
        return String.format("%s %s", strDate, strTime);
    }

    public static Date parseIsoDate(String input) {
        if (Strings.isNullOrEmpty(input))
            return null;

        // Parsing into OffsetDateTime requires an offset or zone, so input without one fails and
        // returns null.
        DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_DATE_TIME;
        OffsetDateTime offsetDateTime;

        try {
            offsetDateTime = OffsetDateTime.parse(input, timeFormatter);
        } catch (DateTimeParseException ex) {
            return null;
        }

        return Date.from(Instant.from(offsetDateTime));
    }

    public static long getMinutesDistanceToNow(long now, Date dateToCompare) {
        // Integer division truncates toward zero; a future date gives a negative result.
        return getMillisDistanceToNow(now, dateToCompare) / Constants.MILLIS_IN_MINUTE;
    }

    public static long getSecondsDistanceToNow(long now, Date dateToCompare) {
        // Truncates as well, e.g. 1,500 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(getMillisDistanceToNow(now, dateToCompare));
    }

    public static long getMillisDistanceToNow(long now, Date dateToCompare) {
        return now - dateToCompare.getTime();
    }

    public static Date getMostRecentDate(Date first, Date second) {
        if (first.before(second)) {
            return second;
        }
        if (second.before(first)) {
            return first;
        }
        // Equal dates return first; neither argument may be null.
        return first;
    }
}

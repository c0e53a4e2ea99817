package app.tls;

import com.melvedor.player.model.Channel;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CatchupUrlBuilder {

    /**
     * Matches {body} and ${body}; the body cannot contain '}'.
     */
    public static final Pattern PLACEHOLDER_PATTERN =
        Pattern.compile("(\\$?\\{[^}]+\\})");

    /**
     * Build the archive URL for a catchup program window. Returns {@code null}
     * when the channel has no catchup, when the program window is invalid
     * (end &le; start or start &le; 0), or when the result is not an http(s) URL.
     *
     * @param channel       catchup channel
     * @param startMs       program start (ms epoch)
     * @param endMs         program end (ms epoch)
     */
    public static String buildUrl(Channel channel, long startMs, long endMs) {
        if (channel == null || !channel.hasCatchup()) return null;
        if (startMs <= 0 || endMs <= startMs) return null;

        String template = channel.catchupSource;
        long now = System.currentTimeMillis();
        // Whole seconds, rounded down: 90500 ms gives 90.
        long durSec = Math.max(0, (endMs - startMs) / 1000L);

        Matcher m = PLACEHOLDER_PATTERN.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group(1); // e.g. {start} or {utc:yyyyMMddHHmmss}
            // "${" strips two leading characters and "{" one, so "${start}" and "{start}" both
            // give "start".
            String body = token.startsWith("${") ? token.substring(2, token.length() - 1)
                    : token.substring(1, token.length() - 1);
            // With ${...} the format is used as written; with {...} the single-letter codes go
            // through toJavaPattern first.
            String replacement = resolveToken(body, token.startsWith("${"), startMs, endMs, now, durSec);
            // quoteReplacement keeps any $ or \ in the replacement literal
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);

        String result = sb.toString();
        if (result == null) return null;

        return applyCatchupMode(result, channel);
    }

    private static String resolveToken(String body, boolean bracesStyle, long startMs, long endMs,
                                       long now, long durSec) {
        // With {...}, "(b)Y-m-d|UTC" formats the start as "yyyy-MM-dd" in UTC. An empty format or
        // "timestamp" gives epoch seconds.
        if (body.startsWith("(b)") || body.startsWith("(e)")) {
            // (b) formats the program start, (e) the end; a trailing |UTC formats in UTC.
            long rawMs = body.startsWith("(b)") ? startMs : endMs;
            String format = body.substring(3);
            boolean useUtc = format.endsWith("|UTC");
            // Strips the four characters of "|UTC"; without it the default time zone is used.
            if (useUtc) format = format.substring(0, format.length() - 4);

            if (format.isEmpty() || "timestamp".equals(format)) {
                return String.valueOf(rawMs / 1000L);
            }
            String javaFmt = bracesStyle ? format : toJavaPattern(format);
            return formatDate(rawMs, javaFmt, useUtc);
        }

        int colon = body.indexOf(':');
        // colon > 0, so a leading colon falls through to the named tokens and gives "".
        if (colon > 0) {
            // {field:format} is always formatted in UTC.
            String field = body.substring(0, colon);
            String format = body.substring(colon + 1);
            // Example: "{start:timestamp}" gives the start in epoch seconds; "{utc:Y}" gives the
            // start's year in UTC.
            long rawMs = msOf(field, startMs, endMs, now);
            if (rawMs < 0) {
                // unknown base → empty
                return "";
            }
            if ("timestamp".equals(format)) {
                return String.valueOf(rawMs / 1000L);
            }
            String javaFmt = bracesStyle ? format : toJavaPattern(format);
            return formatDate(rawMs, javaFmt, true);
        }

        // --- named tokens without format; calendar fields use the program start ---
        switch (body) {
            case "duration":
                return String.valueOf(durSec);
            case "utcend":
            case "end":
                return String.valueOf(endMs / 1000L);
            case "H":
            case "HH":
                return formatCalendarField(Calendar.HOUR_OF_DAY, startMs, 2, 0);
            case "M":
            case "mm":
                return formatCalendarField(Calendar.MINUTE, startMs, 2, 0);
            case "S":
            case "ss":
                return formatCalendarField(Calendar.SECOND, startMs, 2, 0);
            case "Y":
            case "yyyy":
                return formatCalendarField(Calendar.YEAR, startMs, 4, 0);
            case "d":
            case "dd":
                return formatCalendarField(Calendar.DAY_OF_MONTH, startMs, 2, 0);
            case "m":
            case "MM":
                // Calendar.MONTH counts from 0, so January gives "01".
                return formatCalendarField(Calendar.MONTH, startMs, 2, 1);
            case "now":
            case "lutc":
            case "timestamp":
                return String.valueOf(now / 1000L);
            case "utc":
            case "start":
                return String.valueOf(startMs / 1000L);
            default:
                // Unknown tokens are replaced with nothing, which removes the placeholder.
                return "";
        }
    }

    private static long msOf(String field, long startMs, long endMs, long now) {
        switch (field) {
            case "utcend":
            case "end":
                return endMs;
            case "now":
            case "lutc":
            case "timestamp":
                return now;
            case "utc":
            case "start":
                return startMs;
            default:
                return -1L;
        }
    }

    /**
     * Formats one calendar field of {@code ms} in the default time zone, adding {@code add}
     * and zero-padding to {@code width} digits.
     */
    public static String formatCalendarField(int field, long ms, int width, int add) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(ms);
        return pad(cal.get(field) + add, width);
    }

    /**
     * Only pads, never cuts: 7 with width 2 gives "07", and 123 with width 2 stays "123".
     */
    private static String pad(int v, int width) {
        String s = String.valueOf(v);
        if (s.length() >= width) return s;
        StringBuilder sb = new StringBuilder(width);
        for (int i = s.length(); i < width; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /**
     * For the append and shift catchup types the archive part is appended to the channel URL
     * (after the catchup-replace rule); the result is returned only if it is an http(s) URL.
     */
    private static String applyCatchupMode(String archiveUrl, Channel channel) {
        String mode = channel.catchupType;
        if (mode == null) mode = "";
        mode = mode.trim();

        String url = archiveUrl;
        // The mode is trimmed and compared ignoring case; any other mode, including empty, returns
        // the archive URL as it is.
        if ("append".equalsIgnoreCase(mode) || "shift".equalsIgnoreCase(mode)) {
            String base = channel.url();
            String replace = channel.catchupReplace;
            if (base != null && replace != null && !replace.isEmpty()) {
                // catchupReplace holds "regex,replacement", split at the first comma, so the
                // replacement may contain commas but the regex cannot.
                String[] parts = replace.split(",", 2);
                if (parts.length == 2 && !parts[0].isEmpty()) {
                    try {
                        // An invalid regex or group reference throws; the catch keeps the base
                        // unchanged.
                        base = base.replaceAll(parts[0], parts[1]);
                    } catch (Exception ignored) {
                        // leave base unchanged on bad rule
                    }
                }
            }
            if (base == null || base.isEmpty()) return null;
            // With a base that already has '?', an archive part "?utc=10" is appended as
            // "&utc=10".
            if (url.startsWith("?") && base.contains("?")) {
                url = "&" + url.substring(1);
            }
            url = base + url;
        }

        // The prefix check is case-sensitive.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return null;
    }

    /**
     * Formats {@code ms} with a pattern in which runs of H, M, d, m, s and y stand for
     * hour, month, day, minute, second and year; other characters are copied as they are.
     * A run of y keeps only the last digits of the year.
     */
    public static String formatDate(long ms, String javaFormat, boolean utc) {
        Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        cal.setTimeInMillis(ms);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < javaFormat.length()) {
            char c = javaFormat.charAt(i);
            int run = 1;
            // Counts repeats of the same letter: "yyyy-MM" is the runs yyyy, -, MM.
            while (i + run < javaFormat.length() && javaFormat.charAt(i + run) == c) {
                run++;
            }
            int value;
            boolean truncate = false;
            switch (c) {
                case 'H': value = cal.get(Calendar.HOUR_OF_DAY); break;
                case 'M': value = cal.get(Calendar.MONTH) + 1; break;
                case 'd': value = cal.get(Calendar.DAY_OF_MONTH); break;
                case 'm': value = cal.get(Calendar.MINUTE); break;
                case 's': value = cal.get(Calendar.SECOND); break;
                case 'y': value = cal.get(Calendar.YEAR); truncate = true; break;
                // Other letters, 'S' and lowercase 'h' included, are copied literally one by one.
                default:
                    sb.append(c);
                    i++;
                    continue;
            }
            String s = String.valueOf(value);
            if (truncate && s.length() > run) {
                // A four-digit year with run 2 keeps its last two digits; other fields are only
                // padded, so minute 5 with "mmm" gives "005".
                s = s.substring(s.length() - run);
            } else {
                s = pad(value, run);
            }
            sb.append(s);
            i += run;
        }
        return sb.toString();
    }

    /**
     * Converts the single-letter codes Y, m, d, H, M and S into the pattern letters
     * understood by {@link #formatDate}.
     */
    public static String toJavaPattern(String format) {
        // m is parked as "__month__" so the later M to mm step cannot turn it into minutes. "Y-m-d
        // H:M:S" gives "yyyy-MM-dd HH:mm:ss". Codes must be single letters: "dd" becomes "dddd", a
        // four-digit day.
        return format.replace("Y", "yyyy").replace("m", "__month__").replace("d", "dd").replace("H", "HH")
                .replace("M", "mm").replace("S", "ss").replace("__month__", "MM");
    }
}

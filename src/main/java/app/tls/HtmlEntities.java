package app.tls;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes numeric and named HTML entities in guide text.
 */
public abstract class HtmlEntities {

    // Matches &name; &#NNNNN; and &#xHHHH; (the trailing ';' is required).
    public static final Pattern ENTITY_PATTERN =
        Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,31});");

    // Named HTML entities likely to appear in guide data. Missing entries are
    // left unchanged.
    public static final HashMap<String, String> NAMED_ENTITIES;
    static {
        HashMap<String, String> h = new HashMap<String, String>();
        // Lookup is case-sensitive, so "prime" and "Prime" are different entries.
        h.put("amp", "&");      h.put("lt", "<");      h.put("gt", ">");
        h.put("quot", "\"");    h.put("apos", "'");
        h.put("nbsp", " ");      h.put("ensp", " ");   h.put("emsp", " ");
        // shy decodes to an empty string and removes itself.
        h.put("thinsp", " ");    h.put("shy", "");

        h.put("ndash", "\u2013");  h.put("mdash", "\u2014");
        h.put("hellip", "\u2026"); h.put("middot", "\u00b7"); h.put("bull", "\u2022");
        h.put("laquo", "\u00ab");  h.put("raquo", "\u00bb");
        h.put("lsaquo", "\u2039"); h.put("rsaquo", "\u203a");
        h.put("ldquo", "\u201c");  h.put("rdquo", "\u201d");
        h.put("lsquo", "\u2018");  h.put("rsquo", "\u2019");
        h.put("prime", "\u2032");  h.put("Prime", "\u2033");

        h.put("times", "\u00d7");  h.put("divide", "\u00f7"); h.put("plusmn", "\u00b1");
        h.put("deg", "\u00b0");    h.put("permil", "\u2030"); h.put("sect", "\u00a7");
        h.put("para", "\u00b6");   h.put("copy", "\u00a9");   h.put("reg", "\u00ae");
        h.put("euro", "\u20ac");   h.put("pound", "\u00a3");  h.put("yen", "\u00a5");
        NAMED_ENTITIES = h;
    }

    /**
     * Decodes numeric and named HTML entities in up to three passes, stopping as soon
     * as a pass changes nothing.
     *
     * Null input / string with no '&' returns the input unchanged (and not a new instance).
     */
    public static String unescape(String input) {
        String out = input;
        if (out == null || out.indexOf('&') < 0) return out;

        // Repeated passes decode double escaping: "&amp;lt;" becomes "&lt;", then "<". Anything
        // escaped more than three times stays partly encoded.
        for (int i = 0; i < 3; i++) {
            String next = unescapeOnce(out);
            // Identity comparison works because unescapeOnce returns the same instance when it
            // replaces nothing.
            if (next == out) return out;
            out = next;
        }
        return out;
    }

    private static String unescapeOnce(String input) {
        Matcher m = ENTITY_PATTERN.matcher(input);
        StringBuilder b = null;
        int last = 0;

        while (m.find()) {
            String name = m.group(1);
            String replacement;

            if (name.charAt(0) == '#') {
                // numeric: #nnn or #xHHHH / #XHHHH
                String num = name.substring(1);
                try {
                    int codePoint;
                    if (num.charAt(0) == 'x' || num.charAt(0) == 'X') {
                        codePoint = Integer.parseInt(num.substring(1), 16);
                    } else {
                        codePoint = Integer.parseInt(num);
                    }
                    // Code points above the Unicode range are left as written.
                    if (!Character.isValidCodePoint(codePoint)) continue;
                    replacement = new String(Character.toChars(codePoint));
                } catch (NumberFormatException ignore) {
                    continue;
                }
            } else {
                replacement = NAMED_ENTITIES.get(name);
                // Unknown names are left as written.
                if (replacement == null) continue;
            }

            // The builder is created on the first replacement, so input without replacements is
            // returned as the same instance.
            if (b == null) {
                b = new StringBuilder(input.length());
            }
            // Skipped matches do not advance last, so their text is copied along with the next
            // segment.
            b.append(input, last, m.start()).append(replacement);
            last = m.end();
        }

        if (b == null) return input;
        b.append(input, last, input.length());
        return b.toString();
    }
}

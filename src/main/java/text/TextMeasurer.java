package text;

/**
 * Held by MarqueeHelper; the helper measures text through the TextView's own paint.
 */
public final class TextMeasurer {
}

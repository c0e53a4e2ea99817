/*
 * Immutable value: the constructor stores start, end and title as given, without checking that
 * start precedes end.
 */
package app.ui;

/**
 * One programme on the info panel's time bar, in epoch milliseconds.
 */
public final class ProgramSegment {
    public final long start;
    public final long end;
    public final String title;

    public ProgramSegment(long start, long end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }
}

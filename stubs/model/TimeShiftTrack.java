// Stand-in for the media engine library: timed metadata, a list of entries at one presentation time.
package model;

public final class TimeShiftTrack {
    public final long timeUs;
    public final ProgramSlot[] entries;

    public TimeShiftTrack(long timeUs, ProgramSlot... entries) {
        this.timeUs = timeUs;
        this.entries = entries;
    }
}

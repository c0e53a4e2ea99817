// Stand-in for the media engine library: completes once a number of steps have run, fails on one too many.
package sync;

public class CountdownTask {
    public final Object lock = new Object();
    public boolean cancelled;
    public long remaining;
    public boolean completed;
    public Exception failure;

    public CountdownTask(long remaining) {
        this.remaining = remaining;
    }

    public void complete() {
        completed = true;
    }

    public void fail(Exception error) {
        failure = error;
    }
}

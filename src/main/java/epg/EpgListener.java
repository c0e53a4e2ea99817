/*
 * A single callback with no arguments, so it carries no detail of what changed.
 */
package epg;

/**
 * Told on the main thread whenever the programme guide data changes (a load ended, the cache was
 * read or cleared, a channel's programmes arrived).
 */
public interface EpgListener {
    void onEpgChanged();
}

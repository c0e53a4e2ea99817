package app.update.download;

/** A panel that BACK hides and that hears update state changes while shown (UpdateManager.listeners). */
public interface ViewBackHandler {
}

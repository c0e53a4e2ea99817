package app.update.download;

/** A panel that handles BACK as one and hears update state changes while shown (UpdateManager.listeners). */
public interface ViewBackHandler {
    /** True when BACK was used (the shown panel hides itself). */
    boolean onBackPressed();
}

/*
 * Runs one of many unrelated deferred actions. The kind picks the branch in run, and each branch
 * casts target to the type it needs, so a kind paired with the wrong target fails with
 * ClassCastException when it runs, not when it is built. Both fields are final and run keeps no
 * state of its own, so one instance can run again and repeat its effect, such as a counter
 * decrement. ComponentDialog builds kind 0 around itself as its back dispatcher's fallback.
 */
package androidx.activity;

import result.ResultCodes;

import state.StateChange;
import state.StateHolder;
import state.StateSnapshot;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.ui.ChannelAdapter;
import app.ui.ChannelGuideView;
import app.ui.ChannelInfoView;
import app.ui.HostWrapper;
import app.ui.MarqueeHelper;
import app.ui.ProgramAdapter;
import app.ui.SettingsPanel;

import playback.PlaybackController;
import playback.PlaybackState;

import load.LoadListener;
import load.LoadTask;

import sync.CountdownTask;

import refs.RefCounter;

import data.ChannelRepository;

import epg.EpgTime;

import server.ConfigWebServer;
import server.RequestException;

import recreate.ActivityRecreator;
import recreate.RecreateCallbacks;

import util.DeferredAction;
import util.HttpRequest;

import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable whose action is selected by {@link #kind} and applied to {@link #target}.
 */
public final class TargetRunnable implements Runnable {
    /**
     * Branch selector for run; values 0 to 19 have their own cases and every other value falls to
     * the default case.
     */
    public final int kind;
    /**
     * The object the chosen branch acts on; its required type depends on kind, for example
     * ComponentDialog for 0 and Socket for 12.
     */
    public final Object target;

    public TargetRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Goes through the static bridge because superOnBackPressed is private to
                // ComponentDialog; the result is the inherited Dialog.onBackPressed.
                ComponentDialog.onBackPressedFallback((ComponentDialog) this.target);
                return;
            // Forwards to the dispatcher, so a kind-1 instance can be handed on as a plain
            // Runnable.
            case 1:
                ((OnBackPressedDispatcher) this.target).onBackPressed();
                return;
            case 2:
                Activity activity = (Activity) this.target;
                // A finishing activity is neither recreated nor relaunched.
                if (activity.isFinishing()) {
                    return;
                }
                // From API 28 the platform recreate is used directly and none of the reflective
                // relaunch below runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    return;
                }
                // On API 26 and 27 the reflective path needs relaunchMethod; without it the
                // platform recreate is used instead.
                boolean isOreo = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
                Method relaunchMethod = ActivityRecreator.relaunchMethod;
                if (isOreo && relaunchMethod == null) {
                    activity.recreate();
                    return;
                }
                // With neither stop method found, the reflective route is not attempted.
                if (ActivityRecreator.stopMethod == null && ActivityRecreator.legacyStopMethod == null) {
                    activity.recreate();
                    return;
                }
                Object token = null;
                Object activityThread = null;
                Application application = null;
                RecreateCallbacks callbacks = null;
                // Reads the token and thread by reflection; callbacks are registered with the
                // application only once both are non-null, so a null token or thread leaves
                // nothing registered.
                try {
                    token = ActivityRecreator.tokenField.get(activity);
                    if (token != null) {
                        activityThread = ActivityRecreator.threadField.get(activity);
                        if (activityThread != null) {
                            application = activity.getApplication();
                            callbacks = new RecreateCallbacks(activity);
                            application.registerActivityLifecycleCallbacks(callbacks);
                        }
                    }
                } catch (Throwable unused) {
                    // Any reflection failure falls back to the platform recreate.
                    activity.recreate();
                    return;
                }
                // Covers a null token, which leaves activityThread unset, as well as a null
                // thread.
                if (activityThread == null) {
                    activity.recreate();
                    return;
                }
                Handler handler = ActivityRecreator.mainHandler;
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    handler.post(new DeferredAction(callbacks, token, 1));
                    try {
                        // Only API 26 and 27 reach the reflective relaunch; any other level
                        // recreates here, and the finally block still queues the kind-2
                        // DeferredAction.
                        if (sdkInt != Build.VERSION_CODES.O && sdkInt != Build.VERSION_CODES.O_MR1) {
                            activity.recreate();
                            return;
                        }
                        // The token is the only non-default argument passed to the reflective
                        // relaunch.
                        Object[] args = {token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE};
                        relaunchMethod.invoke(activityThread, args);
                        return;
                    } finally {
                        // In finally, so the second DeferredAction is queued whether the relaunch
                        // returns, recreate runs, or either one throws.
                        handler.post(new DeferredAction(application, callbacks, 2));
                    }
                } catch (Throwable unused) {
                    // A throwing relaunch ends here after the finally post, so the activity is
                    // still recreated.
                    activity.recreate();
                    return;
                }
            case 3:
                ResultCodes.check(this.target);
                throw new NullPointerException();
            case 4:
                StateHolder stateHolder = (StateHolder) this.target;
                // Re-applies the holder's current snapshot, wrapped in a kind-1 StateChange of
                // that same snapshot, then notifies the observer once apply returns.
                StateSnapshot snapshot = stateHolder.current();
                stateHolder.apply(snapshot, 1028, new StateChange(snapshot, 1));
                stateHolder.observer.notifyChanged();
                return;
            case 5:
                PlaybackController controller = (PlaybackController) this.target;
                // The threshold is inclusive: an idle time of exactly 300000 marks the held state
                // expired and restarts the count at 0; anything less leaves both untouched.
                if (controller.idleTime >= 300000L) {
                    ((PlaybackState) controller.holder.value).expired = true;
                    controller.idleTime = 0L;
                }
                return;
            case 6:
                LoadTask loadTask = (LoadTask) this.target;
                LoadListener listener = loadTask.listener;
                if (listener != null) {
                    listener.deliver(null);
                }
                throw new NullPointerException();
            case 7:
                ((com.bumptech.glide.AnimationEndAdapter) this.target).onAnimationEnd(null);
                return;
            case 8:
                CountdownTask countdown = (CountdownTask) this.target;
                Object lock = countdown.lock;
                // The cancelled check and the decrement happen under the task's lock, so
                // concurrent kind-8 runs on one task each take exactly one step.
                synchronized (lock) {
                    if (!countdown.cancelled) {
                        long remaining = countdown.remaining - 1L;
                        countdown.remaining = remaining;
                        // Exactly zero completes and going below zero fails; from remaining 1, one
                        // run completes and a further run reaches -1 and fails with
                        // IllegalStateException. A cancelled task is not decremented.
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                countdown.fail(new IllegalStateException());
                            } else {
                                countdown.complete();
                            }
                        }
                    }
                }
                return;
            case 9:
                RefCounter counter = (RefCounter) this.target;
                // From count 2 one run leaves 1 and does nothing; the next reaches 0 and calls the
                // releaser once; a third reaches -1 and throws with that count.
                int count = counter.count - 1;
                counter.count = count;
                if (count <= 0) {
                    if (count < 0) {
                        throw new IllegalStateException(String.valueOf(counter.count));
                    }
                    counter.releaser.release();
                    return;
                }
                return;
            case 10:
                ChannelRepository repository = (ChannelRepository) this.target;
                // loading is cleared on every path: after success, after a logged failure, and
                // before rethrowing if the logging itself throws.
                AtomicBoolean loading = repository.loading;
                try {
                    repository.loadChannels();
                } catch (Throwable th) {
                    try {
                        Log.e("ChannelRepository", "Unexpected error loading channels", th);
                    } catch (Throwable logError) {
                        loading.set(false);
                        throw logError;
                    }
                }
                loading.set(false);
                return;
            case 11:
                EpgTime epgTime = (EpgTime) this.target;
                // Zeroes lastUpdated first, then removes the cache file and logs the outcome, then
                // removes the meta file without logging; a missing file is skipped.
                epgTime.lastUpdated = 0L;
                if (epgTime.cacheFile.exists()) {
                    if (epgTime.cacheFile.delete()) {
                        Log.d("EpgCache", "✓ EPG cache cleared");
                    } else {
                        Log.w("EpgCache", "Failed to delete EPG cache file");
                    }
                }
                if (epgTime.metaFile.exists()) {
                    epgTime.metaFile.delete();
                }
                return;
            case 12:
                Socket socket = (Socket) this.target;
                // Each path sends at most one response, and the finally block closes the socket on
                // every path, including timeouts and handler errors.
                try {
                    HttpRequest request;
                    try {
                        request = HttpRequest.read(socket);
                    } catch (RequestException e) {
                        // A request that fails to parse is answered with its exception's status
                        // code and matching status text, and nothing is routed.
                        int statusCode = e.statusCode;
                        Log.w("ConfigWebServer", "Rejected request: " + e.getMessage());
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.statusText(statusCode), statusCode, "text/plain");
                        return;
                    }
                    String method = request.method;
                    String path = request.path;
                    byte[] body = request.body;
                    String bodyText = request.bodyText();
                    // POST checks run before routing: a cross-site origin gets 403, and a body
                    // that is not form-urlencoded gets 415 unless it is multipart to the upload
                    // path. GET requests skip both checks.
                    if ("POST".equals(method)) {
                        if (ConfigWebServer.isCrossSite(request.origin, request.host)) {
                            Log.w("ConfigWebServer", "Rejected cross-site POST from origin: " + request.origin);
                            ConfigWebServer.sendResponse(socket, "403 Forbidden", 403, "text/plain");
                            return;
                        }
                        // Lower-cased with Locale.US, so neither header casing nor the device
                        // locale affects the prefix match.
                        String contentType = request.contentType.toLowerCase(Locale.US);
                        if (!contentType.startsWith("application/x-www-form-urlencoded")) {
                            // Example: multipart/form-data to /config/m3u-file-upload passes, the
                            // same body to /config/channels gets 415, and application/json to any
                            // POST path gets 415.
                            if (!"/config/m3u-file-upload".equals(path) || !contentType.startsWith("multipart/form-data")) {
                                ConfigWebServer.sendResponse(socket, "415 Unsupported Media Type", 415, "text/plain");
                                return;
                            }
                        }
                    }
                    // Routing matches method and path exactly, in order; a GET to a POST-only
                    // path, or any pair not listed, falls through to 404.
                    if ("GET".equals(method) && "/".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.renderIndexPage(), 200, "text/html; charset=utf-8");
                        return;
                    }
                    if ("GET".equals(method) && "/config/get".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.getConfigJson(), 200, "application/json");
                        return;
                    }
                    // Setter routes pass the whole body text to their handler and always send its
                    // result as JSON with status 200, whatever that result says.
                    if ("POST".equals(method) && "/config/m3u-url".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setM3uUrl(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/epg-url".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setEpgUrl(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/epg-preference".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setEpgPreference(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/m3u-file-clear".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.clearM3uFile(), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/playback".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setPlayback(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/display".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setDisplay(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/channels".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setChannels(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/update-settings".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.setUpdateSettings(bodyText), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/update-check".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.checkForUpdate(), 200, "application/json");
                        return;
                    }
                    if ("POST".equals(method) && "/config/update-install".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.installUpdate(), 200, "application/json");
                        return;
                    } else if ("POST".equals(method) && "/config/m3u-file-upload".equals(path)) {
                        ConfigWebServer.sendResponse(socket, ConfigWebServer.uploadM3uFile(request.contentType, body), 200, "application/json");
                        return;
                    } else {
                        ConfigWebServer.sendResponse(socket, "404 Not Found", 404, "text/plain");
                        return;
                    }
                } catch (SocketTimeoutException timeout) {
                    // A client that stops sending is logged at debug level and gets no response.
                    Log.d("ConfigWebServer", "Client timed out: " + String.valueOf(socket.getInetAddress()));
                } catch (Exception e2) {
                    // Any other exception, including one thrown while sending, is logged without a
                    // reply.
                    Log.e("ConfigWebServer", "Error handling client", e2);
                } finally {
                    ConfigWebServer.closeQuietly(socket);
                }
                return;
            case 13:
                ((ChannelAdapter) this.target).refresh();
                return;
            case 14:
                // GONE also removes the guide from layout, not just from sight.
                View guideView = (ChannelGuideView) this.target;
                guideView.setVisibility(View.GONE);
                return;
            case 15:
                ((ProgramAdapter) this.target).refresh();
                return;
            case 16:
                MarqueeHelper marqueeHelper = (MarqueeHelper) this.target;
                View view = marqueeHelper.currentView;
                // With no view to scroll the loop stops, because nothing is rescheduled.
                if (view == null) {
                    return;
                }
                // Codes 1, 2 and 3 give phases 0, 1 and 2, and code 0 throws. The cycle runs from
                // state 1, scrolling, to 2, paused at the end, to 3, waiting at the start, and
                // back to 1.
                int phase = androidx.fragment.app.EnumCodes.ordinal(marqueeHelper.state);
                if (phase != 1) {
                    // Phase 2 means the wait at the start is over, so scrolling resumes with a 33
                    // delay.
                    if (phase == 2) {
                        marqueeHelper.state = 1;
                        marqueeHelper.scheduleScroll(33L);
                    } else {
                        // Scrolls 2 pixels per step and clamps at overflowPx; with overflow 100,
                        // offset 96 moves to 98, and offset 98 is clamped to 100 and pauses for
                        // 1600.
                        int nextOffset = marqueeHelper.scrollOffset + 2;
                        int overflow = marqueeHelper.overflowPx;
                        if (nextOffset >= overflow) {
                            marqueeHelper.state = 2;
                            marqueeHelper.scrollOffset = overflow;
                            view.scrollTo(overflow, 0);
                            marqueeHelper.scheduleScroll(1600L);
                        } else {
                            marqueeHelper.scrollOffset = nextOffset;
                            view.scrollTo(nextOffset, 0);
                            marqueeHelper.scheduleScroll(33L);
                        }
                    }
                } else {
                    // Phase 1 means the end pause is over: the text snaps back to the start and
                    // waits longer the more of it overflows.
                    marqueeHelper.state = 3;
                    marqueeHelper.scrollOffset = 0;
                    view.scrollTo(0, 0);
                    int overflow = marqueeHelper.overflowPx;
                    // Wait is 2200 plus 2200 times overflow over (inner width plus overflow);
                    // overflow 100 with a 300 inner width gives 2200 + 550 = 2750, and no overflow
                    // gives 2200.
                    marqueeHelper.scheduleScroll(((long) ((overflow > 0 ? (float) overflow / (((view.getWidth() - view.getPaddingLeft()) - view.getPaddingRight()) + overflow) : 0.0f) * 2200.0f)) + 2200);
                }
                return;
            case 17:
                ((View) this.target).requestFocus();
                return;
            case 18:
                SettingsPanel settingsPanel = (SettingsPanel) this.target;
                // When the panel has no focusable view, focus stays where it is.
                View focusTarget = SettingsPanel.findFocusable(settingsPanel);
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                    return;
                }
                return;
            case 19:
                ChannelInfoView infoView = (ChannelInfoView) this.target;
                infoView.fadeOut();
                return;
            // Every kind not listed, 20 or above or negative, expects a HostWrapper and hides its
            // delegate view.
            default:
                ((HostWrapper) this.target).delegate.setVisibility(View.GONE);
                return;
        }
    }
}

/*
 * Drives MainActivity on the base class's fixture of four channels and a two-day guide. It covers
 * number entry, channel stepping, the guide, catch-up with a local HTTP archive, reconnect delays,
 * the exit dialog, favourites, touch gestures, playlist reloads, day tabs and hold-to-seek. Each
 * test first calls start with a channel index to resume, or -1 for none. It then feeds input
 * through the base helpers and reads the activity's fields directly. Time moves only through
 * idleFor, so timeouts and delays are checked to within 50 to 100 ms.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.ui.MainActivity;

import app.ui.ChannelGuideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenTestBase {

    @Test
    public void typedNumberSwitchesAfterTheTimeoutAndUnknownNumbersDoNothing() throws Exception {
        // start(-1) stores no last channel, so playback begins at index 0.
        start(-1);
        assertEquals(0, activity.currentIndex);
        // Typing 2 shows the overlay with the name of channel 2. The switch waits for
        // NUMBER_TIMEOUT_MS with no further digit: at 100 ms before the timeout the index is still
        // 0, and 100 ms after it, index 1 plays and the overlay is gone.
        press(KeyEvent.KEYCODE_2);
        assertEquals(View.VISIBLE, activity.numberOverlay.getVisibility());
        assertEquals("Two", activity.numberOverlay.subtitleView.getText().toString());
        idleFor(MainActivity.NUMBER_TIMEOUT_MS - 100);
        assertEquals(0, activity.currentIndex);
        idleFor(200);
        assertEquals(1, activity.currentIndex);
        assertEquals(urls[1], activity.player.getUrl());
        assertEquals(View.GONE, activity.numberOverlay.getVisibility());
        assertEquals("Two", activity.channelInfo.channelNameView.getText().toString());

        // With four channels, 9 has no match: the overlay says so, and on timeout the current
        // channel (index 1) is kept.
        press(KeyEvent.KEYCODE_9);
        assertEquals("No such channel", activity.numberOverlay.subtitleView.getText().toString());
        idleFor(MainActivity.NUMBER_TIMEOUT_MS + 100);
        assertEquals(1, activity.currentIndex);
        assertEquals(View.GONE, activity.numberOverlay.getVisibility());
    }

    @Test
    public void channelUpAndDownMoveAndWrap() throws Exception {
        start(-1);
        // Up goes from 0 to 1. Channel down goes back to 0, and down from 0 wraps to the last
        // index, 3. The number view shows index + 1, that is "4".
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, activity.currentIndex);
        assertEquals(urls[1], activity.player.getUrl());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, activity.currentIndex);
        assertEquals(urls[3], activity.player.getUrl());
        assertEquals("4", activity.channelInfo.channelNumberView.getText().toString());
    }

    @Test
    public void guidePickPlaysTheChannelAndClosesTheGuide() throws Exception {
        start(-1);
        // Left opens the guide on the All group. Two downs move the guide's selection to index 2
        // without changing the playing channel (still 0). Centre plays the selection, closes the
        // guide and leaves selectedIndex at 2.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelGuideView guide = activity.browseController;
        assertTrue(activity.channelListOpen);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(guide.channelTitle.getText().toString().contains("All"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, activity.currentIndex);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, activity.currentIndex);
        assertEquals(urls[2], activity.player.getUrl());
        assertFalse(activity.channelListOpen);
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(2, guide.channelAdapter.selectedIndex);

        // A title in the closed guide is never laid out: its marquee gives up after three retries.
        android.widget.TextView hidden = new android.widget.TextView(activity);
        // The guide is GONE at this point, so the added view is never laid out.
        guide.addView(hidden);
        guide.marqueeHelper.startMarquee(hidden, true);
        // Queued tasks run one at a time, ten at most, so the marquee's retries can run; the loop
        // stops as soon as an ellipsize is set, and END is the value expected once it gives up.
        for (int i = 0; i < 10 && hidden.getEllipsize() == null; i++) shadowOf(activity.getMainLooper()).runOneTask();
        assertEquals(android.text.TextUtils.TruncateAt.END, hidden.getEllipsize());
    }

    @Test
    public void pastProgrammePlaysTheCatchupUrlAndBackToLiveReturns() throws Exception {
        // Binds a free loopback port; every request gets status 200 and a length of -1, meaning no
        // response body. archiveBase is set before start(), because start() writes it into channel
        // 3's catch-up source. The server is stopped in the finally block even when the check
        // fails.
        com.sun.net.httpserver.HttpServer archive = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        archive.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        archive.start();
        archiveBase = "http://127.0.0.1:" + archive.getAddress().getPort();
        try {
            catchupAndBackToLive();
        } finally {
            archive.stop(0);
        }
    }

    private void catchupAndBackToLive() throws Exception {
        // A TV remote, not touch: the focus decides where OK goes.
        new android.app.Instrumentation().setInTouchMode(false);
        // Index 2 is the only channel with catch-up. Left, right and up select a programme before
        // the current one, and the next assert checks that it has already ended.
        start(2);
        assertEquals(2, activity.currentIndex);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_UP);
        EpgManager.Program past = activity.browseController.getSelectedProgram();
        assertTrue(past.endTime <= System.currentTimeMillis());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The {utc} and {utcend} placeholders become the start and end in whole seconds, for
        // example 3600000 ms gives 3600.
        assertEquals(archiveBase + "/archive?start=" + past.startTime / 1000 + "&end=" + past.endTime / 1000,
                activity.player.getUrl());
        // Once the archive plays, the activity must be in time shift, show the back-to-live button
        // and label the programme with "Now: " and its title.
        waitUntil(() -> activity.player.isPlaying());
        assertTrue(activity.playbackState.timeShift);
        assertEquals(View.VISIBLE, activity.channelInfo.backToLiveButton.getVisibility());
        assertEquals("Now: " + past.title, activity.channelInfo.nowPlayingView.getText().toString());

        // The info was already on screen when the button appeared: it must still take the focus.
        assertTrue(activity.channelInfo.backToLiveButton.isFocused());
        // OK on the focused button returns to the live URL of index 2 and shows the live
        // indicator.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.playbackState.timeShift);
        assertEquals(urls[2], activity.player.getUrl());
        assertEquals(View.VISIBLE, activity.channelInfo.liveIndicatorView.getVisibility());
    }

    @Test
    public void deadChannelIsRetriedWithGrowingDelays() throws Exception {
        // Index 3 points at a file that was never written, so the first open fails and one attempt
        // is counted. The delays are 1000, 2000 and 4000 ms, each double the last. At 50 ms before
        // a delay ends the count is unchanged; 50 ms after it, the next attempt is awaited.
        start(3);
        assertEquals(3, activity.currentIndex);
        assertEquals(1, activity.reconnectAttempts);
        long[] expected = {1000, 2000, 4000};
        for (int i = 0; i < expected.length; i++) {
            idleFor(expected[i] - 50);
            assertEquals(i + 1, activity.reconnectAttempts);
            idleFor(100);
            // Copied to a final local so the lambda can capture it; attempt i + 2 follows delay i.
            final int attempts = i + 2;
            waitUntil(() -> activity.reconnectAttempts == attempts);
        }
        // Up wraps from index 3 to 0, which plays, and the attempt counter resets to 0.
        press(KeyEvent.KEYCODE_DPAD_UP);
        waitUntil(() -> activity.player.isPlaying());
        assertEquals(0, activity.reconnectAttempts);
    }

    @Test
    public void backOnTheBareScreenAsksAndOkFinishes() throws Exception {
        start(-1);
        // The first back hides the channel info, which after 1000 ms is GONE. A back on the bare
        // screen then opens a confirmation dialog.
        press(KeyEvent.KEYCODE_BACK);
        idleFor(1000);
        assertEquals(View.GONE, activity.channelInfo.getVisibility());
        press(KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's buttons sit in the third child of its first content child. Button 0 closes
        // the dialog and keeps the activity; button 1 finishes it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) ((ViewGroup) buttons).getChildAt(2);
        ((Button) row.getChildAt(0)).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        dialog = ShadowDialog.getLatestDialog();
        row = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        ((Button) row.getChildAt(1)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressTogglesThePlayingChannelInFavourites() throws Exception {
        start(1);
        // 600 ms gives six key repeats, enough for a long press on the channel playing at index 1
        // ("Two"). It adds the name to the favourites and leaves group 1 with one channel index. A
        // second long press removes it.
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 600);
        release(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.navigator.favoriteNames.contains("Two"));
        assertEquals(1, activity.navigator.getGroup(1).channelIndices.size());
        assertEquals(View.VISIBLE, activity.channelInfo.getVisibility());
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 600);
        release(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.navigator.favoriteNames.contains("Two"));
    }

    @Test
    public void upwardSwipePlaysTheNextChannelAndDoubleTapOpensTheGuide() throws Exception {
        start(-1);
        // The idle lets layout run, so root and channelInfo have real sizes to aim the touches at.
        idleFor(1000);
        float x = activity.root.getWidth() / 2f;
        float top = activity.channelInfo.getTop();
        // An upward drag over 100 ms, from 90% to 10% of the area above the channel info, plays
        // the next channel.
        touch(x, top * 0.9f, x, top * 0.1f, 100);
        assertEquals(1, activity.currentIndex);
        assertEquals(urls[1], activity.player.getUrl());
        // Every lift counts as a tap: the double tap comes well after the swipe.
        idleFor(1000);
        assertFalse(activity.channelListOpen);
        // Two 50 ms taps 100 ms apart, in the middle of the same area, count as a double tap and
        // open the guide.
        touch(x, top / 2, x, top / 2, 50);
        idleFor(100);
        touch(x, top / 2, x, top / 2, 50);
        assertTrue(activity.channelListOpen);
        assertEquals(View.VISIBLE, activity.browseController.getVisibility());
    }

    /** A finger from (x1, y1) to (x2, y2) over ms, in 10 ms steps, as the window delivers it. */
    private void touch(float x1, float y1, float x2, float y2, long ms) {
        // Every event of one gesture shares this down time; each event time is down + t.
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Steps run at t = 10, 20, … ms and positions are interpolated linearly. For example, with
        // ms = 100 and y going from 90 to 10, t = 50 gives y = 50. The step at t == ms is sent as
        // ACTION_UP.
        for (long t = 10; t <= ms; t += 10) {
            idleFor(10);
            int action = t == ms ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + t, action,
                    x1 + (x2 - x1) * t / ms, y1 + (y2 - y1) * t / ms, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void changedPlaylistSettingReloadsTheChannels() throws Exception {
        start(-1);
        // A one-channel playlist named "Solo" that reuses the URL at index 1. Writing its path
        // through AppPrefs.put must make the running activity reload it, with no restart.
        java.io.File other = tmp.newFile("other.m3u");
        java.nio.file.Files.write(other.toPath(), ("#EXTM3U\n#EXTINF:-1,Solo\n" + urls[1] + "\n").getBytes());
        data.AppPrefs.put("app_m3u_file_path", other.getAbsolutePath());
        waitUntil(() -> activity.playlist.channels.size() == 1);
        assertEquals("Solo", activity.channelInfo.channelNameView.getText().toString());
        assertEquals(urls[1], activity.player.getUrl());
    }

    @Test
    public void pickedPlaylistDocumentIsCopiedAndLoaded() throws Exception {
        start(-1);
        java.io.File picked = tmp.newFile("picked.m3u");
        java.nio.file.Files.write(picked.toPath(), ("#EXTM3U\n#EXTINF:-1,Picked\n" + urls[2] + "\n").getBytes());
        // The pick button must start an ACTION_OPEN_DOCUMENT request for a result. The test
        // registers a stream for a content URI and answers with RESULT_OK and that URI. The app
        // must copy the document to playlists/local.m3u and load "Picked".
        activity.settingsPanel.findViewById(com.melvedor.player.R.id.pick_m3u_file_btn).performClick();
        android.content.Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.m3u");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(picked));
        shadowOf(activity).receiveResult(open, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        waitUntil(() -> activity.playlist.channels.size() == 1);
        assertTrue(data.AppPrefs.getM3uFilePath().endsWith("playlists/local.m3u"));
        assertEquals("Picked", activity.playlist.channels.get(0).name);
    }

    @Test
    public void dayTabsOfferOnlyDaysWithProgrammes() throws Exception {
        // Channel 1 opens on today, with 24 of its 48 hourly programmes. Only the previous day has
        // programmes, so only the previous button is clickable. Yesterday starts with "Show 0",
        // the fixture's first hour.
        start(-1);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelGuideView guide = activity.browseController;
        assertTrue(guide.dayLabel.getText().toString().startsWith("Today"));
        assertTrue(guide.prevDayButton.isClickable());
        assertFalse(guide.nextDayButton.isClickable());
        assertEquals(24, guide.programAdapter.programs.size());
        guide.prevDayButton.performClick();
        assertTrue(guide.dayLabel.getText().toString().startsWith("Yesterday"));
        assertFalse(guide.prevDayButton.isClickable());
        assertTrue(guide.nextDayButton.isClickable());
        assertEquals("Show 0", ((EpgManager.Program) guide.programAdapter.programs.get(0)).title);
    }

    @Test
    public void holdToSeekRaisesTheSpeedEveryOneAndAHalfSecondsUpToThree() throws Exception {
        start(-1);
        // 400 ms of holding starts seeking at 2x. Another 1500 ms gives 3x, and 3000 ms more gives
        // 4x, by then over a minute back (seekOffset below -60000 ms). Each hold call starts with
        // a fresh repeat-0 key down.
        hold(KeyEvent.KEYCODE_MEDIA_REWIND, 400);
        assertTrue(activity.seeking);
        assertTrue(activity.channelInfo.speedView.getText().toString().startsWith("2x"));
        hold(KeyEvent.KEYCODE_MEDIA_REWIND, 1500);
        assertTrue(activity.channelInfo.speedView.getText().toString().startsWith("3x"));
        hold(KeyEvent.KEYCODE_MEDIA_REWIND, 3000);
        assertTrue(activity.channelInfo.speedView.getText().toString().startsWith("4x"));
        assertTrue(activity.seekOffset < -60000);
        release(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertFalse(activity.seeking);
        // Channel 1 has no catch-up: it stays live.
        assertFalse(activity.playbackState.timeShift);
        assertEquals(View.GONE, activity.channelInfo.speedView.getVisibility());
    }
}

/*
 * Exercises small AndroidX, appcompat, core and emoji2 pieces under Robolectric, each driven
 * through one public call and judged by its visible effect on views, dialogs, files or intents.
 * Callbacks append to the shared seen list, and assertions compare the whole list, so both what
 * was heard and its order matter. Tests that post work pause or idle the main looper themselves,
 * so queued messages run only at the point the test chooses. File-based tests first write their
 * input into the activity's cache directory with write, then hand the file or a mapping of it to
 * the code under test.
 */
package androidx_fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.TargetRunnable;
import androidx.activity.EnabledChangedConsumer;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.dispatch.ActionModeHideTask;
import app.dispatch.ActionModeHost;
import app.dispatch.AlertParams;
import app.dispatch.DialogController;
import app.dispatch.DialogHost;
import app.dispatch.DispatchExecutor;
import app.dispatch.ItemClickListener;
import app.dispatch.MessageHandler;
import app.io.LineReader;
import app.ui.ChannelInfoView;
import app.update.download.ApkInstaller;
import com.melvedor.player.R;
import com.melvedor.player.ui.ToggleSwitchView;
import widget.PopupDialog;

/** The bundled AndroidX / appcompat / core / emoji2 fragments, each through its public call. */
@RunWith(RobolectricTestRunner.class)
public class AndroidxFragmentsTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own created,
     * started and resumed activity and an empty seen list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> seen = new ArrayList<>();

    /**
     * Creates or overwrites a file of that name in the activity's cache directory and returns it;
     * the stream is closed before returning, so later readers see every byte.
     */
    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void lineReaderSplitsLinesAcrossReadsAndRefusesAfterEnd() throws IOException {
        // The lines before the long one take 4 + 3 = 7 bytes, so 7 + 8184 = 8191 bytes precede its
        // '\r', which therefore sits at offset 8191.
        char[] longLine = new char[8184];
        Arrays.fill(longLine, 'x');
        // The long line's '\r' is the last byte of the first 8192-byte read and its '\n' opens the next one.
        String text = "ab\r\ncd\n" + new String(longLine) + "\r\nlast";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The reader takes its bytes from a file stream rather than an in-memory array, so the
        // line split really happens between two reads.
        LineReader reader = new LineReader(new FileInputStream(write("journal", bytes)), StandardCharsets.US_ASCII);
        assertEquals("ab", reader.readLine());
        assertEquals("cd", reader.readLine());
        assertEquals(new String(longLine), reader.readLine());
        // The text ends with "last" and no line terminator, so the fourth read throws EOFException
        // instead of returning a partial line.
        try {
            reader.readLine();
            fail("an unterminated last line is not returned");
        } catch (EOFException expected) {
        }
        reader.close();
        // After close, readLine fails with an IOException carrying this exact message rather than
        // returning null.
        try {
            reader.readLine();
            fail();
        } catch (IOException e) {
            assertEquals("LineReader is closed", e.getMessage());
        }
        // The same bytes with UTF-8 as the charset are refused in the constructor with
        // IllegalArgumentException, before any read.
        try {
            new LineReader(new FileInputStream(write("j2", bytes)), StandardCharsets.UTF_8);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dispatchExecutorRunsInlineOrOnTheMainLooper() {
        // Built with 0, execute runs the task on the calling thread, so seen is filled before
        // execute returns.
        new DispatchExecutor(0).execute(() -> seen.add("inline"));
        assertEquals(Arrays.asList("inline"), seen);
        // Pausing the main looper keeps posted work queued, which is what lets the size check
        // below prove that the task was not run inline.
        shadowOf(Looper.getMainLooper()).pause();
        // Built with 3, execute posts the task to the main looper instead; it runs only at the
        // idle call.
        new DispatchExecutor(3).execute(() -> seen.add("posted"));
        assertEquals(1, seen.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inline", "posted"), seen);
    }

    @Test
    public void dialogButtonMessagesReachTheListenerAndDismiss() {
        DialogHost dialog = new DialogHost(activity, 0);
        dialog.show();
        MessageHandler handler = new MessageHandler(dialog);
        DialogInterface.OnClickListener listener = (d, which) -> seen.add(Arrays.asList(d, which));
        // A message whose what is a button id and whose obj is a listener calls that listener with
        // the dialog and the id, here BUTTON_NEGATIVE, which is -2.
        handler.obtainMessage(DialogInterface.BUTTON_NEGATIVE, listener).sendToTarget();
        // A message with what 1 and the dialog as obj dismisses it; both messages sit in the queue
        // and run in send order at the idle below.
        handler.obtainMessage(1, dialog).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(dialog, -2)), seen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogControllerRequestsNoTitleAndResolvesPanels() {
        DialogHost dialog = new DialogHost(activity, 0);
        // Building the controller is enough to request FEATURE_NO_TITLE on the dialog's window and
        // set hasTitleBar.
        DialogController controller = new DialogController(activity, dialog, dialog.getWindow());
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(controller.hasTitleBar);

        FrameLayout parent = new FrameLayout(activity);
        FrameLayout custom = new FrameLayout(activity);
        FrameLayout fallback = new FrameLayout(activity);
        parent.addView(fallback);
        // With a custom panel present, resolvePanel returns it and detaches the fallback from its
        // parent, as the null parent on the next line shows.
        assertSame(custom, DialogController.resolvePanel(custom, fallback));
        assertNull(fallback.getParent());
        // With no custom panel, the fallback itself is returned.
        assertSame(fallback, DialogController.resolvePanel(null, fallback));

        // A view that can scroll only down: canScrollVertically(-1) is false and
        // canScrollVertically(1) is true.
        View scrollsDownOnly = new View(activity) {
            @Override
            public boolean canScrollVertically(int direction) {
                return direction > 0;
            }
        };
        View up = new View(activity);
        View down = new View(activity);
        // The up indicator is hidden because the content cannot scroll further up; the down
        // indicator is shown because it can.
        DialogController.setScrollIndicators(scrollsDownOnly, up, down);
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
    }

    @Test
    public void listClickTellsTheDialogAndClosesUnlessSingleChoice() {
        DialogHost dialog = new DialogHost(activity, 0);
        DialogController controller = new DialogController(activity, dialog, dialog.getWindow());
        dialog.show();
        AlertParams params = new AlertParams();
        params.clickListener = (d, which) -> seen.add(which);
        params.singleChoice = true;
        // With singleChoice set, the click still reaches clickListener with position 2, but the
        // dialog stays open.
        new ItemClickListener(params, 0, controller).onItemClick(null, null, 2, 2L);
        assertTrue(dialog.isShowing());
        params.singleChoice = false;
        // Without singleChoice the click reports position 1 and then dismisses the dialog.
        new ItemClickListener(params, 0, controller).onItemClick(null, null, 1, 1L);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(2, 1), seen);

        ListView list = new ListView(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c"));
        list.setAdapter(adapter);
        PopupDialog popup = new PopupDialog(list, adapter);
        // With selector 1 and a popup, a click while the list has no item click listener closes
        // the popup and records nothing in seen.
        new ItemClickListener(popup, 1, null).onItemClick(list, null, 1, 1L);
        assertFalse(popup.showing);
        list.setOnItemClickListener((p, v, position, id) -> seen.add("list " + position));
        // Once the list has an item click listener, the click is forwarded to it with position 2.
        new ItemClickListener(popup, 1, null).onItemClick(list, null, 2, 2L);
        assertEquals(Arrays.asList(2, 1, "list 2"), seen);
    }

    @Test
    public void hideAnimationEndFinishesTheActionModeOnce() {
        ActionModeHost host = new ActionModeHost();
        host.actionBarContainer = new ActionBarContainer(activity);
        // Starts as transitioning so the test can see the hide task clear the flag.
        host.actionBarContainer.setTransitioning(true);
        host.animator = new Object();
        host.actionMode = "mode";
        host.callback = mode -> seen.add(mode);
        ActionModeHideTask task = new ActionModeHideTask(host, 0);
        // The task runs twice through selector 7, yet the callback hears the action mode only
        // once, as the single entry in seen shows.
        new TargetRunnable(7, task).run();
        new TargetRunnable(7, task).run();
        // After the end of the hide, the container is gone, no longer transitioning, and the
        // animator reference is dropped.
        assertEquals(View.GONE, host.actionBarContainer.getVisibility());
        assertFalse(host.actionBarContainer.transitioning);
        assertNull(host.animator);
        assertEquals(Arrays.asList("mode"), seen);
    }

    @Test
    public void componentDialogLifecycleAndBackPress() {
        // An anonymous subclass with no overrides, so the checks below see ComponentDialog's own
        // lifecycle handling.
        androidx.activity.ComponentDialog dialog = new androidx.activity.ComponentDialog(activity, 0) {
        };
        // Cancel listener and lifecycle observer both append to seen, so the assertion below
        // checks how lifecycle events and cancellation interleave.
        dialog.setOnCancelListener(d -> seen.add("cancelled"));
        LifecycleRegistry registry = dialog.getLifecycle();
        registry.addObserver((LifecycleEventObserver) (owner, event) -> seen.add(event));
        dialog.show();
        assertEquals(Lifecycle.State.RESUMED, registry.getCurrentState());
        // Back press cancels the dialog; idling the looper lets any posted dismissal messages run
        // before the checks.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Lifecycle.State.DESTROYED, registry.getCurrentState());
        // Dismissing on the main thread stops the dialog at once; the cancel listener hears it next.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME,
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY, "cancelled"), seen);
        // The registry taken before show reached DESTROYED, but getLifecycle now reports
        // INITIALIZED.
        assertEquals(Lifecycle.State.INITIALIZED, dialog.getLifecycle().getCurrentState());
    }

    /** Records the back callbacks registered with it. */
    static final class RecordingDispatcher implements OnBackInvokedDispatcher {
        /**
         * Holds callbacks in registration order; unregister removes the given one.
         */
        final List<OnBackInvokedCallback> callbacks = new ArrayList<>();

        @Override
        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            // Any other priority fails the test inside the registration call, so the check travels
            // with every registration.
            assertEquals(1000000, priority);
            callbacks.add(callback);
        }

        @Override
        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            callbacks.remove(callback);
        }
    }

    @Test
    public void backDispatcherRegistersAndFallsBack() {
        // The constructor argument is the fallback that runs when no added callback handles a back
        // press.
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> seen.add("fallback"));
        // Selector 1 triggers a back press on the dispatcher; with no callbacks added it reaches
        // the fallback.
        new TargetRunnable(1, dispatcher).run();
        assertEquals(Arrays.asList("fallback"), seen);

        RecordingDispatcher platform = new RecordingDispatcher();
        dispatcher.invokedDispatcher = platform;
        // Reporting enabled as TRUE registers exactly one callback with the platform dispatcher,
        // at the priority checked in RecordingDispatcher.
        new EnabledChangedConsumer(dispatcher).accept(Boolean.TRUE);
        assertEquals(1, platform.callbacks.size());
        // Invoking the platform callback runs the same back handling, which again ends in the
        // fallback, giving two entries.
        platform.callbacks.get(0).onBackInvoked();
        assertEquals(Arrays.asList("fallback", "fallback"), seen);
    }

    static final class RecreatedActivity extends Activity {
        /**
         * Counts recreate calls; the override does not call super, so the activity is never really
         * recreated.
         */
        int recreated;

        @Override
        public void recreate() {
            recreated++;
        }
    }

    @Test
    public void recreateRunsUnlessFinishing() {
        RecreatedActivity target = Robolectric.buildActivity(RecreatedActivity.class).setup().get();
        // Selector 2 calls recreate on the activity while it is not finishing.
        new TargetRunnable(2, target).run();
        assertEquals(1, target.recreated);
        target.finish();
        // After finish, the same runnable skips recreate, so the count stays at 1.
        new TargetRunnable(2, target).run();
        assertEquals(1, target.recreated);
    }

    @Test
    public void emojiConfigIsNullWithoutASystemFontProvider() {
        // The activity runs under Robolectric with no font provider installed, so the lookup finds
        // nothing and the config comes back null.
        assertNull(ApkInstaller.createEmojiConfig(activity));
    }

    private MappedByteBuffer map(ByteBuffer font) throws IOException {
        // Only bytes up to the buffer's position are written, so the file ends where the puts
        // ended rather than at the buffer's capacity.
        File file = write("font.ttf", Arrays.copyOf(font.array(), font.position()));
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The returned mapping stays valid after the try block closes the file and its
            // channel, as FileChannel.map guarantees.
            return raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        }
    }

    @Test
    public void metadataIsFoundInTheMetaTableOrRefused() throws IOException {
        ByteBuffer font = ByteBuffer.allocate(128);
        // A 12-byte header whose table count is 1.
        font.putInt(0x00010000).putShort((short) 1).put(new byte[6]);
        // The single 16-byte table record: tag, zero checksum, the table at offset 28 and length
        // 40, so the directory ends exactly at 28.
        font.putInt(0x6d657461 /* meta */).putInt(0).putInt(28).putInt(40);
        // meta table at 28: 12 header bytes, one data map 'Emji' at +28
        font.put(new byte[12]).putInt(1).putInt(0x456d6a69).putInt(28).putInt(12);
        // flat buffer at 56: root offset 8 -> root 64, which points 4 back to its layout at 60
        font.order(ByteOrder.LITTLE_ENDIAN).putInt(8).putShort((short) 6).putShort((short) 0).putInt(4);
        // readMetadata finds the meta record, follows its Emji data map to 28 + 28 = 56 and
        // returns the table rooted at 56 + 8.
        j0.MetadataList table = ApkInstaller.readMetadata(map(font));
        assertEquals(64, table.bb_pos);
        assertEquals(60, table.vtable_start);
        assertEquals(6, table.vtable_size);

        ByteBuffer noMeta = ByteBuffer.allocate(28);
        // The same 12-byte header and one 16-byte record, but with a tag other than the meta tag
        // used above, so no meta table exists and readMetadata throws with the message checked
        // below.
        noMeta.putInt(0x00010000).putShort((short) 1).put(new byte[6]).putInt(0x676c7966).put(new byte[12]);
        try {
            ApkInstaller.readMetadata(map(noMeta));
            fail();
        } catch (IOException e) {
            assertEquals("Cannot read metadata.", e.getMessage());
        }
    }

    @Test
    public void twoDigitRangeAndCalendarCopy() {
        // Both ends are inclusive, so 0 to 5 gives six strings, each zero-padded to two digits.
        assertArrayEquals(new String[] {"00", "01", "02", "03", "04", "05"}, ApkInstaller.twoDigitRange(0, 5));
        Calendar source = Calendar.getInstance();
        source.setTimeInMillis(1234567L);
        Calendar copy = ApkInstaller.copyCalendar(source, Locale.US);
        assertEquals(1234567L, copy.getTimeInMillis());
        // Changing the source after the copy leaves the copy at 1234567, so the copy shares no
        // time state with its source.
        source.setTimeInMillis(0L);
        assertEquals(1234567L, copy.getTimeInMillis());
        // A null source gives a calendar at the current time, checked within a one-minute margin.
        assertTrue(Math.abs(ApkInstaller.copyCalendar(null, Locale.US).getTimeInMillis()
                - System.currentTimeMillis()) < 60000L);
    }

    @Test
    public void poolingWalkTagsEveryView() {
        FrameLayout root = new FrameLayout(activity);
        FrameLayout middle = new FrameLayout(activity);
        View leaf = new View(activity);
        middle.addView(leaf);
        root.addView(middle);
        // The call walks the whole tree, reaching the leaf two levels below the root, and tags
        // each view with a PoolingContainerListenerHolder.
        ApkInstaller.callPoolingContainerRelease(root);
        for (View view : Arrays.asList(root, middle, leaf)) {
            assertTrue(view.getTag(R.id.pooling_container_listener_holder_tag) instanceof f0.PoolingContainerListenerHolder);
        }
    }

    @Test
    public void installerGetsAContentUriUnderTheCacheRoot() throws IOException {
        File apk = write("update.apk", new byte[] {1, 2, 3});
        // A file in the cache directory maps to a content URI of the file provider authority, the
        // cache path segment and the file name.
        Uri uri = ApkInstaller.getFileUri(activity, apk);
        assertEquals("content://com.melvedor.player.fileprovider/cache/update.apk", uri.toString());
        // Returns true and starts an install intent, which the activity's shadow records for
        // inspection below.
        assertTrue(ApkInstaller.startInstallActivity(activity, apk));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        try {
            // A file in the files directory lies under no configured root, so getFileUri throws
            // IllegalArgumentException.
            ApkInstaller.getFileUri(activity, new File(activity.getFilesDir(), "elsewhere.apk"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Failed to find configured root that contains "));
        }
    }

    @Test
    public void infoFadeEndsGoneAndToggleScaleFollowsFocus() {
        ChannelInfoView info = new ChannelInfoView(activity);
        ToggleSwitchView toggle = new ToggleSwitchView(activity, null);
        FrameLayout content = new FrameLayout(activity);
        content.addView(info);
        content.addView(toggle);
        activity.setContentView(content);
        // Made visible first so fadeOut has a visible view to fade out.
        info.setVisibility(View.VISIBLE);
        info.fadeOut();
        toggle.requestFocus();
        // Advances 600 ms of main-looper time, long enough here for both the fade and the focus
        // scale animation to reach their end values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, info.getVisibility());
        // A focused toggle settles at a scale of 1.08.
        assertEquals(1.08f, toggle.scale, 0.0001f);
    }
}

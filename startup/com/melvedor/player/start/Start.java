package com.melvedor.player.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.melvedor.player.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app under Robolectric as its host (the App from the manifest, then MainActivity as
 * Android creates it), keeps the main looper in real time and reads remote-control lines from standard input:
 * {@code key NAME [SECONDS]}, {@code touch X1 Y1 X2 Y2 MILLIS}, {@code pick FILE}, {@code shot FILE.png},
 * {@code wait SECONDS}, {@code quit}.
 * Not a test: it is run through JUnitCore by the ./start script.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
    private static final String END = "\u0000end";
    private long lastTick = System.nanoTime();

    @Test
    public void run() throws Exception {
        // The application starts lazily, so its data folder is the kept one before App.onCreate reads it.
        RuntimeEnvironment.setTempDirectory(new HostStorage());
        HostDevice.register(RuntimeEnvironment.getApplication());
        // A TV is never in touch mode (set before the window reads it): remote keys move a visible focus.
        new android.app.Instrumentation().setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        lastTick = System.nanoTime();
        System.out.println("start: MainActivity running; commands: key NAME [SECONDS], touch X1 Y1 X2 Y2 MILLIS, pick FILE, shot FILE.png, wait SECONDS, quit");
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (Exception ignored) {
                // end of input
            }
            commands.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = commands.poll();
            if (line == null) {
                tick();
                continue;
            }
            String[] words = line.split("\\s+");
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals(END) || words[0].equals("quit")) {
                break;
            }
            try {
                switch (words[0]) {
                    case "wait":
                        runFor((long) (Double.parseDouble(words[1]) * 1000));
                        break;
                    case "key":
                        key(activity, words[1], words.length > 2 ? (long) (Double.parseDouble(words[2]) * 1000) : 0);
                        break;
                    case "touch":
                        touch(activity, Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                                Float.parseFloat(words[4]), Long.parseLong(words[5]));
                        break;
                    case "pick":
                        pick(activity, line.substring(line.indexOf(' ') + 1).trim());
                        break;
                    case "shot":
                        shot(activity, words[1]);
                        break;
                    default:
                        System.out.println("start: unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("start: " + line + " failed: " + e);
            }
            if (activity.isFinishing()) {
                System.out.println("start: the activity finished");
                break;
            }
        }
        controller.pause().stop().destroy();
        tick();
        System.out.println("start: quit");
    }

    /** Lets the main looper catch up with real time. */
    private void tick() throws InterruptedException {
        Thread.sleep(20);
        long now = System.nanoTime();
        long elapsed = now - lastTick;
        lastTick = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(elapsed));
    }

    private void runFor(long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            tick();
        }
    }

    /** Presses a key; with a hold time, repeats it as a held remote button does, then releases it. */
    private void key(Activity activity, String name, long holdMillis) throws InterruptedException {
        // SHIFT+NAME presses the key with Shift held, as a keyboard types ':' (SHIFT+SEMICOLON).
        int meta = name.startsWith("SHIFT+") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
        name = name.substring(name.indexOf('+') + 1);
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("start: unknown key " + name);
            return;
        }
        long down = SystemClock.uptimeMillis();
        send(activity, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, meta));
        tick();
        int repeat = 0;
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(holdMillis);
        while (System.nanoTime() < end) {
            runFor(50);
            long now = SystemClock.uptimeMillis();
            int flags = repeat == 0 && now - down >= 500 ? KeyEvent.FLAG_LONG_PRESS : 0;
            if (now - down >= 500) {
                send(activity, new KeyEvent(down, now, KeyEvent.ACTION_DOWN, code, ++repeat, meta, -1, 0, flags));
            }
        }
        long up = SystemClock.uptimeMillis();
        send(activity, new KeyEvent(down, up, KeyEvent.ACTION_UP, code, 0, meta));
        tick();
    }

    /**
     * A finger on the screen: down at (x1, y1), moving to (x2, y2) over millis, then up, delivered to the top window
     * as the window delivers a finger (the same point twice with 50 ms is a tap, with 1000 ms a long press).
     */
    private void touch(Activity activity, float x1, float y1, float x2, float y2, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        sendTouch(activity, down, MotionEvent.ACTION_DOWN, x1, y1);
        long start = System.nanoTime();
        float done = 0;
        while (done < 1) {
            tick();
            done = Math.min(1f, (System.nanoTime() - start) / 1e6f / Math.max(1, millis));
            sendTouch(activity, down, done < 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x1 + (x2 - x1) * done, y1 + (y2 - y1) * done);
        }
        tick();
    }

    private static void sendTouch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        View top = topWindow(activity);
        if (top == activity.getWindow().getDecorView()) {
            activity.dispatchTouchEvent(event);
        } else {
            top.dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** Answers the pending document picker with the file, as the system picker does: a content URI the app can open. */
    private static void pick(Activity activity, String path) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (request != null && !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (request == null) {
            System.out.println("start: no document picker is open");
            return;
        }
        File file = new File(path).getAbsoluteFile();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(file.getName()));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The window keys go to: a dialog shown over the activity, else the activity's own. */
    private static View topWindow(Activity activity) {
        View top = activity.getWindow().getDecorView();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown()) top = root;
        }
        return top;
    }

    /** As the window does: the top window gets the key first (pre-IME, then the key); an arrow nobody used moves the focus. */
    private static void send(Activity activity, KeyEvent event) {
        View top = topWindow(activity);
        // The focused view sees the key before an input method would (onKeyPreIme).
        if (top.dispatchKeyEventPreIme(event)) {
            return;
        }
        boolean used = top == activity.getWindow().getDecorView() ? activity.dispatchKeyEvent(event)
                : top.dispatchKeyEvent(event);
        if (used || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = top.findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    private void shot(Activity activity, String file) throws Exception {
        tick();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Windows shown over the activity (dialogs), centred and dimmed behind as they ask.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root == null || root == decor || !root.isShown()) continue;
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
                }
            }
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}

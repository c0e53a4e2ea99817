/*
 * Runs the configuration server. start binds the listening socket once and launches a daemon
 * accept thread. run accepts clients and hands each one to a fixed pool wrapped in
 * TargetRunnable(12, client). stop closes the socket, shuts the pool down and waits for the accept
 * thread. The static running field is the shared state, and start and stop synchronize on the
 * class, so they never interleave and a start after stop binds afresh.
 */
package web;

import android.content.Context;
import android.util.Log;

import androidx.activity.TargetRunnable;

import com.orhanobut.hawk.Hawk;

import server.ConfigWebServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The configuration web server: one thread accepts on app_web_server_port (8899 by default, all
 * interfaces) and each client is served by new TargetRunnable(12, socket) on a small pool.
 */
public final class WebServer implements Runnable {
    private static final String TAG = "ConfigWebServer";
    /** How long a client may stay silent before its connection is dropped. */
    public static final int CLIENT_TIMEOUT_MS = 15000;

    /**
     * Non-null exactly while a server is bound, and only changed under the class lock.
     */
    private static WebServer running;

    public final ServerSocket serverSocket;
    /**
     * At most four clients are served at once. Further accepted sockets wait in the pool's queue.
     */
    public final ExecutorService clients = Executors.newFixedThreadPool(4);
    public Thread acceptThread;

    private WebServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Starts the server unless it runs already; a port that cannot be bound is logged. */
    public static synchronized void start(Context context) {
        // A second start is a no-op, so the port preference is only read again after stop.
        if (running != null) {
            return;
        }
        // The application context is stored instead of the given one, so handlers never keep an
        // activity alive.
        ConfigWebServer.context = context.getApplicationContext();
        int port = Hawk.get("app_web_server_port", Integer.valueOf(8899)).intValue();
        try {
            ServerSocket socket = new ServerSocket();
            // SO_REUSEADDR lets a restart bind the port while old connections still linger in
            // TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            running = new WebServer(socket);
        } catch (IOException e) {
            Log.e(TAG, "Cannot listen on port " + port, e);
            return;
        }
        Thread thread = new Thread(running, "ConfigWebServer");
        // As a daemon thread, it does not keep the process alive on its own.
        thread.setDaemon(true);
        // acceptThread is set before the thread starts, so stop can join it as soon as start has
        // returned.
        running.acceptThread = thread;
        thread.start();
        Log.i(TAG, "Listening on port " + port);
    }

    /** Closes the listening socket and returns once the port is free; open clients finish their request. */
    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        try {
            running.serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdown refuses new tasks but lets queued and running clients finish.
        running.clients.shutdown();
        // The port is only released once the accept thread has left accept(), so a quick restart
        // can bind it again.
        try {
            running.acceptThread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        // Cleared even when the join gave up after 2000 ms, so the next start always tries a fresh
        // bind.
        running = null;
        Log.i(TAG, "Stopped");
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
                // A silent client then fails its read after 15 s instead of holding a pool thread
                // indefinitely.
                client.setSoTimeout(CLIENT_TIMEOUT_MS);
            } catch (IOException e) {
                // Once stop has closed the socket, accept throws and the loop condition ends the
                // thread without logging. Other errors are logged, and accepting continues.
                if (!serverSocket.isClosed()) {
                    Log.w(TAG, "Accept failed", e);
                }
                continue;
            }
            try {
                clients.execute(new TargetRunnable(12, client));
            } catch (RejectedExecutionException e) {
                // Stopped between accept and hand-over.
                ConfigWebServer.closeQuietly(client);
                // A fixed pool rejects only after shutdown, so the accept loop ends here too.
                return;
            }
        }
    }
}

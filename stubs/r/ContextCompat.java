// Stand-in for androidx.core.content.ContextCompat.registerReceiver: registers an app-internal receiver.
package r;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ContextCompat {
    /** From API 33 on the receiver is registered as not exported, so only this app can reach it. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Below API 33 no app-private permission is added here, as androidx's registerReceiver
        // does for a not-exported receiver.
        return context.registerReceiver(receiver, filter);
    }
}

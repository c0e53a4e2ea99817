/*
 * Handles the status broadcast of a committed PackageInstaller session, reading its status and
 * message extras and passing a RESULT_ code to the listener held in ApkInstaller.installListener.
 * Success and final failure unregister the receiver and clear the listener, while a pending
 * confirmation keeps both so the later verdict still arrives. Failures eligible for retry first
 * try the installer UI with ApkInstaller.pendingFile, guarded by retryAttempted.
 */
package app.update.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import androidx.fragment.app.EnumCodes;

// Receives the package installer's verdict after a PackageInstaller session
// commit. Every outcome is reported, and some failures are retried through
// the installer UI once.
public final class InstallStatusReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Integer.MIN_VALUE marks a missing status extra; it reaches the default branch and maps to
    // the internal error code.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Log.i(ApkInstaller.TAG, "Installer status " + status + " (" + message + ')');
    // Captured before the static fields are cleared, so the listener still receives the final
    // result.
    InstallResultHandler listener = ApkInstaller.installListener;
    switch (status) {
      case PackageInstaller.STATUS_SUCCESS:
        ApkInstaller.unregisterInstallReceiver(context);
        ApkInstaller.installListener = null;
        ApkInstaller.notifyInstallListener(listener, ApkInstaller.RESULT_SUCCESS);
        break;
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmation == null) {
          Log.w(ApkInstaller.TAG, "The installer asked for confirmation but sent no intent");
        } else {
          // Started from a receiver, so the confirmation needs its own task
          confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            context.startActivity(confirmation);
          } catch (Exception e) {
            Log.w(ApkInstaller.TAG, "Cannot show the installer confirmation", e);
          }
        }
        // The receiver stays registered here because the installer sends a further broadcast once
        // the user answers.
        ApkInstaller.notifyInstallListener(listener, ApkInstaller.RESULT_PENDING_USER_ACTION);
        break;
      default:
        int failure = ApkInstaller.failureCode(status, message);
        // The last failure code is kept even when a UI retry follows.
        ApkInstaller.installState = failure;
        switch (EnumCodes.ordinal(failure)) {
          // These failures are retried once through the installer UI
          case 10:
          case 11:
          case 12:
          case 13:
            if (!ApkInstaller.retryAttempted) {
              ApkInstaller.retryAttempted = true;
              Log.i(ApkInstaller.TAG, "Retrying through the installer UI");
              // If the activity cannot be opened, control falls through to the failure report
              // below, and retryAttempted stays true so later verdicts do not retry.
              if (ApkInstaller.startInstallActivity(context, ApkInstaller.pendingFile)) {
                ApkInstaller.unregisterInstallReceiver(context);
                ApkInstaller.installListener = null;
                ApkInstaller.notifyInstallListener(listener, ApkInstaller.RESULT_RETRYING_WITH_UI);
                return;
              }
            }
            break;
          default:
            break;
        }
        ApkInstaller.unregisterInstallReceiver(context);
        ApkInstaller.installListener = null;
        ApkInstaller.notifyInstallListener(listener, ApkInstaller.RESULT_FAILURE);
        break;
    }
  }
}

/*
 * Builds the settings screen from the settings_panel layout and fills its inputs, toggles and
 * radio groups from Hawk and AppPrefs. Each control's events go to small listener objects that are
 * chosen by an integer index. The constructor binds the views and loads the values once. show
 * reloads the values, registers the panel with UpdateManager's listeners and fades it in; hide
 * unregisters it and fades it out. updateUpdateStatus turns the shared UpdateManager state into
 * text and button state. Playlist files are found by scanning storage folders, and an imported
 * stream is copied into app storage by saveLocalPlaylist under an 8 MiB limit.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.update.download.ApkInstaller;
import app.update.download.ViewBackHandler;

import com.bumptech.glide.CommonUtils;
import com.melvedor.player.R;
import com.melvedor.player.ui.SettingsEditText;
import com.melvedor.player.ui.ToggleSwitchView;
import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;
import com.orhanobut.hawk.Hawk;

import app.callback.SettingsBackPressedListener;
import data.AppPrefs;
import app.sorting.FileComparator;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SettingsPanel extends FrameLayout implements ViewBackHandler {

    /**
     * Value of errorMessageRes meaning no string resource is pending; saveLocalPlaylist resets the
     * field to it at the start of each call.
     */
    public static final int ERROR_MESSAGE_NONE = 0;

    /**
     * Stored at construction; no method of this class calls it.
     */
    public final MainActivityRef listener;
    public final EditText m3uUrlInput;
    public final EditText epgUrlInput;
    public final ToggleSwitchView webServerToggle;
    public final TextView webServerAddress;
    public final ToggleSwitchView epgDisplayToggle;
    public final RadioGroup sidebarOpacityGroup;
    public final RadioGroup epgPreferenceGroup;
    public final RadioGroup videoRenderModeGroup;
    public final RadioGroup videoDecodeModeGroup;
    public final ToggleSwitchView videoTunnelingToggle;
    public final TextView epgM3uEmbedded;
    public final TextView m3uFilePathText;
    public final TextView m3uDropDirText;
    public final TextView appVersionText;
    public final ToggleSwitchView updateAutoCheckToggle;
    public final TextView updateStatusText;
    public final TextView updateChangelogText;
    public final TextView updateLastCheckText;
    public final Button checkUpdateButton;
    public final ToggleSwitchView mergeSameNameToggle;
    public final ToggleSwitchView catchupBadgeToggle;
    /**
     * Inputs registered by setupTextInput, in registration order; an input whose parent is not a
     * View is never added.
     */
    public final ArrayList<EditText> textInputs = new ArrayList<>();
    /**
     * The input currently opened for typing by focusTextInput, or null; unfocusTextInput clears it
     * only when it is that same input.
     */
    public EditText focusedInput;
    /**
     * String resource for the last saveLocalPlaylist failure; it stays ERROR_MESSAGE_NONE for
     * failures with no message, such as a failed mkdirs or rename.
     */
    public int errorMessageRes = ERROR_MESSAGE_NONE;

    public SettingsPanel(Context context, MainActivityRef listener) {
        super(context);
        this.listener = listener;
        // Inflating with attachToRoot true makes this FrameLayout the layout's parent, so the
        // findViewById calls below search the inflated tree.
        LayoutInflater.from(context).inflate(R.layout.settings_panel, this, true);

        // The panel starts hidden; hide does nothing until it becomes VISIBLE.
        setVisibility(GONE);

        m3uUrlInput = findViewById(R.id.m3u_url_input);
        epgUrlInput = findViewById(R.id.epg_url_input);
        // Each input is registered only if it exists and has a parent View.
        setupTextInput(m3uUrlInput);
        setupTextInput(epgUrlInput);
        webServerToggle = findViewById(R.id.web_server_toggle);
        webServerAddress = findViewById(R.id.web_server_address);
        epgDisplayToggle = findViewById(R.id.epg_display_toggle);
        sidebarOpacityGroup = findViewById(R.id.sidebar_opacity_group);
        epgPreferenceGroup = findViewById(R.id.epg_preference_group);
        videoRenderModeGroup = findViewById(R.id.video_render_mode_group);
        videoDecodeModeGroup = findViewById(R.id.video_decode_mode_group);
        videoTunnelingToggle = findViewById(R.id.video_tunneling_toggle);
        epgM3uEmbedded = findViewById(R.id.epg_m3u_embedded);
        m3uFilePathText = findViewById(R.id.m3u_file_path_text);
        m3uDropDirText = findViewById(R.id.m3u_drop_dir_text);
        appVersionText = findViewById(R.id.app_version_text);
        updateAutoCheckToggle = findViewById(R.id.update_auto_check_toggle);
        mergeSameNameToggle = findViewById(R.id.merge_same_name_toggle);
        catchupBadgeToggle = findViewById(R.id.catchup_badge_toggle);
        updateStatusText = findViewById(R.id.update_status_text);
        updateChangelogText = findViewById(R.id.update_changelog_text);
        updateLastCheckText = findViewById(R.id.update_last_check_text);
        checkUpdateButton = findViewById(R.id.check_update_btn);

        // Values are loaded before any listener is attached, so filling the toggles and groups
        // here fires none of the change listeners.
        loadSettings();

        // Each listener class takes an integer that selects its action, and the numbering is
        // separate per class: 0 is the M3U save button for SettingsClickListener but the sidebar
        // opacity group for SettingsCheckListener.
        findViewById(R.id.save_m3u_btn).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.save_epg_btn).setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.pick_m3u_file_btn).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.scan_m3u_file_btn).setOnClickListener(new SettingsClickListener(this, 3));
        findViewById(R.id.clear_m3u_file_btn).setOnClickListener(new SettingsClickListener(this, 4));
        webServerToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 2));
        checkUpdateButton.setOnClickListener(new SettingsClickListener(this, 5));
        mergeSameNameToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 3));
        catchupBadgeToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 4));
        updateAutoCheckToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 5));
        epgDisplayToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 0));
        sidebarOpacityGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        epgPreferenceGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        videoRenderModeGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, 2));
        videoDecodeModeGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, 3));
        videoTunnelingToggle.setOnCheckedChangeListener(new SettingsIndexListener(this, 1));
    }

    /**
     * Collects candidate playlist files from shared storage and app folders and offers them in a
     * chooser dialog. If none are found, it shows a dialog naming the playlist folder instead.
     * Folders go into a LinkedHashSet, so each path is scanned once, in insertion order.
     */
    public final void scanM3uFiles() {
        // This folder is used only by the empty-result message below.
        File directory = com.bumptech.glide.AppHelpers.getPlaylistFolder(getContext());
        updateDropDirText();
        Context context = getContext();
        Set<File> found = new LinkedHashSet<>();
        // The external storage root may be null; its named folder and Downloads are then skipped.
        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot != null) {
            found.add(new File(storageRoot, "LiteTV"));
            found.add(new File(storageRoot, Environment.DIRECTORY_DOWNLOADS));
        }
        File[] externalDirs = context.getExternalFilesDirs(null);
        if (externalDirs != null) {
            for (File root : externalDirs) {
                // Climb four levels up from the app's files directory to reach the volume root
                File mediaRoot = root;
                // Example: from /storage/emulated/0/Android/data/<package>/files the four steps
                // reach <package>, data, Android and then /storage/emulated/0. A null entry, or a
                // path with fewer than four parents, ends at null and is skipped.
                for (int depth = 0; depth < 4 && mediaRoot != null; depth++) mediaRoot = mediaRoot.getParentFile();
                if (mediaRoot != null) {
                    found.add(new File(mediaRoot, "LiteTV"));
                    found.add(new File(mediaRoot, Environment.DIRECTORY_DOWNLOADS));
                }
            }
        }
        File appExternalDir = context.getExternalFilesDir(null);
        if (appExternalDir != null) {
            found.add(new File(appExternalDir, "playlists"));
            found.add(appExternalDir);
        }
        List<File> matches = new ArrayList<>();
        for (File folder : new ArrayList<>(found)) {
            File[] files;
            try {
                // listFiles may throw SecurityException, or return null for a missing or
                // unreadable folder; either way the folder is skipped.
                files = folder.listFiles();
            } catch (SecurityException error) {
                continue;
            }
            if (files == null) {
                continue;
            }
            for (File item : files) {
                if (item != null && item.isFile()) {
                    String name = item.getName().toLowerCase(Locale.US);
                    // The extension test works on a US-locale lowercase name, so LIST.M3U8
                    // matches; .txt files are accepted as playlists too.
                    if (name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".txt")) {
                        long size = item.length();
                        // Only non-empty files up to 8388608 bytes (8 MiB) are kept, the same
                        // limit saveLocalPlaylist enforces. The contains check keeps each path
                        // once.
                        if (size > 0L && size <= 8388608L && !matches.contains(item)) {
                            matches.add(item);
                        }
                    }
                }
            }
        }
        Collections.sort(matches, new FileComparator(22));

        // With no match, the dialog names the playlist folder and offers OK, plus the grant button
        // added below.
        if (matches.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.m3u_scan_title)
                    .setMessage(getContext().getString(R.string.m3u_scan_empty, directory.getAbsolutePath()))
                    .setPositiveButton(android.R.string.ok, null);
            // The neutral grant button is added only when AppHelpers.canReadSharedStorage returns false
            // for this context.
            if (!com.bumptech.glide.AppHelpers.canReadSharedStorage(getContext())) {
                builder.setNeutralButton(R.string.m3u_scan_grant, new StoragePermissionListener(this, 0));
            }
            builder.show();
            return;
        }
        // The cast holds because matches was created as an ArrayList. The same list backs the
        // labels and FileChooserListener, so a label's index is the index of its file.
        final ArrayList<File> choices = (ArrayList<File>) matches;
        String[] labels = new String[choices.size()];
        for (int index = 0; index < choices.size(); index++) {
            File choice = choices.get(index);
            // Each label puts the file name above its folder, e.g. list.m3u on one line and
            // /storage/emulated/0/Download on the next.
            labels[index] = choice.getName() + "\n" + choice.getParent();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.m3u_scan_title)
                .setItems(labels, new FileChooserListener(this, choices, 0))
                .setNegativeButton(R.string.exit_cancel, null)
                .show();
    }

    /**
     * Shows one of three states: no path stored, stored file present, or stored file gone. Only
     * the file name is shown, not its folder.
     */
    public final void updateM3uFileText() {
        String path = AppPrefs.getM3uFilePath();
        if (TextUtils.isEmpty(path)) {
            m3uFilePathText.setText(R.string.m3u_file_none);
        } else {
            String name = new File(path).getName();
            if (new File(path).exists()) {
                m3uFilePathText.setText(getContext().getString(R.string.m3u_file_selected, name));
            } else {
                m3uFilePathText.setText(getContext().getString(R.string.m3u_file_missing, name));
            }
        }
    }

    public final void updateDropDirText() {
        m3uDropDirText.setText(getContext().getString(R.string.m3u_drop_dir,
                com.bumptech.glide.AppHelpers.getPlaylistFolder(getContext()).getAbsolutePath()));
    }

    /**
     * Unregisters from UpdateManager before the fade starts, so no update event reaches the panel
     * while it fades out. A panel that is not VISIBLE is left untouched, so a second call does
     * nothing.
     */
    public final void hide() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        UpdateManager.getInstance().listeners.remove(this);
        long startTime = SystemClock.uptimeMillis();
        post(new FadeRunnable(this, startTime, 1));
    }

    /**
     * Opens the panel with the stored values: it receives update events while shown, fades in
     * and focuses its first control. Does nothing while already VISIBLE.
     */
    public final void show() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        // Reloading here replaces any unsaved text left in the inputs and picks up values changed
        // elsewhere since the last opening.
        loadSettings();
        // addIfAbsent prevents a second registration of the same panel.
        UpdateManager.getInstance().listeners.addIfAbsent(this);
        // Alpha is zeroed before the view becomes VISIBLE, so it never draws at full opacity
        // before the posted fade starts.
        setAlpha(0f);
        setVisibility(VISIBLE);
        post(new FadeRunnable(this, SystemClock.uptimeMillis(), 0));
        post(new androidx.activity.TargetRunnable(18, this));
    }

    public final void loadSettings() {
        m3uUrlInput.setText(Hawk.get("app_m3u_url", ""));
        epgUrlInput.setText(Hawk.get("app_epg_url", ""));
        webServerToggle.setChecked(AppPrefs.isWebServerEnabled());
        epgDisplayToggle.setChecked(Hawk.get("app_epg_display_enabled", Boolean.TRUE));
        int opacity = AppPrefs.getSidebarOpacity();
        // Stored opacity 2 selects opaque, 1 semi-transparent, and any other value translucent.
        sidebarOpacityGroup.check(opacity == 2 ? R.id.sidebar_opacity_opaque : opacity == 1 ? R.id.sidebar_opacity_semi : R.id.sidebar_opacity_translucent);
        String epgPreference = AppPrefs.getEpgPreference();
        // "m3u" or "user" picks the matching button; null or any other string falls back to auto.
        epgPreferenceGroup.check("m3u".equals(epgPreference) ? R.id.epg_preference_m3u : "user".equals(epgPreference) ? R.id.epg_preference_user : R.id.epg_preference_auto);
        videoRenderModeGroup.check(AppPrefs.getVideoRenderMode() == 1 ? R.id.video_render_texture : R.id.video_render_surface);
        int decodeMode = AppPrefs.getVideoDecodeMode();
        // Decode mode 1 is hardware, 2 is software and anything else is auto; the render mode
        // above treats only 1 as texture.
        videoDecodeModeGroup.check(decodeMode == 1 ? R.id.video_decode_hardware : decodeMode == 2 ? R.id.video_decode_software : R.id.video_decode_auto);
        videoTunnelingToggle.setChecked(Hawk.get("app_video_tunneling", Boolean.FALSE));
        PackageInfo packageInfo = CommonUtils.getPackageInfo(getContext());
        // Missing package info or version name gives an empty name and version code 0, so the
        // format string still gets both arguments.
        String versionName = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
        PackageInfo codeInfo = CommonUtils.getPackageInfo(getContext());
        int versionCode = codeInfo != null ? codeInfo.versionCode : 0;
        appVersionText.setText(getContext().getString(R.string.app_version_format, versionName, Integer.valueOf(versionCode)));
        updateAutoCheckToggle.setChecked(AppPrefs.isUpdateAutoCheckEnabled());
        mergeSameNameToggle.setChecked(Hawk.get("app_merge_same_name_channels", Boolean.TRUE));
        catchupBadgeToggle.setChecked(AppPrefs.isCatchupBadgeEnabled());
        updateUpdateStatus();
        // Embedded EPG URLs are joined with commas, e.g. URLs a and b show as "a, b" in the found
        // message.
        List<String> embedded = AppPrefs.getM3uEmbeddedEpgUrls();
        if (embedded.isEmpty()) {
            epgM3uEmbedded.setText(R.string.epg_m3u_embedded_none);
        } else {
            epgM3uEmbedded.setText(getContext().getString(R.string.epg_m3u_embedded_found,
                    TextUtils.join(", ", embedded)));
        }
        updateM3uFileText();
        updateDropDirText();
        updateServerAddress();
    }

    /**
     * Registers an input whose parent View is the D-pad target. The input starts non-focusable, so
     * focus lands on the parent. Clicks and keys on the parent go to DialogActionListener and
     * KeyClickListener, and SettingsEditText inputs also get a back-press listener. A null input,
     * or one without a View parent, is ignored.
     */
    public final void setupTextInput(EditText input) {
        if (input == null || !(input.getParent() instanceof View)) {
            return;
        }
        View field = (View) input.getParent();
        textInputs.add(input);
        input.setFocusable(false);
        if (input instanceof SettingsEditText) {
            ((SettingsEditText) input).setOnBackPressed(
                    new SettingsBackPressedListener(this, 12, input));
        }
        field.setOnClickListener(new DialogActionListener(this, input, 1));
        field.setOnKeyListener(new KeyClickListener(this, input, 0));
        input.setOnKeyListener(new KeyClickListener(this, input, 1));
        input.setOnFocusChangeListener(new FocusLossListener(this, input));
    }

    /**
     * Opens an input for typing: makes it focusable, focuses it, puts the cursor after the last
     * character and asks for the soft keyboard. unfocusTextInput undoes each of these steps.
     */
    public final void focusTextInput(EditText input) {
        focusedInput = input;
        input.setFocusableInTouchMode(true);
        input.setFocusable(true);
        input.requestFocus();
        input.setSelection(input.getText().length());
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Ends editing: drops focusedInput when it matches, makes the input non-focusable again, hides
     * the keyboard, then moves focus away. Direction 0 returns focus to the input's parent field.
     * Any other value goes to focusSearch from that field, which falls back to the field when
     * nothing lies that way.
     */
    public final void unfocusTextInput(EditText input, int direction) {
        View panel = input.getParent() instanceof View ? (View) input.getParent() : null;
        if (focusedInput == input) {
            focusedInput = null;
        }
        input.setFocusable(false);
        input.clearFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        if (panel == null) {
            return;
        }
        // For example, View.FOCUS_DOWN asks for the nearest focusable view below the field.
        View next = direction == 0 ? null : panel.focusSearch(direction);
        if (next == null) {
            next = panel;
        }
        View target = next;
        // The target goes to a TargetRunnable posted on the field, so it runs on a later turn of
        // the main loop, after this method returns.
        panel.post(new androidx.activity.TargetRunnable(17, target));
    }

    /**
     * Depth-first search for the first focusable, VISIBLE leaf in child order. A ViewGroup is
     * never returned itself, even when focusable, and EditText leaves or leaves tagged text-field
     * are passed over. Example: in a group holding an EditText and then a Button, the Button is
     * returned.
     */
    public static View findFocusable(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = findFocusable(group.getChildAt(index));
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
        // Text inputs and views tagged as text fields are skipped
        if (view instanceof EditText || "text-field".equals(view.getTag())) {
            return null;
        }
        return view.isFocusable() && view.getVisibility() == VISIBLE ? view : null;
    }

    /**
     * Renders the shared UpdateManager state into the status line, the changelog block, the action
     * button and the last-check line; loadSettings calls it on every load.
     */
    public final void updateUpdateStatus() {
        UpdateState state = UpdateManager.getInstance().state;
        String status;
        // The switch runs on the index returned by EnumCodes.ordinal, not on the raw status.
        switch (androidx.fragment.app.EnumCodes.ordinal(state.status)) {
            case 1:
                status = getContext().getString(R.string.update_checking);
                break;
            case 2:
                status = getContext().getString(R.string.update_up_to_date);
                break;
            case 3:
                // At this index, an errorReason of 1 shows the offered version name; any other
                // reason is shown as error text.
                status = state.errorReason
                        == 1 ? getContext().getString(R.string.update_available,
                                state.availableVersionName)
                        : getUpdateErrorText(state.errorReason);
                break;
            case 4: {
                // Progress is a 0 to 1 fraction, clamped at 1, and 0 when the total is not
                // positive. For example, 3,000,000 of 4,000,000 bytes gives 0.75, shown as 75.
                float progress = state.totalBytes > 0
                        ? Math.min(1.0f, state.downloadedBytes
                                / (float) state.totalBytes)
                        : 0.0f;
                status = getContext().getString(R.string.update_downloading,
                        Math.round(progress * 100));
                break;
            }
            case 5:
                // As at index 3, reason 1 gives the normal message and any other reason gives
                // error text.
                status = state.errorReason == 1
                        ? getContext().getString(R.string.update_ready)
                        : getUpdateErrorText(state.errorReason);
                break;
            case 6:
                status = getContext().getString(R.string.update_installing);
                break;
            case 7:
                status = getContext().getString(R.string.update_permission_needed);
                break;
            case 8:
                status = getUpdateErrorText(state.errorReason);
                break;
            default:
                status = "";
                break;
        }
        updateStatusText.setText(status);

        int statusValue = state.status;
        // The raw status value, not the EnumCodes index, decides whether the changelog appears:
        // the title followed by one bulleted line per entry.
        if ((statusValue == 4) && !state.changelog.isEmpty()) {
            StringBuilder builder = new StringBuilder(getContext().getString(R.string.update_changelog_title));
            for (String line : state.changelog) builder.append("\n• ").append(line);
            updateChangelogText.setText(builder.toString());
            updateChangelogText.setVisibility(VISIBLE);
        } else {
            updateChangelogText.setVisibility(GONE);
        }

        // The button follows the same index as the status text. Only index 6 disables it, and
        // index 7 labels it install or open-permission, depending on ApkInstaller's permission
        // check.
        int statusIndex = androidx.fragment.app.EnumCodes.ordinal(state.status);
        if (statusIndex == 3) {
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setText(R.string.update_download);
        } else if (statusIndex == 4) {
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setText(R.string.update_cancel_download);
        } else if (statusIndex == 5) {
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setText(R.string.update_install);
        } else if (statusIndex == 6) {
            checkUpdateButton.setEnabled(false);
            checkUpdateButton.setText(R.string.update_installing_button);
        } else if (statusIndex == 7) {
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setText(ApkInstaller.isInstallPermissionGranted(getContext())
                    ? R.string.update_install : R.string.update_permission_open);
        } else {
            checkUpdateButton.setEnabled(true);
            checkUpdateButton.setText(R.string.update_check_now);
        }

        long lastCheck = Hawk.get("app_update_last_check_ms", Long.valueOf(0L)).longValue();
        String lastCheckText;
        // Zero, the default when nothing is stored, or a negative value reads as never checked.
        // Otherwise the stored milliseconds are shown as the device's medium date followed by its
        // time format.
        if (lastCheck <= 0) {
            lastCheckText = getContext().getString(R.string.update_never_checked);
        } else {
            java.util.Date date = new java.util.Date(lastCheck);
            String stamp = DateFormat.getMediumDateFormat(getContext()).format(date)
                    + " " + DateFormat.getTimeFormat(getContext()).format(date);
            lastCheckText = getContext().getString(R.string.update_last_check_format, stamp);
        }
        updateLastCheckText.setText(lastCheckText);
    }

    /**
     * Maps an error reason to a string resource, shifted by one: reason 2 reaches case 1
     * (network), reason 3 reaches case 2 (no manifest), up to reason 13 at case 12 (install
     * failed). Reason 1, negatives and anything above 13 fall to unknown, and reason 0 throws
     * NullPointerException.
     */
    public final String getUpdateErrorText(int reason) {
        if (reason == 0) {
            throw new NullPointerException();
        }
        int resource;
        switch (reason - 1) {
            case 1: resource = R.string.update_error_network; break;
            case 2: resource = R.string.update_error_no_manifest; break;
            case 3: resource = R.string.update_error_http; break;
            case 4: resource = R.string.update_error_parse; break;
            case 5: resource = R.string.update_error_no_build; break;
            case 6: resource = R.string.update_error_checksum; break;
            case 7: resource = R.string.update_error_signature; break;
            case 8: resource = R.string.update_error_cancelled; break;
            case 9: resource = R.string.update_error_storage; break;
            case 10: resource = R.string.update_error_install_blocked; break;
            case 11: resource = R.string.update_error_install_restricted; break;
            case 12: resource = R.string.update_error_install_failed; break;
            default: resource = R.string.update_error_unknown;
        }
        return getContext().getString(resource);
    }

    public final void updateServerAddress() {
        if (!AppPrefs.isWebServerEnabled()) {
            webServerAddress.setText("");
            return;
        }
        String url = "http://" + getLocalIpAddress() + ":" + Hawk.get("app_web_server_port", Integer.valueOf(8899)).intValue();
        webServerAddress.setText(getContext().getString(R.string.server_address_format, url));
    }

    private String getLocalIpAddress() {
        try {
            // Uses the application context's Wi-Fi service. Wi-Fi off, a missing service or any
            // exception leads to the fixed fallback address below.
            WifiManager manager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null && manager.isWifiEnabled()) {
                int ip = manager.getConnectionInfo().getIpAddress();
                // The int holds the first octet in its lowest byte, so 0x0101A8C0 formats as
                // 192.168.1.1. Wi-Fi that is on but not connected reports 0, an address no browser
                // can reach, so the fallback below is shown instead.
                if (ip != 0) {
                    return String.format("%d.%d.%d.%d", ip & 255, ip >> 8 & 255, ip >> 16 & 255, ip >> 24 & 255);
                }
            }
        } catch (Exception error) {
            Log.w(SettingsPanel.class.getSimpleName(), "Cannot read the Wi-Fi address", error);
        }
        return "127.0.0.1";
    }

    /**
     * Copies the stream to files/playlists/local.m3u and returns its absolute path. The copy is
     * written to local.m3u.part first and replaces any earlier copy only once complete, so a failed
     * or refused import leaves the current playlist intact. It returns null on a failed mkdirs or
     * rename (errorMessageRes stays 0) or when more than 8 MiB arrives. The input stream is not
     * closed here.
     */
    public final String saveLocalPlaylist(InputStream input) throws IOException {
        // Reset first so a message from an earlier import never carries over to this one.
        errorMessageRes = ERROR_MESSAGE_NONE;
        Context context = getContext();
        File playlist = new File(new File(context.getFilesDir(), "playlists"), "local.m3u");
        File parent = playlist.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        File partial = new File(parent, "local.m3u.part");
        boolean complete = false;
        // The stream is opened outside the try, so if opening throws, the finally block has
        // nothing to close or delete.
        OutputStream output = new FileOutputStream(partial);
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The limit is checked before writing, so the part file never holds more than 8
                // MiB: exactly 8388608 bytes pass, and one byte more fails. Returning here leaves
                // complete false, so the finally block deletes the part file.
                if (total > 8L * 1024 * 1024) {
                    errorMessageRes = R.string.m3u_file_too_large;
                    return null;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            complete = true;
        } finally {
            closeQuietly(output);
            if (!complete) {
                partial.delete();
            }
        }
        // The rename is the only step that touches local.m3u. If it fails, the part file is
        // removed and the earlier playlist stays.
        if (!partial.renameTo(playlist)) {
            partial.delete();
            return null;
        }
        return playlist.getAbsolutePath();
    }

    /**
     * Swallows any IOException from close, so a close failure cannot replace the copy's own result
     * or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}

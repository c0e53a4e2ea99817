/*
 * Saves the choice from one of four settings radio groups to AppPrefs and confirms it with a
 * toast. The mode selects the group: sidebar opacity, EPG source preference, video render mode, or
 * video decode mode. Only the first two notify the panel's listener right away. The playback
 * choices only show a hint toast.
 */
package app.ui;

import android.widget.RadioGroup;
import android.widget.Toast;

import com.melvedor.player.R;

import data.AppPrefs;

public final class SettingsCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final SettingsPanel panel;

    public SettingsCheckListener(SettingsPanel panel, int mode) {
        this.panel = panel;
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (mode == 0) {
            int opacity;
            // Any id other than opaque or semi-transparent, including a cleared selection, stores
            // 0.
            if (checkedId == R.id.sidebar_opacity_opaque) {
                opacity = 2;
            } else if (checkedId == R.id.sidebar_opacity_semi) {
                opacity = 1;
            } else {
                opacity = 0;
            }
            AppPrefs.put("app_sidebar_opacity", opacity);
            Toast.makeText(panel.getContext(), R.string.sidebar_opacity_saved, Toast.LENGTH_SHORT).show();
            panel.listener.onSettingsChanged();
        } else if (mode == 1) {
            // Maps m3u to "m3u" and user to "user". Any other id falls back to "auto".
            AppPrefs.put("app_epg_preference",
                    checkedId == R.id.epg_preference_m3u ? "m3u" : checkedId == R.id.epg_preference_user ? "user" : "auto");
            Toast.makeText(panel.getContext(), R.string.epg_preference_saved, Toast.LENGTH_SHORT).show();
            panel.listener.onSettingsChanged();
        } else if (mode == 2) {
            // Stores 1 only for the texture button and 0 for anything else. No settings-changed
            // call follows, and the user is shown the playback hint.
            AppPrefs.put("app_video_render_mode", checkedId == R.id.video_render_texture ? 1 : 0);
            Toast.makeText(panel.getContext(), R.string.playback_settings_hint, Toast.LENGTH_LONG).show();
        } else {
            int decodeMode;
            // Hardware is stored as 1 and software as 2. Every other id stores 0.
            if (checkedId == R.id.video_decode_hardware) {
                decodeMode = 1;
            } else if (checkedId == R.id.video_decode_software) {
                decodeMode = 2;
            } else {
                decodeMode = 0;
            }
            AppPrefs.put("app_video_decode_mode", decodeMode);
            Toast.makeText(panel.getContext(), R.string.playback_settings_hint, Toast.LENGTH_LONG).show();
        }
    }
}

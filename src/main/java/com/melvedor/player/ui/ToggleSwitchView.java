/*
 * Draws a pill-shaped on/off switch of fixed size and toggles it when a confirm key or touch is
 * released, writing the new value to the preference chosen by the listener's row index. Focus
 * changes drive the shared scale field, which onDraw applies around the view's centre; the cyan
 * ring appears only while focused. User toggles go through performClick, which inverts checked,
 * redraws, then uses the listener's panel for toasts, the web server and settings callbacks.
 * setChecked changes the state without writing any preference.
 */
package com.melvedor.player.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.widget.TargetAnimatorUpdateListener;

import com.melvedor.player.R;

import data.AppPrefs;

import web.WebServer;

import app.ui.PanelAction;
import app.ui.SettingsIndexListener;
import app.ui.SettingsPanel;

/**
 * A simple Android TV-style D-pad styled toggle button for boolean settings.
 */
public class ToggleSwitchView extends View {
    /**
     * Sets the track colour, thumb colour and thumb side in onDraw; performClick inverts it before
     * reporting, so the listener sees the new value.
     */
    public boolean checked;
    public PanelAction checkedChangeListener;

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    public final RectF thumbRect = new RectF();
    public final RectF focusRect = new RectF();
    /**
     * onDraw scales the canvas by this factor around the centre: 1 when unfocused, 1.08 when
     * focused.
     */
    public float scale = 1f;

    public ToggleSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setClickable(true);
        trackPaint.setColor(Color.parseColor("#1E293B"));
        thumbPaint.setColor(Color.WHITE);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(dpToPx(2));
        focusPaint.setColor(Color.parseColor("#00E5FF")); // cyan focus ring
    }

    /**
     * Rounds to whole pixels; at density 1.5, 44 dp gives 66 px and 26 dp gives 39 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so the parent always gets 44 × 26 dp (88 × 52 px at
        // density 2).
        int widthPx = dpToPx(44);
        int heightPx = dpToPx(26);
        setMeasuredDimension(widthPx, heightPx);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Saving and restoring to this count keeps the focus scale from leaking into anything
        // drawn after this view.
        int sc = canvas.save();

        // Scale uniformly around the centre (animated on focus changes)
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.scale(scale, scale, cx, cy);

        float padding = dpToPx(1);
        trackRect.set(padding, padding, getWidth() - padding, getHeight() - padding);

        // Track background color
        trackPaint.setColor(checked ? Color.parseColor("#00E5FF") : Color.parseColor("#1E293B"));
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(trackRect, getHeight() / 2f, getHeight() / 2f, trackPaint);

        // Draw Thumb
        float thumbSize = dpToPx(20);
        float thumbPadding = dpToPx(3);
        // At density 1 the track spans 1 to 43 px, so the 20 px thumb starts at 43 − 3 − 20 = 20
        // when checked and at 1 + 3 = 4 when not. Vertically it runs from 4 to 24, inside the
        // track's bottom edge at 25.
        float thumbLeft = checked ? trackRect.right - thumbPadding - thumbSize : trackRect.left + thumbPadding;
        thumbRect.set(thumbLeft, trackRect.top + thumbPadding, thumbLeft + thumbSize, trackRect.top + thumbPadding + thumbSize);
        thumbPaint.setColor(checked ? Color.parseColor("#0A0E17") : Color.WHITE);
        canvas.drawOval(thumbRect, thumbPaint);

        // Focus ring highlight
        if (isFocused()) {
            // The ring sits 3 dp outside the track, which is inset only 1 dp, so it extends 2 dp
            // past the measured bounds.
            float ringPadding = dpToPx(3);
            focusRect.set(trackRect.left - ringPadding, trackRect.top - ringPadding,
                    trackRect.right + ringPadding, trackRect.bottom + ringPadding);
            canvas.drawRoundRect(focusRect, focusRect.height() / 2f, focusRect.height() / 2f, focusPaint);
        }

        canvas.restoreToCount(sc);
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        float targetScale = gainFocus ? 1.08f : 1.00f;
        // When scale is already at the target, such as losing focus at 1.0, it is set exactly and
        // redrawn without starting an animator.
        if (Math.abs(scale - targetScale) < 0.001f) {
            scale = targetScale;
            invalidate();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(scale, targetScale);
        anim.setDuration(120);
        anim.addUpdateListener(new TargetAnimatorUpdateListener(this, 2));
        anim.start();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acting on key release rather than press means a held key, which repeats only down
        // events, toggles once.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE) {
            performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting toggles; down and move events fall through to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        // The base call runs any attached click listener and accessibility event before the state
        // flips.
        super.performClick();
        checked = !checked;
        invalidate();
        if (checkedChangeListener != null) {
            boolean isChecked = checked;
            // The listener is always read as a SettingsIndexListener; its index selects the
            // preference and its panel supplies the context.
            SettingsIndexListener toggleListener = (SettingsIndexListener) checkedChangeListener;
            SettingsPanel panel = toggleListener.panel;
            // Each settings row stores its own preference
            switch (toggleListener.index) {
                case 0:
                    AppPrefs.put("app_epg_display_enabled", isChecked);
                    Toast.makeText(panel.getContext(),
                            isChecked ? R.string.epg_display_enabled : R.string.epg_display_disabled,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    AppPrefs.put("app_video_tunneling", isChecked);
                    Toast.makeText(panel.getContext(), R.string.playback_settings_hint, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    AppPrefs.put("app_web_server_enabled", isChecked);
                    // Starts or stops the server to match the new value, then refreshes the
                    // address the panel shows.
                    if (isChecked) {
                        WebServer.start(panel.getContext());
                        Toast.makeText(panel.getContext(), R.string.web_server_started, Toast.LENGTH_SHORT).show();
                    } else {
                        WebServer.stop();
                        Toast.makeText(panel.getContext(), R.string.web_server_stopped, Toast.LENGTH_SHORT).show();
                    }
                    panel.updateServerAddress();
                    break;
                case 3:
                    AppPrefs.put("app_merge_same_name_channels", isChecked);
                    Toast.makeText(panel.getContext(), R.string.merge_same_name_saved, Toast.LENGTH_SHORT).show();
                    // Notifies the panel's listener after saving; case 4 does the same without a
                    // toast.
                    panel.listener.onSettingsChanged();
                    break;
                case 4:
                    AppPrefs.put("app_catchup_badge", isChecked);
                    panel.listener.onSettingsChanged();
                    break;
                default:
                    AppPrefs.put("app_update_auto_check", isChecked);
                    Toast.makeText(panel.getContext(),
                            isChecked ? R.string.update_auto_check_on : R.string.update_auto_check_off,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        return true;
    }

    /**
     * Returns early on an unchanged value and never writes preferences or calls the listener, so
     * it only sets the displayed state.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
    }

    public void setOnCheckedChangeListener(PanelAction listener) {
        this.checkedChangeListener = listener;
    }
}

/*
 * Draws a horizontal seek bar for the range from rangeStart to rangeEnd in milliseconds and turns
 * touch drags into positions within it. onDraw maps position to an x offset, shading the elapsed
 * part, cutting segment boundaries and optionally marking a live edge at the right end. During a
 * drag, each new position is written straight into the listener's ChannelInfoView controller,
 * whose periodic updates are halted on touch down. onScrubEnded reports the final position on
 * release or cancel.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import app.listeners.PlaybackSeekListener;

public final class ScrubberView extends View {
    public final RectF trackRect = new RectF();
    public final Paint progressPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint liveEdgePaint =new Paint(Paint.ANTI_ALIAS_FLAG);
    public final java.util.ArrayList<ProgramSegment> segments= new java.util.ArrayList<>();
    /**
     * These bound the seekable span; drawing shows only the background, and touches are refused,
     * unless rangeEnd exceeds rangeStart.
     */
    public long rangeStart;
    public long rangeEnd;
    public long position;
    /**
     * True from a touch down until up or cancel; move, up and cancel are ignored while it is
     * false.
     */
    public boolean scrubbing;
    public boolean liveEdgeVisible;
    public ScrubListener scrubListener;

    public ScrubberView(Context context) {
        super(context, null);
        this.backgroundPaint.setColor(Color.parseColor("#141D2B"));
        this.progressPaint.setColor(Color.parseColor("#00E5FF"));
        this.thumbPaint.setColor(Color.WHITE);
        this.liveEdgePaint.setColor(Color.parseColor("#FF7A00"));
        setClickable(true);
    }

    /**
     * Rounds density times dp; for example, 5.5 dp at density 2.0 gives 11 px.
     */
    public final int dpToPx(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    public void setPosition(long positionMs) {
        this.position = positionMs;
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 24 dp in each direction, and resolveSize lets an exact or smaller parent spec
        // override it.
        setMeasuredDimension(View.resolveSize(dpToPx(24.0f), widthMeasureSpec), View.resolveSize(dpToPx(24.0f), heightMeasureSpec));
    }

    /**
     * Returns the backing list itself, so changes made through it show on the next draw.
     */
    public List<ProgramSegment> getSegments() {
        return segments;
    }

    /**
     * Copies the given entries into the view's own list; null just clears the boundaries.
     */
    public void setSegments(List<ProgramSegment> segments) {
        this.segments.clear();
        if (segments != null) {
            this.segments.addAll(segments);
        }
        invalidate();
    }

    public void setLiveEdgeVisible(boolean liveEdgeVisible) {
        this.liveEdgeVisible = liveEdgeVisible;
        invalidate();
    }

    public void setOnScrubListener(ScrubListener scrubListener) {
        this.scrubListener = scrubListener;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float progressX;
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            // The 8 dp track is vertically centred, and its corner radius is half its height,
            // which gives it round ends.
            float trackHeight = dpToPx(8.0f);
            float viewHeight = (float) height;
            float trackTop = (viewHeight - trackHeight) / 2.0f;
            float trackBottom = trackTop + trackHeight;
            RectF rectF = this.trackRect;
            rectF.set(0.0f, trackTop, (float) width, trackBottom);
            float cornerRadius = trackHeight / 2.0f;
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, this.backgroundPaint);
            long maximum = this.rangeEnd - this.rangeStart;
            // An empty or inverted range returns after the background, so no progress, boundaries,
            // live edge or thumb appear.
            if (maximum <= 0) {
                return;
            }
            long elapsed = this.position - this.rangeStart;
            double elapsedValue = (double) elapsed;
            double span = maximum;
            double w= (double) width;
            // The elapsed fraction of the range is scaled to the width and clamped; for example,
            // range 0 to 60000, position 15000 and width 400 give x = 100. Positions outside the
            // range pin to either end.
            progressX= Math.max(0.0f, Math.min((float) width, (float) (elapsedValue / span * w)));

            if (progressX > 0.0f) {
                rectF.set(0.0f, trackTop, progressX, trackBottom);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, this.progressPaint);
            }

            // Segment boundaries are only drawn when there is more than one segment
            if (this.segments.size() > 1) {
                Iterator<ProgramSegment> it = this.segments.iterator();
                while (it.hasNext()) {
                    ProgramSegment slot = it.next();
                    // Boundaries are painted in the background colour so that they cut gaps in the
                    // progress fill; any at or beyond either end are skipped.
                    float x=(float) ((slot.start - this.rangeStart) / span *w);
                    if (x > 0.0f && x < ((float) width)) {
                        canvas.drawLine(x, trackTop, x, trackBottom, this.backgroundPaint);
                    }
                }
            }

            if (this.liveEdgeVisible) {
                // A 3 dp wide bar centred on the right edge, 1.5 dp to each side, standing 3 dp
                // above and below the track.
                float edgeLeft = ((float) width) - ((float) dpToPx(1.5f));
                rectF.set(edgeLeft, trackTop - ((float) dpToPx(3.0f)), ((float) dpToPx(3.0f)) + edgeLeft, trackBottom + ((float) dpToPx(3.0f)));
                canvas.drawRect(rectF, this.liveEdgePaint);
            }

            float thumbRadius = (float) dpToPx(5.5f);
            float centerY = trackTop + cornerRadius;
            // Draws an outer 5.5 dp disc in the progress colour, then a 2.5 dp white centre; the
            // paint is set back to white afterwards.
            this.thumbPaint.setColor(Color.parseColor("#00E5FF"));
            canvas.drawCircle(progressX, centerY, thumbRadius, this.thumbPaint);
            this.thumbPaint.setColor(Color.WHITE);
            canvas.drawCircle(progressX, centerY, (float) dpToPx(2.5f), this.thumbPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        ScrubListener scrubListener;
        // With no range or no width, the view declines the gesture entirely, so a scrub cannot
        // start.
        if (this.rangeEnd <= this.rangeStart || getWidth() <= 0) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // Other actions are ignored. Up, move and
        // cancel only count after a down has started scrubbing.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    if (!this.scrubbing) {
                        return false;
                    }
                    this.scrubbing = false;
                    // Cancel ends the scrub without reading the pointer, so the last position from
                    // a down or move is the one reported.
                    if (this.scrubListener != null) {
                        long positionMs = this.position;
                        ((PlaybackSeekListener) this.scrubListener).onScrubEnded(positionMs);
                    }
                    return true;
                } else if (!this.scrubbing) {
                    return false;
                } else {
                    setPositionFromX(motionEvent.getX());
                    return true;
                }
            } else if (!this.scrubbing) {
                return false;
            } else {
                this.scrubbing = false;
                setPositionFromX(motionEvent.getX());
                scrubListener = this.scrubListener;
                if (scrubListener != null) {
                    long positionMs = this.position;
                    ((PlaybackSeekListener) scrubListener).onScrubEnded(positionMs);
                    return true;
                }
                return true;
            }
        } else {
            this.scrubbing = true;
            // Stops ancestors such as scroll containers from intercepting the rest of the drag.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scrubListener = this.scrubListener;
            if (scrubListener != null) {

                // Locking the controller's position and removing its updateTask keeps periodic
                // updates from moving the thumb while the user drags.
                PlaybackSeekListener seekListener= (PlaybackSeekListener) scrubListener;
                ChannelInfoView info= (ChannelInfoView) seekListener.controller;
                info.positionLocked=true;
                info.removeCallbacks(info.updateTask);

            }
            setPositionFromX(motionEvent.getX());
            return true;
        }
    }

    public final void setPositionFromX(float x) {
        long span = this.rangeEnd - this.rangeStart;
        // The pointer is clamped to the view and scaled to the range; for example, width 400, x
        // 100 and range 1000 to 61000 give 16000, and any x beyond the width gives rangeEnd.
        float clamped = Math.max(0.0f, Math.min((float) getWidth(), x));
        long max = Math.max(this.rangeStart, Math.min(this.rangeEnd, ((long) ((clamped / ((float) getWidth())) * ((float) span))) + this.rangeStart));
        this.position = max;
        invalidate();
        // Every position change, including the first one on touch down, is pushed to the
        // controller, but onScrubEnded is left to the up and cancel paths.
        if (this.scrubListener != null) {

            long positionMs = this.position;

            PlaybackSeekListener seekListener= (PlaybackSeekListener) this.scrubListener;
            ChannelInfoView playbackController = (ChannelInfoView) seekListener.controller;
            playbackController.position = positionMs;
            // Outside live playback, the lag behind live is recomputed from liveReferenceMs, or
            // from the wall clock if that is not positive, and floored at 0.
            if (!playbackController.live) {
                long referenceTime = playbackController.liveReferenceMs;
                if (referenceTime <= 0) {
                    referenceTime = System.currentTimeMillis();
                }
                playbackController.behindLiveMs = Math.max(0, referenceTime - playbackController.position);
            }

            ((ChannelInfoView) seekListener.controller).updateTimeLabels();
        }
    }
}

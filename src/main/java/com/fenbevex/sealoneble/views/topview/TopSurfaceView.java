/*
 * Animates a device as a loop of image frames on a transparent SurfaceView, spun by a background
 * render thread and by horizontal drags, with overlays for pulsing hint circles, a busy arc, a
 * check mark or an update badge. The surface callbacks record the size, start the thread through
 * startThread and register a local receiver. run then locks a canvas and calls drawFrame in a loop
 * until surfaceReady drops. drawFrame eases velocity toward a settled speed, steps frameIndex
 * through advanceFrame once the next frame time passes, and stops the spin on the hint frame
 * chosen from the model. onTouchEvent shares velocity, frameIndex and hintShown with the render
 * thread, and setModel must run before the first frame is drawn.
 */
package com.fenbevex.sealoneble.views.topview;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.ProductModel;

import timber.log.Timber;

/**
 * The UI thread (touch events, setters, surface callbacks) and the render thread in run both use
 * this state; some flags are volatile, while frameIndex, scale and the overlay fields are plain
 * fields.
 */
public class TopSurfaceView extends SurfaceView implements Runnable {
    /**
     * Held only around the direction and step computation in onTouchEvent's move handling.
     */
    private final Object lock = new Object();
    /**
     * Render thread running run; startThread replaces it only when the previous one is no longer
     * alive.
     */
    private Thread t;
    private volatile boolean surfaceReady;
    private volatile boolean animationEnabled;
    /**
     * Drawable resource ids of the animation frames, set by setModel; frameIndex indexes into it.
     */
    volatile private int[] frameIds;
    private SurfaceHolder holder;
    /**
     * Decode sample size shared by every instance; 0 means not yet computed, and once set it is
     * reused for all later decodes whatever the view size.
     */
    static int sampleSize = 0;
    /**
     * Nanoseconds between frame steps, recomputed after each step from velocity and scale; touch
     * down sets it to 0.
     */
    private long frameDelay = 1L;
    /**
     * System.nanoTime value after which drawFrame takes the next step.
     */
    private long nextFrameTime = 0;
    /**
     * The sign sets direction (negative raises frameIndex, positive lowers it) and the magnitude
     * scales frame delay, so smaller magnitudes spin faster; about 1.01 is the settled speed
     * tested by isNearScale.
     */
    private volatile double velocity = -1;
    private VelocityTracker velocityTracker = null;
    /**
     * True between touch down and up or cancel; while set, drawFrame leaves all motion to the
     * touch handler.
     */
    private boolean touching;
    /**
     * mainHintActive and powerActive choose which hints are drawn; powerHintPending keeps the spin
     * aimed at the power hint frame until it gets there.
     */
    private volatile boolean mainHintActive, powerActive, powerHintPending;
    private volatile boolean busy;
    /**
     * Starts true so stop returns at once when no render loop has run; run clears it on entry and
     * sets it on exit.
     */
    volatile private boolean finished = true;
    private volatile int viewWidth;
    private volatile int viewHeight;
    private long lastFpsTime = 0;
    private int frameCount = 0;
    /**
     * delayFrames counts arrivals at the target frame to pass over before the spin stops;
     * frameIndex is the frame drawn next.
     */
    private int delayFrames = 0, frameIndex = 0;
    /**
     * phaseFlip alternates the pulse between growing and shrinking, lastPhase holds the previous
     * pulse time so its drop to zero is seen, and scale stretches the frame delay to slow the spin
     * before it stops.
     */
    private boolean phaseFlip;
    private double lastPhase, scale = 1;
    private Paint hintOuterPaint, hintCorePaint;
    private Paint dimPaint;
    private Paint busyPaint;
    private Paint achievementPaint;
    /**
     * Set by the first advanceFrame call, which is forced to a single step.
     */
    private boolean firstStep;
    /**
     * Size and offset of the frame image as drawn inside the view; toScreenX and toScreenY map
     * model ratios through them.
     */
    private volatile int scaledHeight;
    private int offsetY;
    private int offsetX;
    private volatile int scaledWidth;
    /**
     * hintShown halts the spin once the target frame is reached; suspended and paused are read
     * only by run's idle throttle check.
     */
    private volatile boolean hintShown = false, suspended, paused;
    private boolean started;
    private float sweepAngle = 0;
    private BleDeviceType model;
    /**
     * Frames counted in the last full second; it starts at 1 so the pulse and arc math never
     * divide by zero.
     */
    private  int fps = 1;
    private boolean achievement;
    private Bitmap achievementBitmap;

    /**
     * Device tied to the pending update, sent with the acknowledge broadcast and matched against
     * disconnect broadcasts.
     */
    private BluetoothDevice device;

    private boolean updateBitmapFlag;

    private Bitmap updateBitmap;

    private String updateVersion;




    /**
     * Synchronized so two callers cannot both find no live thread and start two loops; it waits
     * for both a ready surface and startAnimation, so whichever of the two comes last starts the
     * thread.
     */
    private synchronized void startThread() {
        if (surfaceReady && animationEnabled) {
            if (null == t || !t.isAlive()) {
                t = new Thread(this);
                t.start();
            }
        }
    }

    /**
     * Moves frameIndex by steps frames in the direction given by the sign of velocity, for example
     * from 10 with velocity -1 and 3 steps to 13.
     */
    private void advanceFrame(int steps){
        // The very first call moves one frame whatever steps asks for.
        if (!firstStep){
            firstStep = true;
            steps = 1;
        }
        // The index is wrapped in a local and stored once, so the render thread never reads an
        // index outside frameIds.
        int index = frameIndex + steps * (velocity < 0 ? 1 : -1);
        // Overshoot keeps no remainder: stepping past the end lands on 0 and stepping below 0
        // lands on the last frame, however large steps is.
        if (index > frameIds.length-1){
            index = 0;
        }
        if (index < 0){
            index = frameIds.length-1;
        }
        frameIndex = index;
    }

    /**
     * Hint text and arrow positions are ratios of the whole view, unlike the circles, which use
     * ratios of the drawn image; a ratio of 0.5 on a 1080 pixel wide view gives x 540.
     */
    private int getMainHintArrowX() {
        return (int) (model.getModel().getMainHintArrowXRatio() * viewWidth);
    }

    private int getMainHintArrowY() {
        return (int) (model.getModel().getMainHintArrowYRatio() * viewHeight);
    }

    private int getMainHintTextX() {
        return (int) (model.getModel().getMainHintTextXRatio() * viewWidth);
    }

    private int getMainHintTextY() {
        return (int) (model.getModel().getMainHintTextYRatio() * viewHeight);
    }

    private int getPowerHintArrowX() {
        return (int) (model.getModel().getPowerHintArrowXRatio() * viewWidth);
    }

    private int getPowerHintArrowY() {
        return (int) (model.getModel().getPowerHintArrowYRatio() * viewHeight);
    }

    private int getPowerHintTextX() {
        return (int) (model.getModel().getPowerHintTextXRatio() * viewWidth);
    }

    private int getPowerHintTextY() {
        return (int) (model.getModel().getPowerHintTextYRatio() * viewHeight);
    }

    public TopSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Power-of-two search run once per process, its result cached in sampleSize. For a 2000 wide
     * by 1000 high image and a 500 by 250 request the halves are 1000 by 500; the loop doubles 1
     * to 2 and 2 to 4, then 500/4 = 125 falls below 250, so 4 is kept and the decode yields 500 by
     * 250.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        if (0 == sampleSize){
            try {
                // Raw height and width of image
                final int height = options.outHeight;
                final int width = options.outWidth;
                int inSampleSize = 1;

                if (height > reqHeight || width > reqWidth) {

                    final int halfHeight = height / 2;
                    final int halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) >= reqHeight
                            && (halfWidth / inSampleSize) >= reqWidth) {
                        inSampleSize *= 2;
                    }
                }
                sampleSize = inSampleSize;
            } catch (Exception e){
                sampleSize = 1;
            }
        }

        return sampleSize;
    }

    /**
     * Converts dp to pixels, rounded to a whole pixel before being returned as a float; with
     * density 2.0, dp(15) gives 30.
     */
    private float dp(float i) {
        return (int) (i * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private Paint newPaint(int p) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(p);
        return paint;
    }

    /**
     * Runs once per pass on the render thread: advances the spin unless a finger is down, then
     * paints the frame, hint overlays, busy arc, achievement and update badges in that order, and
     * finally updates the fps count.
     */
    private void drawFrame(Canvas canvas) {
        final long now = System.nanoTime();
        if (!touching) {
            // At a fixed frame index that depends on direction, a settled spin with no pass left
            // begins the slowdown by nudging scale above 1.
            if (isNearScale() && 0 == delayFrames && ((velocity > 0 && frameIndex == 18) || (velocity < 0 && frameIndex == 67))) {
                scale *= 1.01;
            }
            // Once above 1, scale grows 1 percent per drawn frame while near settled speed and
            // below 1.5, lengthening frameDelay; since 1.01^41 is about 1.50, it stops growing
            // after roughly 41 frames.
            if (1 != scale && isNearScale() && scale < 1.5) {
                scale *= 1.01;
            }
            // The target frame is the power hint frame while the power hint is pending or active,
            // otherwise the main hint frame.
            int targetFrame = (powerHintPending || powerActive ? model.getModel().getPowerHintFrame() : model.getModel().getMainHintFrame());
            // The stop needs the exact target index at settled speed; a positive delayFrames lets
            // the spin pass this frame and come round again.
            if (frameIndex == targetFrame && isNearScale()) {
                if (delayFrames <= 0) {
                    hintShown = true;
                    // Resetting scale here makes the next spin start at normal speed.
                    scale = 1;
                    // A pending power hint is satisfied by this arrival; otherwise updateHintState
                    // decides whether this frame fits the current hints or the spin must restart.
                    if (powerHintPending) {
                        powerHintPending = false;
                    } else {
                        updateHintState();
                    }
                } else {
                    delayFrames--;
                }
            }
            // Eases the speed magnitude toward 1.01 from either side, keeping the direction: from
            // 0.125 it rises by about 0.0035 per frame, from 1.5 it falls by about 0.12 per frame.
            if (!hintShown) {
                int dir = velocity > 0 ? 1 : -1;
                double v = Math.abs(velocity);
                if (v < 1.01) {
                    v += Math.sqrt(v / 100) / 10;
                }
                if (v > 1.01) {
                    v -= Math.sqrt(v / 100);
                }
                velocity = v * dir;
                // When steps fall behind, several frames are taken at once: with frameDelay 25 ms
                // and now 60 ms past nextFrameTime, frameshift is 2. A frameDelay of 0, set on
                // touch down, forces one step.
                if (now > nextFrameTime) {
                    int frameshift;
                    if (frameDelay > 0 && (frameshift = (int) ((now - nextFrameTime) / frameDelay)) >= 1) {
                        advanceFrame(frameshift);
                    } else {
                        advanceFrame(1);
                    }
                    // The delay is |velocity| x 25 ms x scale in nanoseconds; velocity 1.01 at
                    // scale 1 gives 25.25 ms, about 40 steps per second. Zero velocity uses 0.0001
                    // so the delay stays positive.
                    frameDelay = (long) ((velocity == 0 ? 0.0001 : Math.abs(velocity)) * 25.0 * scale * 1000000.0);
                    nextFrameTime = now + frameDelay;
                }
            }
        }

        // The frame image goes first because its call clears the canvas and sets the drawn size
        // and offsets the hint circles need.
        drawFrameImage(canvas);
        if (mainHintActive || powerActive) {
            // hint circles pulse between 1x and 1.5x of their size
            double time = frameCount * (1d / fps);
            if (time < lastPhase) {
                phaseFlip = !phaseFlip;
            }
            double phase = 1;
            if (!phaseFlip) {
                phase += (time / 2);
            } else {
                phase -= (time / 2) - .5;
            }
            if (phase > 1.5)
                phase = 1.5;
            if (phase < 1)
                phase = 1;

            lastPhase = time;

            // The outer circle is one dp wider than the core and drawn first, so the core covers
            // all of it but a ring.
            float obigger = (float) (dp(15) * phase);
            float odim = (float) (dp(16) * phase);

            Paint text = newPaint(Color.WHITE);
            text.setTextSize(getResources().getDimensionPixelSize(R.dimen.s1connector_surface_view_rendered_text_size));
            text.setTextAlign(Paint.Align.CENTER);

            // The power hint appears only after the spin has stopped and nothing is pending.
            if (!powerHintPending && powerActive && hintShown) {
                canvas.drawCircle(
                        toScreenX(model.getModel().getPowerHintCircleXRatio()),
                        toScreenY(model.getModel().getPowerHintCircleYRatio()),
                        odim, hintOuterPaint
                );

                canvas.drawCircle(
                        toScreenX(model.getModel().getPowerHintCircleXRatio()),
                        toScreenY(model.getModel().getPowerHintCircleYRatio()),
                        obigger, hintCorePaint
                );
                canvas.drawText(getResources().getString(R.string.s1connector_activate_here), getPowerHintTextX(), getPowerHintTextY(), text);
                // For this model the arrow is centered over the circle's image-based x instead of
                // the view-based arrow x.
                if (model.getModel() == ProductModel.SEAL_ONE_7300) {
                    canvas.drawText(model.getModel().getSecondaryArrow(), toScreenX(model.getModel().getPowerHintCircleXRatio()), getPowerHintArrowY(), text);
                } else {
                    canvas.drawText(model.getModel().getSecondaryArrow(), getPowerHintArrowX(), getPowerHintArrowY(), text);
                }
            }
            if (mainHintActive && hintShown) {
                canvas.drawCircle(
                        toScreenX(model.getModel().getMainHintCircleXRatio()),
                        toScreenY(model.getModel().getMainHintCircleYRatio()),
                        odim, hintOuterPaint
                );
                canvas.drawCircle(
                        toScreenX(model.getModel().getMainHintCircleXRatio()),
                        toScreenY(model.getModel().getMainHintCircleYRatio()),
                        obigger, hintCorePaint
                );
                canvas.drawText(getResources().getString(R.string.s1connector_press_here), getMainHintTextX(), getMainHintTextY(), text);
                if (model.getModel() == ProductModel.SEAL_ONE_7300) {
                    canvas.drawText(model.getModel().getPrimaryArrow(), toScreenX(model.getModel().getMainHintCircleXRatio()), getMainHintArrowY(), text);
                } else {
                    canvas.drawText(model.getModel().getPrimaryArrow(), getMainHintArrowX(), getMainHintArrowY(), text);
                }
            }
        }

        if (this.busy) {
            // Arc square is one sixth of the shorter side, centered: for a 1080 by 1920 view the
            // diameter is 180, left 450 and top 870.
            int diameter = Math.min(viewHeight, viewWidth) / 6;
            int leftX = (viewWidth - diameter) / 2;
            int topY = (viewHeight - diameter) / 2;
            int bottomY = viewHeight - topY;
            int rightX = viewWidth - leftX;

            // one full turn every 1.5 seconds
            float delta = 360f / (fps * 1.5f);

            // At fps 60 the start moves 4 degrees per frame; the sweep is the start plus 270,
            // wrapped, so its length changes as it turns, and a start of 100 gives a sweep of 10.
            sweepAngle = sweepAngle + delta;
            float angle = 270f + sweepAngle;

            while (sweepAngle > 360) {
                sweepAngle = sweepAngle - 360;
            }
            while (angle > 360) {
                angle = angle - 360;
            }

            RectF rect = new RectF(leftX, topY, rightX, bottomY);
            canvas.drawArc(rect, sweepAngle, angle, false, busyPaint);
        }

        // The check bitmap is drawn at its own pixel size on top of the circle; nothing scales it
        // to the radius.
        if (this.achievement) {
            int radius = Math.min(viewHeight, viewWidth) / 4; // 짧은 변의 1/4 크기를 반지름으로 설정합니다.
            int leftX = (viewWidth ) / 2; // 중심 X 좌표
            int topY = (viewHeight ) / 2; // 중심 Y 좌표

            // 원을 그리기
            canvas.drawCircle(leftX, topY, radius, achievementPaint);

            // Bitmap을 원의 중심에 그리기
            if (achievementBitmap != null) {
                int bitmapLeft = (viewWidth - achievementBitmap.getWidth()) / 2 ;
                int bitmapTop = (viewHeight  - achievementBitmap.getHeight()) / 2 ;
                int bitmapRight = (viewWidth + achievementBitmap.getWidth() ) / 2 ;
                int bitmapBottom = (viewHeight + achievementBitmap.getHeight()) / 2;

                android.graphics.Rect dst = new android.graphics.Rect(bitmapLeft, bitmapTop, bitmapRight, bitmapBottom);
                canvas.drawBitmap(achievementBitmap, null, dst, null);
            }
        }


        // Same layout and paint as the achievement overlay; if both flags are set in one frame,
        // the update badge is drawn on top.
        if (updateBitmapFlag){
            int s = Math.min(viewHeight,viewWidth)/4;
            canvas.drawCircle(viewWidth/2,viewHeight/2,s, achievementPaint);
            if (updateBitmap != null){
                Rect dst = new Rect((viewWidth - updateBitmap.getWidth()) / 2, (viewHeight - updateBitmap.getHeight()) / 2,
                        (viewWidth + updateBitmap.getWidth()) / 2, (viewHeight + updateBitmap.getHeight()) / 2);
                canvas.drawBitmap(updateBitmap, null, dst,null);
            }
        }

        // After more than a second, fps takes the count of frames drawn since the last reset.
        frameCount++;
        if (now > lastFpsTime + 1000000000 /* 1 sec */) {
            lastFpsTime = now;
            fps = frameCount;
            frameCount = 0;
        }
    }

    /**
     * The first pass with inJustDecodeBounds only fills the size fields; the second decodes pixels
     * at the sample size chosen from them.
     */
    private static Bitmap decodeScaledBitmap (Resources res, int id, int rw, int rh) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        options.inSampleSize = calculateInSampleSize(options, rw, rh);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Decodes the current frame from its resource on every call and fits it to at most the view
     * height, keeping the aspect: a 1000 by 2000 bitmap in a 1080 by 1920 view draws 960 by 1920
     * at x offset 60.
     */
    private void drawFrameImage (Canvas canvas) {
        Bitmap b = decodeScaledBitmap(this.getContext().getResources(), frameIds[frameIndex], viewWidth, viewHeight);
        scaledHeight = Math.min(b.getHeight(), viewHeight);
        scaledWidth = (int) (((double) b.getWidth() / (double) b.getHeight()) * (double) scaledHeight);
        offsetY = (viewHeight - scaledHeight) / 2;
        offsetX = (viewWidth - scaledWidth) / 2;
        // Multiplying by a fully transparent color zeroes every pixel, clearing the surface before
        // the new frame.
        canvas.drawColor(0, PorterDuff.Mode.MULTIPLY);
        // While busy, the frame is drawn at alpha 50 so it sits dimmed under the arc.
        canvas.drawBitmap(b, null, new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight), busy ? dimPaint : null);
    }

    /**
     * Maps a ratio of the frame image to view pixels; it is valid only after drawFrameImage has
     * set the drawn size and offsets.
     */
    private int toScreenX(float ratio) {
        return (int) (ratio * scaledWidth) + offsetX;
    }

    private int toScreenY(float ratio) {
        return (int) (ratio * scaledHeight) + offsetY;
    }

    /**
     * True when the speed magnitude lies between about 0.91 and 1.11; the stop, the slowdown and
     * the switch to backward spin all need it.
     */
    private boolean isNearScale() {
        return Math.abs(Math.abs(velocity) - 1.01) < .1;
    }

    private void initView() {
        // Z order on top plus a transparent format lets the surface draw above the window while
        // cleared pixels show what lies behind.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        hintOuterPaint = newPaint(ContextCompat.getColor(getContext(), R.color.s1connector_hint_outer_color));
        hintCorePaint = newPaint(ContextCompat.getColor(getContext(), R.color.s1connector_hint_core_color));

        // Only this paint's alpha takes effect when it is used to draw a bitmap.
        dimPaint = new Paint();
        dimPaint.setAlpha(50);

        busyPaint = newPaint(ContextCompat.getColor(getContext(), R.color.s1connector_hint_busy_circle_color));
        busyPaint.setStyle(Paint.Style.STROKE);
        busyPaint.setStrokeWidth(4);

        achievementPaint = newPaint(ContextCompat.getColor(getContext(), R.color.s1connector_achievement_background_color));

        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                // Only stores the size; the next pass of run uses it.
                viewWidth = width;
                viewHeight = height;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startThread();

                IntentFilter intentFilter = new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE");
                // The receiver lives as long as the surface: registered here, removed in
                // surfaceDestroyed.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceReceiver,intentFilter);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Timber.w("surfaceDestroyed");
                // Clearing surfaceReady ends run after its current pass, and the join blocks until
                // the thread exits, so no canvas is locked after the surface is gone.
                surfaceReady = false;
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceReceiver);
                try {
                    if (t != null) {
                        t.join();
                    }
                } catch (InterruptedException e) {
                    Timber.e(e);
                }
            }
        });
    }

    /**
     * With the power hint off the target frame, marks it pending so drawing keeps spinning toward
     * the power hint frame. Without it, restarts forward spin at velocity −1. At settled speed with the
     * power hint on, the direction becomes backward.
     */
    private void updateHintState() {
        if (powerActive) {
            if (frameIndex != model.getModel().getPowerHintFrame()) {
                hintShown = false;
                powerHintPending = true;
            }
            // Turning the power hint on clears any pass to skip, so the spin stops the first time
            // it reaches the power frame.
            delayFrames = 0;
        } else if (frameIndex != model.getModel().getMainHintFrame()) {
            hintShown = false;
            velocity = -1;
        }
        if (isNearScale() && powerActive) {
            velocity = 1;
        }
    }

    private static final void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Timber.e(e, "Interrupted");
        }
    }

    /**
     * Asks the render loop to end and waits up to about 50 ms in 1 ms sleeps, returning then even
     * if run has not yet set finished; a later startAnimation sets surfaceReady again.
     */
    public void stop() {
        if (finished) {
            return;
        }
        surfaceReady = false;

        for (int i=0; i < 50 && !finished; i++) {
            sleepQuietly(1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While busy every touch is consumed and ignored, so the spin cannot be dragged under the
        // busy arc.
        if (busy) {
            return true;
        }

        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);
        // A touch with the power hint on re-arms the pending state, so the spin heads back to the
        // power hint frame after release.
        if (powerActive) {
            powerHintPending = true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // With a zero delay the first step after release is a single frame, because
                // drawFrame takes no catch-up steps when frameDelay is 0.
                frameDelay = 0;
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Clearing hintShown lets drawFrame resume spinning after release and ease back to
                // the target frame.
                hintShown = false;
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second; a move below 10 px/s changes nothing.
                velocityTracker.computeCurrentVelocity(1000);
                float xvel = velocityTracker.getXVelocity(pointerId);
                float vxvel = Math.abs(xvel);
                if (vxvel > 10) {
                    // momentum scrolling
                    int dir = xvel > 0 ? 1 : -1;
                    // Above 500 px/s the magnitude becomes 500 over the drag speed, floored at
                    // 1/8: 1500 px/s gives 1/3, 5000 px/s gives 0.125. Between 10 and 500 px/s
                    // only the direction changes.
                    if (vxvel > 500) {
                        double factor = vxvel / 500.0f;
                        if (factor > 8.0) {
                            factor = 8.0;
                        }
                        velocity = 1 / Math.abs(factor);
                        if (velocity == 0)
                            velocity = .0001;
                    }
                    int frameshift;
                    synchronized (lock) {
                        // A leftward drag (negative xvel) makes velocity negative, so frameIndex
                        // rises; the drag also steps vxvel/500 frames at once, at least one, so
                        // 1500 px/s moves 3 frames.
                        velocity = Math.abs(velocity) * dir;
                        frameshift = (int) (vxvel / 500.0f);
                        if (frameshift < 1)
                            frameshift = 1;
                    }
                    advanceFrame(frameshift);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Any release while the update badge shows counts as acknowledging the update,
                // even one ending a drag.
                if (updateBitmapFlag){
                    Intent intent = new Intent("com.fenbevex.sealoneble.views.topview.USER_ACKNOWLEDGED_UPDATE");
                    intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE",device);
                    intent.putExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION",updateVersion);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }

                touching = false;
                velocityTracker.clear();
                break;
        }
        return true;
    }
    /**
     * Must be called before drawing starts: drawFrame, advanceFrame and the hint setters all read
     * model or frameIds.
     */
    public void setModel(BleDeviceType model) {
        this.model = model;
        frameIds = model.getFrameIds();
    }

    public void setPaused (boolean p) {
        this.paused = p;
    }

    @Override
    public void run() {
        // Each pass locks a canvas, draws and posts, then sleeps; with the spin stopped and no
        // hint, busy, suspend or pause in effect, a pass is padded to 250 ms, about 4 frames per
        // second.
        finished = false;
        while (surfaceReady) {
            long ts = System.nanoTime();
            Canvas canvas;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Hardware canvas locking exists from API 26; older versions use a software
                // canvas.
                canvas = holder.lockHardwareCanvas();
            } else {
                canvas = holder.lockCanvas();
            }
            // A null canvas skips drawing for this pass but the loop goes on.
            if (canvas != null) {
                drawFrame(canvas);
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (java.lang.IllegalArgumentException e) {
                    Timber.e(e);
                    // A failed post ends the loop.
                    break;
                }
            }
            // surfaceReady is checked after each blocking step so a destroy request ends the loop
            // without another draw.
            if (!surfaceReady)
                break;
            ts = System.nanoTime() - ts;
            if (hintShown && !mainHintActive && !powerActive && !busy && !suspended && !paused && ts < 250000000) {
                // A 10 ms pass sleeps a further 240 ms here, plus the 5 ms below.
                sleepQuietly((250000000 - ts) / 1000000);
            }
            if (!surfaceReady)
                break;
            sleepQuietly(5);
        }
        finished = true;
    }

    public void setSuspended (boolean s) {
        this.suspended = s;
    }

    public void setAchievement(boolean achievement) {
        this.achievement = achievement;

        // achievement가 활성화될 때 이미지 리소스를 Bitmap으로 로드합니다.
        if (achievement) {
            // Decoded again on each enabling call and dropped to null when disabled.
            achievementBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_check_achieve);
        } else {
            achievementBitmap = null; // 필요 없을 때 null로 설정
        }

    }

    public void setBusy (boolean b) {
        this.busy = b;
    }

    /**
     * Device and version are stored as given in both cases; after setUpdateState(false, null,
     * null) the receiver's device test fails, so later disconnects are ignored.
     */
    public void setUpdateState (boolean f, BluetoothDevice device, String version)  {
        this.updateBitmapFlag = f;
        this.device = device;
        this.updateVersion = version;
        if (f){
            updateBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_update_arrows);
        } else {
            updateBitmap = null;
        }
    }


    /**
     * Clears pause and turns the power hint off. Spinning restarts forward unless already on the
     * main hint frame.
     */
    public void setMainHint(boolean m) {
        this.paused = false;
        this.mainHintActive = m;
        // With the power hint off, updateHintState takes its main-frame branch, restarting at
        // velocity -1 when away from the main hint frame.
        setPowerHint(false);
        if (frameIndex != model.getModel().getMainHintFrame()) { // start from proper position
            velocity = -1;
            hintShown = false;
        }
    }

    public void setPowerHint(boolean h) {
        // Clears suspended; turning the hint on resets delayFrames in updateHintState and, when
        // off the power frame, marks it pending so drawFrame targets that frame.
        this.suspended = false;
        this.powerActive = h;
        updateHintState();
        if (h && frameIndex != model.getModel().getPowerHintFrame()) {
            hintShown = false;
        }
    }

    public void startAnimation(boolean rotate) {
        // The first call enables animation; with rotate, the first arrival at the target frame is
        // passed over, giving one more turn before the stop. Later calls only set surfaceReady
        // again, undoing stop, and restart the thread if none is alive.
        if (!started) {
            started = true;
            animationEnabled = true;
            if (rotate) {
                Timber.d("rotate!");
                delayFrames = 1;
            } else {
                delayFrames = 0;
            }
        } else {
            surfaceReady = true;
        }
        startThread();
    }

    /**
     * Clears the update badge when the stored update device reports DISCONNECTED in a device state
     * broadcast.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            DeviceState deviceState = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");

            // Devices are matched by address string.
            if (device != null && deviceState != null &&
                    DeviceState.DISCONNECTED == deviceState && TopSurfaceView.this.device != null &&
                    TopSurfaceView.this.device.getAddress().equals(device.getAddress())) {
                // the device awaiting the update disconnected: drop the update state
                setUpdateState(false,null,null);
            }
        }
    };


}

/*
 * Custom view that fits a photo centred in its bounds and lays a GPU-filtered copy over it at
 * adjustable opacity. The copy can cover the whole photo or be clipped to a circle, square or
 * triangle in the photo's centre, and three pulsing dots show while a filter is computed.
 * setImageBitmap stores the photo, and onMeasure with configure derive the scale and offset.
 * setImageFilter queues an ApplyFilterTask, which renders off-screen in the background, then
 * stores filteredPhoto and redraws. Every onDraw also paints the unscaled frame into a capture
 * bitmap, which getCapture exposes; onDestroy recycles the bitmaps.
 */
package com.welrovik.ultralabtools.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class FilteredView extends View implements View.OnTouchListener {

    /**
     * Starting dot scale copied into scaleFloats when the view is built; changing it later does
     * not touch the array.
     */
    public float SCALE = 1;

    /**
     * Shape bounds in photo pixels, not view pixels: a centred square whose side is a quarter of
     * the photo width, built once on the first successful configure.
     */
    private RectF baseRect;
    private List<Animator> animators;
    private Paint paint;
    private Paint progressPaint;

    private Bitmap photo;

    private Bitmap filteredPhoto;

    /**
     * Offset and factor that map photo pixels to view pixels, written by configure.
     */
    private float startX, startY;
    private float scale;


    public enum Mode {
        NONE,
        CIRCLE,
        RECTANGLE,
        TRIANGLE
    }

    public enum AnimStatus{
        START,
        END,
        CANCEL
    }

    private float width;
    private float height;
    /**
     * Overlay opacity from 0 to 1. It starts at 0, so a newly applied filter stays invisible until
     * setAlpha raises it.
     */
    private float alpha = 0;
    private Mode mode = Mode.NONE;

    /**
     * Set true when a filter task starts and false on success or cancelTask; it alone decides
     * whether the dots are drawn.
     */
    private boolean isInProgress = false;

    /**
     * Current scale of each of the three dots, written by the animators and read by drawProgress.
     */
    private float[] scaleFloats = new float[]{SCALE, SCALE, SCALE};
    private boolean needConfigure = true;

    /**
     * Each setImageFilter call adds one task, and applyFilter takes the head at once and clears
     * the rest. The queue is therefore normally empty, and a new request replaces the running one.
     */
    private Queue<ApplyFilterTask> filterQueue = new ArrayDeque<>();
    private ApplyFilterTask filterTask;

    private Bitmap capture;
    private Canvas captureCanvas;
    private int progressColor = Color.WHITE;

    public FilteredView(Context context) {
        super(context);
        initialize(null);
    }

    public FilteredView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public FilteredView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so touches are never consumed here.
        return false;
    }

    /**
     * Reads the dot colour from XML, defaulting to white, builds the dot paint and creates the
     * animators. createAnimation starts them, so the dots animate from construction on.
     */
    private void initialize(AttributeSet attrs){
        if (attrs != null){
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FilteredView);
            progressColor = attributes.getColor(R.styleable.FilteredView_filtered_progress_color, Color.WHITE);
        }
        progressPaint();
        animators = createAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Previous size, kept so a change in size can trigger reconfiguration.
        float w = width;
        float h = height;

        // Takes the spec sizes whatever the measure mode, so the view always claims the full size
        // it is offered.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension((int) width, (int) height);

        if ((h != height) || (w != width)){
            needConfigure = true;
        }

        configure();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while there is no photo or it has been recycled.
        if (photo != null && !photo.isRecycled()){
            canvas.save();
            // Shifts to the fitted offset and then scales, so the draw helpers below can work in
            // photo pixel coordinates.
            canvas.translate(startX, startY);
            canvas.scale(scale, scale);

            // draw to the screen and mirror the same frame into the capture bitmap
            switch (mode){
                case NONE:
                    drawNone(canvas);
                    // captureCanvas has no transform, so the capture gets the same frame at the
                    // photo's full resolution.
                    drawNone(captureCanvas);
                    break;
                case CIRCLE:
                    drawCircle(canvas);
                    drawCircle(captureCanvas);
                    break;

                case RECTANGLE:
                    drawRectangle(canvas);
                    drawRectangle(captureCanvas);
                    break;

                case TRIANGLE:
                    drawTriangle(canvas);
                    drawTriangle(captureCanvas);
                    break;
            }

            // Restored before the dots so they are drawn in view coordinates, centred on the view
            // whatever the photo's scale.
            canvas.restore();

            if (isInProgress){
                drawProgress(canvas);
            }
        }
    }

    /**
     * Draws the photo, then the filtered copy clipped to a triangle inside baseRect, with its base
     * along the bottom edge and its apex at the top centre.
     */
    private void drawTriangle(Canvas canvas){
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.save();
        Path clipPath = new Path();
        clipPath.moveTo(baseRect.centerX() - baseRect.width() * 0.5f, baseRect.centerY() + baseRect.height() * 0.5f);
        clipPath.lineTo(baseRect.centerX(), baseRect.centerY() - baseRect.height() * 0.5f);
        clipPath.lineTo(baseRect.centerX() + baseRect.width() * 0.5f, baseRect.centerY() + baseRect.height() * 0.5f);
        clipPath.lineTo(baseRect.centerX() - baseRect.width() * 0.5f, baseRect.centerY() + baseRect.height() * 0.5f);

        clipPath.close();
        // The clip lives only between save and restore, so later draws on this canvas are not
        // clipped.
        canvas.clipPath(clipPath);
        if (filteredPhoto != null){
            canvas.drawBitmap(filteredPhoto, 0, 0, getPaint(alpha));
        }
        canvas.restore();
    }

    /**
     * Same layering as the triangle, with the filtered copy showing only inside baseRect itself.
     */
    private void drawRectangle(Canvas canvas){
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.save();
        Path clipPath = new Path();

        clipPath.addRect(baseRect, Path.Direction.CCW);

        canvas.clipPath(clipPath);
        if (filteredPhoto != null){
            canvas.drawBitmap(filteredPhoto, 0, 0, getPaint(alpha));
        }
        canvas.restore();
    }

    private void drawCircle(Canvas canvas){
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.save();
        Path clipPath = new Path();

        // baseRect is square, so half its height gives the inscribed circle. For a 4000x3000 photo
        // the side is 1000, the centre is (2000, 1500) and the radius is 500.
        clipPath.addCircle(baseRect.centerX(), baseRect.centerY(), baseRect.height()*0.5f, Path.Direction.CCW);

        canvas.clipPath(clipPath);
        if (filteredPhoto != null){
            canvas.drawBitmap(filteredPhoto, 0, 0, getPaint(alpha));
        }
        canvas.restore();
    }

    /**
     * The overlay covers the whole photo with no clip.
     */
    private void drawNone(Canvas canvas){
        if (photo != null){
            canvas.drawBitmap(photo, 0, 0, null);
        }
        if (filteredPhoto != null && !filteredPhoto.isRecycled()){
            canvas.drawBitmap(filteredPhoto, 0, 0, getPaint(alpha));
        }
    }

    /**
     * Three dots of 8dp radius with 4dp gaps. The first centre sits one diameter plus one gap left
     * of the view centre, so the middle dot lands exactly on it. At a density of 2 in a
     * 1080px-wide view, r=16 and the gap is 8, giving centres at 500, 540 and 580.
     */
    private void drawProgress(Canvas canvas){
            float padding = Utils.dpToPx(4, getContext());
            float radius = Utils.dpToPx(8, getContext());
            float startX = width/2f - (radius*2 + padding);
            float startY = height/2f;

            for (int i = 0; i < 3; i++){
                canvas.save();
                float x = startX + i * 2 * radius + i * padding;

                canvas.translate(x, startY);
                canvas.scale(scaleFloats[i], scaleFloats[i]);
                canvas.drawCircle(0,0, radius, progressPaint);

                canvas.restore();
            }

    }

    /**
     * Stores the paint in the field as well as returning it; setProgressColor later relies on that
     * field.
     */
    private Paint progressPaint(){
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        return progressPaint;
    }

    private void configure(){
        // Fits the whole photo inside the view: the side with the smaller view-to-photo ratio fills
        // the view. For a 1080x1920 view and a 4000x3000 photo, scale=0.27, drawn size 1080x810,
        // startX=0, startY=555.
        if (needConfigure && width > 0 && height > 0 && photo != null){
            if (width/photo.getWidth() < height/photo.getHeight()){
                scale = width/photo.getWidth();
            } else {
                scale = height/photo.getHeight();
            }

            startX = (width - photo.getWidth() * scale)*0.5f;
            startY = (height - photo.getHeight() * scale)*0.5f;

            // baseRect is only built when absent, so a later photo of another size keeps the first
            // photo's rectangle.
            float sideSize = photo.getWidth() * 0.25f;
            if (baseRect == null){
                baseRect = new RectF(
                        photo.getWidth()*0.5f - sideSize*0.5f, photo.getHeight()*0.5f - sideSize*0.5f,
                        photo.getWidth()*0.5f + sideSize*0.5f, photo.getHeight()*0.5f + sideSize*0.5f);
            }
            // Cleared so repeated measure passes skip the work until the size or the photo
            // changes.
            needConfigure = false;
        }
    }

    /**
     * Applies to all three dot animators and acts only when an animator's running state differs.
     * END snaps each animator to its final value, leaving the dots at full size, while CANCEL
     * stops them at their current scale.
     */
    public void setAnimationStatus(AnimStatus animStatus){
        if (animators != null){
            int size = animators.size();
            for (int i = 0; i < size; i++){
                Animator animator = animators.get(i);
                boolean isRunning = animator.isRunning();
                switch (animStatus){
                    case START:
                        if (!isRunning){
                            animator.start();
                        }
                        break;

                    case CANCEL:
                        if (isRunning){
                            animator.cancel();
                        }
                        break;

                    case END:
                        if (isRunning){
                            animator.end();
                        }
                        break;
                }

            }
        }
    }

    /**
     * One looping animator per dot, each moving the scale 1 → 0.3 → 1 over 750 ms. Start delays of
     * 120, 240 and 360 ms stagger them into a wave. postInvalidate is used because it is safe from
     * any thread.
     */
    public List<Animator> createAnimation(){
        List<Animator> animators = new ArrayList<>();

        int delays[] = new int[]{120, 240, 360};

        for (int i = 0; i < 3; i++){
            final int index = i;
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.3f, 1f);
            animator.setDuration(750);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setStartDelay(delays[i]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // index is a final copy of the loop counter so each listener writes its own
                    // dot.
                    scaleFloats[index] = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animator.start();
            animators.add(animator);
        }
        return animators;
    }

    /**
     * The photo must not be null. A capture bitmap of the same size and config is made for each
     * new photo. configure does nothing until the view has a measured size; in that case onMeasure
     * finishes the setup. A filteredPhoto from an earlier photo stays until a new filter or
     * removeFilter.
     */
    public void setImageBitmap(Bitmap photo) {
        this.photo = photo;
        this.capture = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), photo.getConfig());
        this.captureCanvas = new Canvas(capture);
        needConfigure = true;
        configure();
        invalidate();
    }

    public void setImageFilter(GPUImageFilter filter){
        setImageFilter(filter, null);
    }

    /**
     * The filter runs on the current photo. A non-null listener receives the result on the main
     * thread only if the task finishes without being cancelled.
     */
    public void setImageFilter(GPUImageFilter filter, OnCompleteListener<Bitmap> listener){
        synchronized (filterQueue){
            filterQueue.add(new ApplyFilterTask(listener, filter));
        }
        applyFilter();
    }

    /**
     * Cancels any running task and starts the head of the queue through Executor with an empty
     * params array, since the task reads its filter from its own field. Everything else still
     * queued is dropped.
     */
    public void applyFilter(){
        if (filterQueue.size() >= 1){
            synchronized (filterQueue){
                cancelTask();
                filterTask = filterQueue.poll();
                Executor.execute(filterTask, new GPUImageFilter[0]);
                filterQueue.clear();
            }
        }
    }

    /**
     * Requests cancellation of the last task and hides the dots; exceptions from cancel are
     * printed and swallowed. Cancelling a task that has already finished has no effect.
     */
    private void cancelTask(){
        if (filterTask != null){
            try {
                filterTask.cancel(true);
            } catch (Exception e){
                e.printStackTrace();
            }
            isInProgress = false;
        }
    }

    /**
     * This overrides View.setAlpha, so it no longer changes the view's own transparency and sets
     * only the overlay opacity. A value of 0.5 gives a paint alpha of (int)(255*0.5) = 127.
     */
    public void setAlpha(float alpha){
        this.alpha = alpha;
        invalidate();
    }

    /**
     * One shared Paint, reused for every overlay draw, with its alpha reset on each call.
     */
    public Paint getPaint(float alpha){
        if (paint == null){
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        paint.setAlpha((int) ((255) * alpha));

        return paint;
    }

    /**
     * Recycles the photo, filtered copy and capture and drops the references; after this onDraw
     * draws nothing because photo is null.
     */
    public void onDestroy(){
        if (photo != null)
        {
            photo.recycle();
            photo = null;
        }

        Runtime.getRuntime().gc();

        if (filteredPhoto != null)
        {
            filteredPhoto.recycle();
            filteredPhoto = null;
        }

        if (capture != null){
            capture.recycle();
            capture = null;
        }

        Runtime.getRuntime().gc();

        Log.d("logd", "onDestroy : destroyed loaded bitmaps");
    }

    /**
     * The live buffer that the last onDraw painted at photo resolution, so later draws change it.
     * It is null before a photo is set and after onDestroy.
     */
    public Bitmap getCapture(){
        return this.capture;
    }

    public void setMode(Mode mode){
        this.mode = mode;
        invalidate();
    }

    public Mode getMode(){
        return this.mode;
    }

    /**
     * Runs one filter over the current photo off the main thread. Its pre and post hooks run on
     * the main thread and drive the progress dots and the overlay swap.
     */
    private class ApplyFilterTask extends AsyncTask<GPUImageFilter, Bitmap, Bitmap>{

        private final OnCompleteListener<Bitmap> listener;
        private final GPUImageFilter filter;

        public ApplyFilterTask(OnCompleteListener<Bitmap> listener, GPUImageFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isInProgress = true;
            // Makes sure the dot animators are running, since an earlier task may have ended them.
            setAnimationStatus(AnimStatus.START);
        }

        @Override
        protected Bitmap doInBackground(GPUImageFilter... params) {
            // retry a few times, freeing memory after each failure
            int iterationCount = 0;
            Bitmap bitmap = null;
            // Up to five attempts. Catching Throwable also catches OutOfMemoryError, and a gc hint
            // follows each failure. If all attempts fail, null is returned; onPostExecute then
            // stores it, which clears the overlay, and passes it to the listener.
            while (iterationCount < 5 && bitmap == null){
                iterationCount++;
                try {
                    // Inside the task this calls the task's own private applyFilter below, not the
                    // view's method of the same name.
                    bitmap = applyFilter();
                } catch (Throwable e) {
                    Runtime.getRuntime().gc();
                }
            }
            return bitmap;
        }

        private Bitmap applyFilter(){
            GPUImageRenderer renderer = new GPUImageRenderer(filter);
            renderer.setRotation(Rotation.NORMAL, false, false);
            renderer.setScaleType(GPUImage.ScaleType.CENTER_CROP);

            // The off-screen buffer is as large as the photo, so the result has the photo's
            // dimensions. With equal sizes, CENTER_CROP neither crops nor pads.
            PixelBuffer buffer = new PixelBuffer(photo.getWidth(), photo.getHeight());
            buffer.setRenderer(renderer);
            renderer.setImageBitmap(photo, false);
            return buffer.getBitmap();
        }

        /**
         * Both cancel callbacks only stop the dots and ask for a redraw; cancelTask has already
         * cleared isInProgress.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            setAnimationStatus(AnimStatus.END);
            postInvalidate();
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            setAnimationStatus(AnimStatus.END);
            postInvalidate();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A cancelled task's result is dropped, so a superseded filter never replaces the
            // newer one's output.
            if (isCancelled()){
                setAnimationStatus(AnimStatus.END);
                postInvalidate();
            } else {
                filteredPhoto = bitmap;
                isInProgress = false;
                setAnimationStatus(AnimStatus.END);
                invalidate();
                if (listener != null){
                    listener.success(bitmap);
                }
            }
        }
    }

    /**
     * Stops any pending filter and frees the overlay bitmap, so only the photo is drawn
     * afterwards.
     */
    public void removeFilter() {
        cancelTask();
        if (filteredPhoto != null){
            filteredPhoto.recycle();
            filteredPhoto = null;
        }
        invalidate();
    }

    /**
     * Updates both the field and the existing paint, so the dots use the new colour from their
     * next draw.
     */
    public void setProgressColor(int color){
        this.progressColor = color;
        progressPaint.setColor(color);
    }
}

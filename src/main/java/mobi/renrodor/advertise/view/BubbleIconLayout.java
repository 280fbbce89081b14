/*
 * Animates bubble pictures rising from the bottom of the view. The first onDraw starts a spawn
 * thread that keeps adding Bubble objects to the shared list at random intervals, each with a
 * random picture, column and speeds. Each onDraw then moves every bubble one step, drops those
 * that leave the allowed area, and draws the rest. While visible, onDraw calls invalidate to keep
 * frames coming. The visible flag follows setVisibility and attach and detach. When visible goes
 * false, the spawn thread exits, clears running and swaps in an empty list, so a later onDraw
 * starts a fresh thread.
 */
package mobi.renrodor.advertise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.renrodor.advertise.R;

/**
 * 气泡图片从底部向上飘动的视图
 * bubble_pic_one ~ bubble_pic_four:气泡使用的四张图片
 */

public class BubbleIconLayout extends View {

    // 气泡Drawable
    private Bitmap bubbleBitmapOne;
    private Bitmap bubbleBitmapTwo;
    private Bitmap bubbleBitmapThree;
    private Bitmap bubbleBitmapFour;

    // 设置随机数
    private Random random = new Random();

    /**
     * Appended to by the spawn thread while onDraw copies and removes on the UI thread.
     */
    private volatile List<Bubble> bubbles = new CopyOnWriteArrayList<Bubble>();
    /**
     * Copied from getWidth and getHeight on every frame, so the spawn thread places new bubbles
     * using the view's current size.
     */
    private volatile int width;
    private volatile int height;

    /**
     * True while a spawn thread is alive; only onDraw sets it, and the thread clears it as it
     * exits.
     */
    private volatile boolean running = false;
    /**
     * Loop condition of the spawn thread and the condition for onDraw to request another frame.
     */
    private volatile boolean visible = true;

    /**
     * Without attributes there are no bubble pictures, so the view draws nothing.
     */
    public BubbleIconLayout(Context context) {
        super(context);
    }

    /**
     * All four bubble_pic attributes must be set to bitmap drawables, because each result is cast
     * to BitmapDrawable and its bitmap is read with no null check.
     */
    public BubbleIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleIconLayout);
        BitmapDrawable drawableOne = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_one);
        BitmapDrawable drawableTwo = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_two);
        BitmapDrawable drawableThree = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_three);
        BitmapDrawable drawableFour = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_four);
        bubbleBitmapOne = drawableOne.getBitmap();
        bubbleBitmapTwo = drawableTwo.getBitmap();
        bubbleBitmapThree = drawableThree.getBitmap();
        bubbleBitmapFour = drawableFour.getBitmap();
        // Returns the TypedArray to the framework, so it has to come after all four reads.
        typedArray.recycle();
    }

    /**
     * Reads the same four attributes as the two-argument constructor, with a default style
     * attribute applied.
     */
    public BubbleIconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleIconLayout);
        BitmapDrawable drawableOne = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_one);
        BitmapDrawable drawableTwo = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_two);
        BitmapDrawable drawableThree = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_three);
        BitmapDrawable drawableFour = (BitmapDrawable) typedArray.getDrawable(R.styleable.BubbleIconLayout_bubble_pic_four);
        bubbleBitmapOne = drawableOne.getBitmap();
        bubbleBitmapTwo = drawableTwo.getBitmap();
        bubbleBitmapThree = drawableThree.getBitmap();
        bubbleBitmapFour = drawableFour.getBitmap();
        typedArray.recycle();
    }

    /**
     * Only changes the flag; the spawn thread notices it when its loop next checks, which is after
     * a pause of at most 200 ms.
     */
    private void setIsVisible(boolean visible){
        this.visible = visible;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Only the first bitmap is checked; a view built without attributes has all four null and
        // returns here before any thread starts.
        if (bubbleBitmapOne == null) return;
        width = getWidth();
        height = getHeight();
        // Starts the spawn thread once; later frames skip this until that thread has exited and
        // cleared running.
        if (!running) {
            running = true;
            new Thread() {
                public void run() {
                    while (visible) {
                        // nextInt(3) * 100 gives a pause of 0, 100 or 200 ms, about 100 ms on
                        // average, so roughly ten bubbles a second.
                        try {
                            //气泡产生的间隔
                            Thread.sleep(random.nextInt(3) * 100);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                        Bubble bubble = new Bubble();
                        // picture is 0 to 3, selecting the first to fourth image in onDraw.
                        int picture = random.nextInt(4);
                        float speedFactor = random.nextFloat();
                        // Rejection loop keeps speedFactor at 0.2 or more, so the upward speed
                        // speedFactor * 5 lies in [1, 5) pixels per frame and is never zero.
                        while (speedFactor * 5 < 1) {
                            speedFactor = random.nextFloat();
                        }
                        bubble.setFlag(picture);
                        bubble.setSpeedY(speedFactor * 5);

                        // Column 0 puts the bubble at x = width, and columns 1 and 2 at one and
                        // two thirds; integer division means width 1000 gives 1000, 333 or 666.
                        int col = random.nextInt(3);
                        switch (col) {
                            case 0:
                                bubble.setX(width);
                                break;
                            case 1:
                                bubble.setX(width/3);
                                break;
                            case 2:
                                bubble.setX(width/3 * 2);
                                break;
                            case 3:
                                bubble.setX(width);
                                break;
                        }

                        // Starts at the bottom edge; y drops by speedY on each frame.
                        bubble.setY(height);
                        float driftFactor = random.nextFloat();
                        // Rejects exactly 0.5 so the horizontal speed (driftFactor - 0.5) * 5 is
                        // never zero; it lies in (-2.5, 2.5) pixels per frame.
                        while (driftFactor - 0.5f == 0) {
                            driftFactor = random.nextFloat();
                        }
                        bubble.setSpeedX((driftFactor - 0.5f) * 5);
                        // The copy-on-write list lets this add run while onDraw iterates its own
                        // snapshot.
                        bubbles.add(bubble);
                    }
                    // Clearing running lets a later onDraw start a new thread, and the new empty
                    // list drops every bubble still on screen.
                    running = false;
                    bubbles = new CopyOnWriteArrayList<Bubble>();
                }
            }.start();
        }
        // Iterating a snapshot keeps the removals below from disturbing the loop; position changes
        // still reach the live list because both hold the same Bubble objects.
        List<Bubble> bubbleTmp = new ArrayList<Bubble>(bubbles);
        for (Bubble bubble : bubbleTmp) {
            // The four cases differ only in which bitmap supplies the half-width and is drawn.
            switch (bubble.getFlag()) {
                case 0:
                    // A bubble within half a bitmap width of either side is removed without
                    // drawing; with a 60 px bitmap and width 900, that means x <= 30 or x >= 870.
                    if (bubble.getX() - bubbleBitmapOne.getWidth() / 2 <= 0) {
                        bubbles.remove(bubble);
                    } else if (bubble.getX() + bubbleBitmapOne.getWidth() / 2 >= width) {
                        bubbles.remove(bubble);
                    } else {
                        // The horizontal step is clamped between half-width and width minus
                        // half-width, and a bubble clamped onto either limit fails the edge checks
                        // above on the next frame and is removed.
                        if (bubble.getX() + bubble.getSpeedX() <= bubbleBitmapOne.getWidth() / 2) {
                            bubble.setX(bubbleBitmapOne.getWidth() / 2);
                        } else if (bubble.getX() + bubble.getSpeedX() >= width - bubbleBitmapOne.getWidth() / 2) {
                            bubble.setX(width - bubbleBitmapOne.getWidth() / 2);
                        } else {
                            bubble.setX(bubble.getX() + bubble.getSpeedX());
                        }
                        // Moves up by speedY; when one more step would reach the top (y - speedY
                        // <= 0) the bubble is removed, but it is still drawn in this frame.
                        bubble.setY(bubble.getY() - bubble.getSpeedY());
                        if (bubble.getY() - bubble.getSpeedY() <= 0) {
                            bubbles.remove(bubble);
                        }
                        // A bubble removed just above gives index -1 and nothing is written;
                        // otherwise set stores the same object back in its place.
                        int index = bubbles.indexOf(bubble);
                        if ((index >= 0) && (index < bubbles.size())) {
                            bubbles.set(index, bubble);
                        }
                        // drawBitmap treats x and y as the top-left corner, so the picture spans x
                        // to x plus its width rather than centring on x.
                        canvas.drawBitmap(bubbleBitmapOne, bubble.getX(), bubble.getY(), null);
                    }
                    break;
                case 1:
                    if (bubble.getX() - bubbleBitmapTwo.getWidth() / 2 <= 0) {
                        bubbles.remove(bubble);
                    } else if (bubble.getX() + bubbleBitmapTwo.getWidth() / 2 >= width) {
                        bubbles.remove(bubble);
                    } else {
                        if (bubble.getX() + bubble.getSpeedX() <= bubbleBitmapTwo.getWidth() / 2) {
                            bubble.setX(bubbleBitmapTwo.getWidth() / 2);
                        } else if (bubble.getX() + bubble.getSpeedX() >= width - bubbleBitmapTwo.getWidth() / 2) {
                            bubble.setX(width - bubbleBitmapTwo.getWidth() / 2);
                        } else {
                            bubble.setX(bubble.getX() + bubble.getSpeedX());
                        }
                        bubble.setY(bubble.getY() - bubble.getSpeedY());
                        if (bubble.getY() - bubble.getSpeedY() <= 0) {
                            bubbles.remove(bubble);
                        }
                        int index = bubbles.indexOf(bubble);
                        if ((index >= 0) && (index < bubbles.size())) {
                            bubbles.set(index, bubble);
                        }
                        canvas.drawBitmap(bubbleBitmapTwo, bubble.getX(), bubble.getY(), null);
                    }
                    break;
                case 2:
                    if (bubble.getX() - bubbleBitmapThree.getWidth() / 2 <= 0) {
                        bubbles.remove(bubble);
                    } else if (bubble.getX() + bubbleBitmapThree.getWidth() / 2 >= width) {
                        bubbles.remove(bubble);
                    } else {
                        if (bubble.getX() + bubble.getSpeedX() <= bubbleBitmapThree.getWidth() / 2) {
                            bubble.setX(bubbleBitmapThree.getWidth() / 2);
                        } else if (bubble.getX() + bubble.getSpeedX() >= width - bubbleBitmapThree.getWidth() / 2) {
                            bubble.setX(width - bubbleBitmapThree.getWidth() / 2);
                        } else {
                            bubble.setX(bubble.getX() + bubble.getSpeedX());
                        }
                        bubble.setY(bubble.getY() - bubble.getSpeedY());
                        if (bubble.getY() - bubble.getSpeedY() <= 0) {
                            bubbles.remove(bubble);
                        }
                        int index = bubbles.indexOf(bubble);
                        if ((index >= 0) && (index < bubbles.size())) {
                            bubbles.set(index, bubble);
                        }
                        canvas.drawBitmap(bubbleBitmapThree, bubble.getX(), bubble.getY(), null);
                    }
                    break;
                case 3:
                    if (bubble.getX() - bubbleBitmapFour.getWidth() / 2 <= 0) {
                        bubbles.remove(bubble);
                    } else if (bubble.getX() + bubbleBitmapFour.getWidth() / 2 >= width) {
                        bubbles.remove(bubble);
                    } else {
                        if (bubble.getX() + bubble.getSpeedX() <= bubbleBitmapFour.getWidth() / 2) {
                            bubble.setX(bubbleBitmapFour.getWidth() / 2);
                        } else if (bubble.getX() + bubble.getSpeedX() >= width - bubbleBitmapFour.getWidth() / 2) {
                            bubble.setX(width - bubbleBitmapFour.getWidth() / 2);
                        } else {
                            bubble.setX(bubble.getX() + bubble.getSpeedX());
                        }
                        bubble.setY(bubble.getY() - bubble.getSpeedY());
                        if (bubble.getY() - bubble.getSpeedY() <= 0) {
                            bubbles.remove(bubble);
                        }
                        int index = bubbles.indexOf(bubble);
                        if ((index >= 0) && (index < bubbles.size())) {
                            bubbles.set(index, bubble);
                        }
                        canvas.drawBitmap(bubbleBitmapFour, bubble.getX(), bubble.getY(), null);
                    }
                    break;
            }
        }
        // Requesting the next frame only while visible keeps the animation looping; once hidden,
        // drawing stops until something invalidates the view again.
        if (visible) {
            invalidate();
        }
    }

    /**
     * Detached from its window the view stops spawning like a hidden one; attached again it
     * follows its visibility.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setIsVisible(getVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        setIsVisible(false);
        super.onDetachedFromWindow();
    }

    /**
     * 设置View的可见性
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        setIsVisible(visibility == VISIBLE);
        // The redraw restarts spawning when the view is shown after the old thread has exited; if
        // the old thread is still sleeping, it sees visible as true again and carries on.
        invalidate();
    }

    /**
     * One bubble's mutable state: flag picks picture 0 to 3, x and y give its drawing position,
     * and speedx and speedy are its per-frame step in pixels.
     */
    private class Bubble {
        private int flag;
        private float x, y;
        private float speedx;
        private float speedy;


        public int getFlag() {
            return flag;
        }

        public float getSpeedX() {
            return speedx;
        }

        public float getSpeedY() {
            return speedy;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setSpeedX(float speedx) {
            this.speedx = speedx;
        }

        public void setSpeedY(float speedy) {
            this.speedy = speedy;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

}

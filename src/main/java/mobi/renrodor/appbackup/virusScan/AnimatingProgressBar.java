/*
 * Eases a ProgressBar's primary and secondary values toward each new target instead of jumping,
 * using one reusable ValueAnimator for each value. Each setter cancels its running animator, then
 * either applies the value at once or retargets the animator from the value now shown and starts
 * it. Animation frames write through the ProgressBar setters, so the overrides here are not
 * re-entered. An optional count scales max and both values by the same factor, and both animators
 * are cancelled on detach.
 */
package mobi.renrodor.appbackup.virusScan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

public class AnimatingProgressBar extends ProgressBar
{
    // Interpolator
    private final static Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Built on the first animated call and kept; later calls retarget it with setIntValues rather
     * than making a new one.
     */
    private ValueAnimator progressAnimator;
    private ValueAnimator secondaryAnimator;

    // Properties
    private boolean animate = true;
    /**
     * Zero or less turns scaling off. Example: with 10, setMax(5) stores 50 and setProgress(3)
     * aims at 30.
     */
    private int animateCount = 0;

    public AnimatingProgressBar(Context context)
    {
        super(context);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AnimatingProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Stops the animators so they no longer push frames into a detached view; they are kept, and
     * the next setter call starts them again.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(progressAnimator != null)
        {
            progressAnimator.cancel();
        }
        if(secondaryAnimator != null)
        {
            secondaryAnimator.cancel();
        }
    }

    public void setAnimate(boolean animate)
    {
        this.animate = animate;
    }

    /**
     * A count above zero multiplies max, progress and secondary progress by the same factor, which
     * gives the animator finer integer steps.
     */
    public void setAnimateCount(int count)
    {
        this.animateCount = count;
    }

    @Override
    public synchronized void setMax(int max)
    {
        // Set the count before calling setMax: the max is scaled once here, while progress values
        // are scaled on every call.
        if(animateCount > 0)
            super.setMax(max*animateCount);
        else
            super.setMax(max);
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        if(animateCount > 0)
            progress = animateCount*progress;
        // There is only one animator per bar. Cancelling it first stops an older run from fighting
        // the new target, or from undoing a value set at once below.
        if(progressAnimator != null)
        {
            progressAnimator.cancel();
        }
        // A zero target is applied at once, so resetting the bar to empty never animates
        // backwards.
        if(!animate || progress == 0)
        {
            super.setProgress(progress);
            return;
        }
        if(progressAnimator == null)
        {
            progressAnimator = ValueAnimator.ofInt(getProgress(), progress);
            progressAnimator.setInterpolator(INTERPOLATOR);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    AnimatingProgressBar.super.setProgress((Integer) valueAnimator.getAnimatedValue());
                }
            });
        }
        else
        {
            // Starting from getProgress picks up the value a just-cancelled run reached, so
            // retargeting mid-animation continues from there.
            progressAnimator.setIntValues(getProgress(), progress);
        }

        progressAnimator.start();

    }

    @Override
    public synchronized void setSecondaryProgress(int secondaryProgress)
    {
        if(animateCount > 0)
            secondaryProgress = animateCount*secondaryProgress;
        if(secondaryAnimator != null)
        {
            secondaryAnimator.cancel();
        }
        // Unlike the primary value, a zero target is animated here too.
        if(!animate)
        {
            super.setSecondaryProgress(secondaryProgress);
            return;
        }
        if(secondaryAnimator == null)
        {
            secondaryAnimator = ValueAnimator.ofInt(getSecondaryProgress(), secondaryProgress);
            secondaryAnimator.setInterpolator(INTERPOLATOR);
            secondaryAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    AnimatingProgressBar.super.setSecondaryProgress((Integer) valueAnimator.getAnimatedValue());
                }
            });
        }
        else
        {
            secondaryAnimator.setIntValues(getSecondaryProgress(), secondaryProgress);
        }
        secondaryAnimator.start();
    }

    /**
     * With animate true this goes through setProgress, which still obeys the animate field and the
     * count. The false branch cancels only the primary animator and passes the value to
     * ProgressBar without the count factor.
     */
    public synchronized void setProgressAnimated(int progress, boolean animate)
    {
        if(animate)
        {
            setProgress(progress);
        }
        else
        {
            if(progressAnimator != null)
            {
                progressAnimator.cancel();
            }
            super.setProgress(progress);
        }
    }
}

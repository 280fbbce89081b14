/*
 * Animates a view's layout width and height linearly from its size at construction to a given
 * target, requesting a new layout every frame.
 */
package mobi.renrodor.appbackup.backup;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SizeAnimation extends Animation
{
	private View target;

	private int startWidth;

	private int startHeight;

	private int targetWidth;

	private int targetHeight;

	public SizeAnimation(View target, int width, int height)
	{
		this.target = target;
		this.targetWidth = width;
		this.targetHeight = height;
		startWidth = target.getWidth();
		// Captured at construction, so the view must already be laid out; before that both start
		// values are 0.
		startHeight = target.getHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Worked case, from 200 to 70 at time 0.5: 200 + (int)(-130 * 0.5) = 135.
		int newW = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
		int newH = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
		target.getLayoutParams().width = newW;
		target.getLayoutParams().height = newH;
		target.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}
}

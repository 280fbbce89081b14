/*
 * Draws a circular progress ring with a centered percentage label, and switches to plain image
 * drawing once an image resource has been set. Colors and stroke width come from the
 * CircleProgressbar attributes. The constructor builds the paints once from those values, and
 * setProgress triggers a redraw.
 */
package mobi.renrodor.appbackup.backup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import mobi.elrora.appbackup.R;

public class CircleProgressBar extends AppCompatImageView
{
	private int progress;
	private int strokeWidth;
	private int progressColor;

	private int textColor;

	private int backgroundColor;
	/**
	 * -1 until setImageResource is called; any positive id then makes onDraw draw the image
	 * instead of the ring.
	 */
	private int imageResId = -1;
	private Paint progressPaint;
	private Paint backgroundPaint;
	private Paint textPaint;
	private float textWidth;
	private float textOffset;

	public CircleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readStyle(context, attrs);
		initPaints();
	}

	private void readStyle(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressbar, 0, 0);
		// Read as a plain integer and used as a pixel width; 5 when the attribute is missing.
		strokeWidth = typedArray.getInteger(R.styleable.CircleProgressbar_cpb_strokeWidth, 5);
		progressColor = typedArray.getColor(R.styleable.CircleProgressbar_cpb_progressColor, Color.RED);
		textColor = typedArray.getColor(R.styleable.CircleProgressbar_cpb_textColor, Color.WHITE);
		backgroundColor = typedArray.getColor(R.styleable.CircleProgressbar_cpb_backgroundColor, 0xffe8e8e8);
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// once a drawable has been set, show it instead of the progress ring
		if (imageResId > 0)
		{
			super.onDraw(canvas);
			return;
		}
		// The ring is sized from the width and inset by the stroke width: for a 200 px wide view
		// with stroke 5, radius is 95 and the arc rect spans 5 to 195 around the center.
		int radius = getWidth() / 2 - strokeWidth;
		// A negative progress draws nothing.
		if (progress >= 0)
		{
			RectF rect = new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius);
			canvas.drawArc(rect, 0, 360, false, backgroundPaint);

			// Starts at -90 degrees, the top, and sweeps clockwise; progress 37 gives 133.2
			// degrees.
			float sweepAngle = (float) progress / 100 * 360;
			canvas.drawArc(rect, -90, sweepAngle, false, progressPaint);
			String text = progress + "%";
			textWidth = textPaint.measureText(text, 0, text.length());
			// textOffset is the full text height, so adding a quarter of it lowers the baseline
			// slightly below center.
			canvas.drawText(text, getWidth() / 2 - textWidth / 2, getHeight() / 2 + textOffset / 4, textPaint);
		}
	}

	@Override
	public void setImageResource(@DrawableRes int resId)
	{
		super.setImageResource(resId);
		this.imageResId = resId;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		// postInvalidate lets this be called from a non-UI thread.
		postInvalidate();
	}

	private void initPaints()
	{
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setDither(true);
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(strokeWidth);
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setStrokeWidth(strokeWidth);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(textColor);
		// Text size is in pixels, so the label does not scale with screen density.
		textPaint.setTextSize(36);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		textOffset = fontMetrics.descent + Math.abs(fontMetrics.ascent);
	}
}

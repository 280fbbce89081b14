/*
 * Horizontal storage bar drawn as two filled rectangles across the view's full height: the used
 * share on the left and the free share on the right. updateUsage sets the share from byte counts,
 * setSizeTexts fills two child labels found after inflation, and onDraw paints from the stored
 * share.
 */
package mobi.renrodor.appbackup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.elrora.appbackuppro.R;

public class StorageStatusBar extends LinearLayout {
	
	private float usedRatio;
	TextView totalSizeView ;
	TextView availSizeView;
	final Paint paint = new Paint();
	final Rect barRect = new Rect();
	
	public StorageStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this turns drawing on so the bar gets painted.
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.FILL);
	}

	public void updateUsage(long total, long avail) {
		// For example, total 100 and avail 25 give 0.75. Nothing here triggers a redraw, so the
		// bar shows the new share the next time it is drawn.
		usedRatio = ((float) total - avail) / (float) total;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		barRect.top = 0;
		barRect.bottom = getHeight();
		
		int used = 0;
		int free = 0;
		// For example, width 200 and ratio 0.75 give used 150 and free 50: [0,150) is filled with
		// the used color and [150,200) with the free color, and each part is skipped when it is
		// empty.
		used = (int)(usedRatio*width);
		free = width - used;
		if (used > 0) {
			barRect.left = 0;
			barRect.right = used;
			paint.setColor(0xFFFF8080);
			canvas.drawRect(barRect, paint);
		}
		
		if (used < width) {
			barRect.left = used;
			barRect.right = used + free;
			paint.setColor(0xFF80FF80);
			canvas.drawRect(barRect, paint);
		}
		
	}
	
	@Override
	protected void onFinishInflate() {
		// The labels exist only after inflation, so setSizeTexts must not be called before this.
		totalSizeView = (TextView) findViewById(R.id.total_size_textview);
		availSizeView = (TextView) findViewById(R.id.avail_size_textview);
		super.onFinishInflate();
	}
	
	public void setSizeTexts(String totalSize, String availSize) {
		totalSizeView.setText(getContext().getString(R.string.total)+": "+totalSize);
		availSizeView.setText(getContext().getString(R.string.avail)+": "+availSize);
	}
}

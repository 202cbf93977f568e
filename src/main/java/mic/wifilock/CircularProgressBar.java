/*
 * Draws a circular progress gauge. A full background ring sits under a progress arc that starts at
 * the top and sweeps clockwise in proportion to progress out of max, with two centred lines of
 * text. Every setter stores its value in a field or in one of the four Paint objects and then
 * calls invalidate, so the next onDraw picks up the change. animateProgressTo drives setProgress
 * through a ValueAnimator, one frame at a time. The paints and the bounds rectangle are allocated
 * once and reused on every draw.
 */
package mic.wifilock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with a progress arc of progress out of max, and a title and a subtitle in its middle.
 * Widths and text sizes are in pixels.
 */
public class CircularProgressBar extends View {

	/** Told when animateProgressTo reaches its end value. */
	public interface ProgressAnimationListener {
		void onAnimationFinish();
	}

	/**
	 * Stroke widths stay 0 until setBackgroundWidth or setProgressWidth is called, and Android
	 * draws a zero-width stroke as a one-pixel hairline.
	 */
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Filled in again on every onDraw, so drawing allocates nothing.
	 */
	private final RectF circleBounds = new RectF();

	private String title = "";
	private String subTitle = "";
	/**
	 * Divisor of the sweep angle. progress is never clamped against it, so values are drawn
	 * exactly as set.
	 */
	private int max = 100;
	private int progress;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		titlePaint.setColor(Color.DKGRAY);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		subtitlePaint.setColor(Color.GRAY);
		subtitlePaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBackgroundWidth(float width) {
		backgroundPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setProgressWidth(float width) {
		progressPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setTitleSize(float size) {
		titlePaint.setTextSize(size);
		invalidate();
	}

	public void setSubtitleSize(float size) {
		subtitlePaint.setTextSize(size);
		invalidate();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/** Animates the progress from start to end (API 11 and up). */
	public void animateProgressTo(int start, int end, final ProgressAnimationListener listener) {
		// ofInt produces whole-number steps from start to end. Each update calls setProgress,
		// which stores the value and redraws.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setProgress((Integer) animation.getAnimatedValue());
			}
		});
		// A null listener only skips the end callback; the animation still runs.
		if (listener != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					listener.onAnimationFinish();
				}
			});
		}
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the bounds, so half of the wider stroke is kept inside.
		float inset = Math.max(backgroundPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
		circleBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
		// Starts at -90 degrees (twelve o'clock) and sweeps clockwise. The 360f makes the product
		// a float so integer division cannot truncate it: progress 67 of max 270 gives 360 * 67 /
		// 270 ≈ 89.3 degrees.
		canvas.drawArc(circleBounds, -90, 360f * progress / max, false, progressPaint);

		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		// The title's baseline sits on the vertical centre and the subtitle's is one subtitle text
		// size lower. On a 200-pixel-high view with size 20, the subtitle lands at y = 120.
		canvas.drawText(title, x, y, titlePaint);
		canvas.drawText(subTitle, x, y + subtitlePaint.getTextSize(), subtitlePaint);
	}
}

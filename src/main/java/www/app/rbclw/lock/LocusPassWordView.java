package www.app.rbclw.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 gesture pattern drawn by touch. The points are numbered 0 to 8, row by row; the
 * pattern's password is the picked point numbers in order, e.g. "0124".
 *
 * When the finger lifts, the view calls isSucc(matched) (matched: the pattern equals the password
 * set by resetPassWord) and then onComplete(password). isSucc returns true to keep the finished
 * pattern on screen; false lets the view clear it after a short pause (shown red first if the
 * listener called markError).
 */
public class LocusPassWordView extends View {

	public interface OnCompleteListener {
		boolean isSucc(boolean isSucc);

		void onComplete(String password);
	}

	/** Fewest points a pattern must have. */
	private static final int MIN_POINTS = 1;
	/** How long a finished pattern stays before it is cleared. */
	private static final long CLEAR_DELAY = 800;

	private static final int COLOR_NORMAL = Color.LTGRAY;
	private static final int COLOR_SELECTED = 0xFF2E9BE8;
	private static final int COLOR_ERROR = Color.RED;

	private OnCompleteListener mCompleteListener;
	private String password = "";

	private final List<Integer> selected = new ArrayList<Integer>();
	private boolean drawing = false;
	private boolean error = false;
	private float fingerX, fingerY;

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			clearPattern();
		}
	};

	public LocusPassWordView(Context context) {
		this(context, null);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		circlePaint.setStyle(Paint.Style.STROKE);
		dotPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.mCompleteListener = listener;
	}

	/**
	 * Shows the current pattern as wrong; it is cleared after a short pause.
	 */
	public void markError() {
		error = true;
		invalidate();
		removeCallbacks(clearTask);
		postDelayed(clearTask, CLEAR_DELAY);
	}

	/**
	 * Sets the password the view compares patterns with and clears the pattern.
	 */
	public void resetPassWord(String password) {
		this.password = password == null ? "" : password;
		clearPattern();
	}

	private void clearPattern() {
		removeCallbacks(clearTask);
		selected.clear();
		drawing = false;
		error = false;
		invalidate();
	}

	// 格子大小与左上角：点阵在视图中居中，取宽高中较小者
	private float cellSize() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float left() {
		return getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - cellSize() * 3) / 2f;
	}

	private float top() {
		return getPaddingTop()
				+ (getHeight() - getPaddingTop() - getPaddingBottom() - cellSize() * 3) / 2f;
	}

	private float centerX(int index) {
		return left() + cellSize() * (index % 3 + 0.5f);
	}

	private float centerY(int index) {
		return top() + cellSize() * (index / 3 + 0.5f);
	}

	private float radius() {
		return cellSize() * 0.3f;
	}

	/** The point under (x, y), or -1. */
	private int hit(float x, float y) {
		float r = radius();
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	private void addPoint(int index) {
		if (index < 0 || selected.contains(index)) {
			return;
		}
		// 跨过中间点时（同行、同列或对角线），中间点一并选中
		if (!selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			int r1 = last / 3, c1 = last % 3, r2 = index / 3, c2 = index % 3;
			if ((r1 + r2) % 2 == 0 && (c1 + c2) % 2 == 0) {
				int middle = (r1 + r2) / 2 * 3 + (c1 + c2) / 2;
				if (!selected.contains(middle)) {
					selected.add(middle);
				}
			}
		}
		selected.add(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			drawing = true;
			addPoint(hit(fingerX, fingerY));
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				addPoint(hit(fingerX, fingerY));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				drawing = false;
				addPoint(hit(fingerX, fingerY));
				finishPattern();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			break;
		}
		invalidate();
		return true;
	}

	private void finishPattern() {
		if (selected.size() < MIN_POINTS) {
			clearPattern();
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i : selected) {
			sb.append(i);
		}
		String drawn = sb.toString();
		boolean keep = false;
		if (mCompleteListener != null) {
			keep = mCompleteListener.isSucc(password.length() > 0 && password.equals(drawn));
			mCompleteListener.onComplete(drawn);
		}
		if (!keep) {
			removeCallbacks(clearTask);
			postDelayed(clearTask, CLEAR_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(clearTask);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = radius();
		if (r <= 0) {
			return;
		}
		int active = error ? COLOR_ERROR : COLOR_SELECTED;

		// 连线
		linePaint.setColor(active);
		linePaint.setStrokeWidth(r * 0.2f);
		for (int i = 1; i < selected.size(); i++) {
			int a = selected.get(i - 1), b = selected.get(i);
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), linePaint);
		}
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
		}

		// 圆点
		circlePaint.setStrokeWidth(r * 0.08f);
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			circlePaint.setColor(on ? active : COLOR_NORMAL);
			canvas.drawCircle(centerX(i), centerY(i), r, circlePaint);
			dotPaint.setColor(on ? active : COLOR_NORMAL);
			canvas.drawCircle(centerX(i), centerY(i), on ? r * 0.35f : r * 0.15f, dotPaint);
		}
	}
}

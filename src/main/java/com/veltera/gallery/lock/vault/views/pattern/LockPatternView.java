/*
 * Turns touches on a padded 3x3 grid into an ordered list of distinct cells, and draws that list
 * as rings, dots and a connecting trace. Touch events go to handleMove, which finds the cell under
 * the finger with hitCell, adds a skipped middle cell, and appends through addCell. mPattern holds
 * the order and mDrawn holds membership, and every path that adds or resets cells updates both
 * together. The listener is told when a stroke starts, when each cell is added, when the finger
 * lifts, and when the pattern is cleared. setPattern and setDisplayMode let a caller show a stored
 * pattern, play it back over time in onDraw, or mark it wrong.
 */
package com.veltera.gallery.lock.vault.views.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is traced by touch. Each cell a stroke enters is added
 * once; a straight step over an unused cell adds that cell too. Lifting the finger reports the
 * pattern through {@link OnPatternListener#onPatternDetected}.
 */
public class LockPatternView extends View {
    /** Time between cells while a pattern is played in Animate mode. */
    private static final long ANIMATE_STEP_MS = 400;
    /** Share of a cell's side, around its centre, that catches a touch. */
    private static final float HIT_SHARE = 0.7f;

    /**
     * Colour of each cell that is not shown as part of the pattern.
     */
    private static final int COLOR_DOT = 0xFFBDBDBD;
    /**
     * Trace colour used only when the theme's colorAccent does not resolve to a colour int.
     */
    private static final int COLOR_CORRECT = 0xFF2196F3;
    /**
     * Takes the place of the trace colour for the line and the rings in Wrong mode, in stealth
     * mode too.
     */
    private static final int COLOR_WRONG = 0xFFF44336;

    /** A cell of the grid. Instances are shared, so two equal cells are the same object. */
    public static final class Cell {
        /**
         * Filled once in the static block, and of() hands out only these instances. Because of
         * that, Cell needs no equals, and identity lookups such as indexOf in onDraw still find a
         * match.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    CELLS[r][c] = new Cell(r, c);
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Anything outside 0 to 2 throws, so callers such as hitCell must check the range before
         * asking.
         */
        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2)
                throw new IllegalArgumentException("row and column must be 0 to 2: " + row + "," + column);
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    /** How the pattern is shown: as drawn, played back cell by cell, or marked wrong. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they joined the pattern. There are at most nine, since mDrawn lets each
     * cell in only once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(9);
    /**
     * mDrawn[row][column] is true exactly when that cell is in mPattern, so the duplicate checks
     * in setPattern and handleMove need no list search.
     */
    private final boolean[][] mDrawn = new boolean[3][3];
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    /**
     * True from the first cell a stroke enters until lift or cancel. A touch-down on empty space
     * leaves it false, so lifting the finger then reports nothing.
     */
    private boolean mInProgress;
    private boolean mInStealthMode;
    private boolean mTactileFeedback = true;
    /**
     * Last finger position. While a stroke is in progress, onDraw extends the trace from the last
     * cell to this point.
     */
    private float mTouchX;
    private float mTouchY;
    /**
     * Uptime at which Animate playback began; onDraw counts elapsed steps from it.
     */
    private long mAnimateStart;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Resolved once in the constructor, so it does not follow a later theme change.
     */
    private final int mCorrectColor;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setColor(COLOR_DOT);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // the trace takes the theme's accent colour when there is one
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. Only a value typed as a colour int is
        // taken; anything else, such as a colour state list, falls back to COLOR_CORRECT.
        mCorrectColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : COLOR_CORRECT;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /** Adds a haptic tick for every cell added by touch. */
    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    /** In stealth mode the trace is not drawn (except in Wrong mode); touches still build the pattern. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    /** Animate plays the current pattern once, one cell per step. */
    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        // Playback restarts each time Animate is set, even if Animate was already the mode.
        if (displayMode == DisplayMode.Animate)
            mAnimateStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /** A copy of the pattern, in drawing order. */
    public List<Cell> getPattern() {
        return new ArrayList<>(mPattern);
    }

    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        // resetPattern sets the mode to Correct and ends any stroke, so the requested mode is
        // applied only after the cells are in.
        resetPattern();
        for (Cell cell : pattern) {
            // A repeated cell is skipped. Unlike touch input, no middle cells are added and no
            // listener is called, so the list is shown as given.
            if (!mDrawn[cell.row][cell.column]) {
                mDrawn[cell.row][cell.column] = true;
                mPattern.add(cell);
            }
        }
        setDisplayMode(displayMode);
    }

    /** Removes the pattern without telling the listener. */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    /**
     * Used by touch-down, cancel, clearPattern and setPattern. It neither redraws nor notifies the
     * listener; both are left to the caller.
     */
    private void resetPattern() {
        mPattern.clear();
        for (boolean[] row : mDrawn)
            Arrays.fill(row, false);
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED counts as unbounded so that min() picks the constrained side; AT_MOST and
        // EXACTLY both give their size. For example, width EXACTLY 1080 with height UNSPECIFIED
        // measures 1080 by 1080.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(w, h);
        // When both sides are unbounded the view falls back to 240 dp, for example 720 px at
        // density 3.
        if (size == Integer.MAX_VALUE)
            size = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        // A third of the padded width. With a width of 960 and 30 px padding on each side, each
        // cell is 300 px wide.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** The cell whose touch area holds the point, or null. */
    private Cell hitCell(float x, float y) {
        // Before layout the size is zero, so every touch misses instead of dividing by zero.
        float cw = cellWidth(), ch = cellHeight();
        if (cw <= 0 || ch <= 0)
            return null;
        // floor rather than a cast, so a point left of or above the grid gives -1 and is rejected,
        // instead of rounding toward 0.
        int column = (int) Math.floor((x - getPaddingLeft()) / cw);
        int row = (int) Math.floor((y - getPaddingTop()) / ch);
        if (row < 0 || row > 2 || column < 0 || column > 2)
            return null;
        // Only the centre of each cell catches a touch. In a 300 px cell the zone reaches 105 px
        // either side of the centre, so a point 120 px away misses, and a stroke can pass between
        // cells.
        if (Math.abs(x - centerX(column)) > cw * HIT_SHARE / 2 || Math.abs(y - centerY(row)) > ch * HIT_SHARE / 2)
            return null;
        return Cell.of(row, column);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Read before the reset, because resetPattern empties mPattern.
                boolean hadPattern = !mPattern.isEmpty();
                resetPattern();
                // Keeps a scrolling parent from taking over the stroke once it moves.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                handleMove(event.getX(), event.getY());
                // A down on a cell has already sent onPatternStart. So cleared is sent only when
                // an old pattern was wiped and no new one began.
                if (!mInProgress && hadPattern && mListener != null)
                    mListener.onPatternCleared();
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched points are replayed in order, so a fast stroke still enters every cell
                // it crosses.
                for (int i = 0; i < event.getHistorySize(); i++)
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A stroke that never entered a cell ends without a callback.
                if (mInProgress) {
                    mInProgress = false;
                    if (mListener != null)
                        mListener.onPatternDetected(getPattern());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    resetPattern();
                    if (mListener != null)
                        mListener.onPatternCleared();
                }
                break;
            // Other actions are not consumed and cause no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void handleMove(float x, float y) {
        mTouchX = x;
        mTouchY = y;
        Cell cell = hitCell(x, y);
        // Drawn cells are ignored, so crossing back over the pattern adds nothing.
        if (cell == null || mDrawn[cell.row][cell.column])
            return;
        // The first new cell of a stroke starts the pattern and ends any Wrong mode left from an
        // earlier attempt.
        if (!mInProgress) {
            mInProgress = true;
            mDisplayMode = DisplayMode.Correct;
            if (mListener != null)
                mListener.onPatternStart();
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // a straight step of two rows and/or columns passes over the middle cell
            if (dr % 2 == 0 && dc % 2 == 0) {
                // Only even steps get here, so halving is exact. From (0,0) to (2,2) gives (1,1),
                // and from (0,2) to (0,0) gives (0,1). A step such as (0,0) to (1,2) is odd and
                // has no cell between. A middle cell already drawn is not added again.
                int midRow = last.row + dr / 2, midColumn = last.column + dc / 2;
                if (!mDrawn[midRow][midColumn])
                    addCell(Cell.of(midRow, midColumn));
            }
        }
        // The middle cell is added first, so the order follows the finger's path.
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        // FLAG_IGNORE_VIEW_SETTING makes the tick fire even when the view's own haptic setting is
        // off, so only mTactileFeedback controls it.
        if (mTactileFeedback)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        if (mListener != null)
            mListener.onPatternCellAdded(getPattern());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = cellWidth(), ch = cellHeight();
        if (cw <= 0 || ch <= 0)
            return;
        // Radii and stroke widths scale with the shorter cell side, so circles stay round when the
        // cells are not square.
        float side = Math.min(cw, ch);
        int shown = mPattern.size();
        if (mDisplayMode == DisplayMode.Animate) {
            // One more cell is shown per step, the first at once. At 850 ms, 850 / 400 + 1 gives 3
            // cells. While fewer than all are shown, another frame is scheduled one step later;
            // once steps reach the size, the whole pattern stays and scheduling stops.
            long steps = (SystemClock.uptimeMillis() - mAnimateStart) / ANIMATE_STEP_MS + 1;
            if (steps < shown) {
                shown = (int) steps;
                postInvalidateDelayed(ANIMATE_STEP_MS);
            }
        }
        // Wrong mode always shows the trace, so a failed attempt is visible even in stealth mode.
        if (mInStealthMode && mDisplayMode != DisplayMode.Wrong)
            shown = 0;
        int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : mCorrectColor;

        if (shown > 0) {
            // rewind clears the path but keeps its storage for reuse on later frames.
            mPath.rewind();
            for (int i = 0; i < shown; i++) {
                Cell cell = mPattern.get(i);
                if (i == 0)
                    mPath.moveTo(centerX(cell.column), centerY(cell.row));
                else
                    mPath.lineTo(centerX(cell.column), centerY(cell.row));
            }
            if (mInProgress)
                mPath.lineTo(mTouchX, mTouchY);
            mPathPaint.setColor(color);
            // The alpha is set after the colour, because setColor also replaces the alpha.
            mPathPaint.setAlpha(160);
            mPathPaint.setStrokeWidth(side * 0.08f);
            canvas.drawPath(mPath, mPathPaint);
        }

        mCellPaint.setColor(color);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float x = centerX(c), y = centerY(r);
                Cell cell = Cell.of(r, c);
                // The identity lookup works because cells are shared. A cell beyond the shown
                // count is drawn as a plain dot.
                int index = mPattern.indexOf(cell);
                if (index >= 0 && index < shown) {
                    mCellPaint.setStyle(Paint.Style.STROKE);
                    mCellPaint.setStrokeWidth(side * 0.03f);
                    canvas.drawCircle(x, y, side * 0.3f, mCellPaint);
                    mCellPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, side * 0.1f, mCellPaint);
                } else {
                    canvas.drawCircle(x, y, side * 0.08f, mDotPaint);
                }
            }
        }
    }
}

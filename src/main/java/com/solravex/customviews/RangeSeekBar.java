/*
 * Custom ImageView that draws a horizontal track with one or two thumb bitmaps and lets touches
 * pick a numeric range. The selection is kept as two fractions, normalizedMin and normalizedMax in
 * 0..1. normalize and denormalize translate these to and from the absolute range, and values come
 * back boxed in the type of the absolute minimum. onTouchEvent finds the touched thumb, moves it
 * through trackTouch and the screen/fraction mappings, and calls the listener on release and
 * optionally during drags. leftBound, which every screen mapping uses, is recomputed in onDraw, so
 * those mappings rely on a draw having happened first.
 */
package com.solravex.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.solravex.adminconsole.R;
import com.solravex.util.display.DensityUtils;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 *
 * @param <T> The Number type of the range, must be either Long, Double, BigDecimal, Float, Integer, Short or
 *            Byte
 */
public class RangeSeekBar<T extends Number> extends ImageView
{
  /**
   * Integer bounds used when no XML attributes are given, and as readValue fallbacks for missing
   * attributes.
   */
  public static final Integer DEFAULT_MIN = 0;
  public static final Integer DEFAULT_MAX = 100;
  /**
   * Opaque colour for the selected segment, used only when the selection does not span the whole
   * absolute range.
   */
  public static final int HIGHLIGHT_COLOR = Color.argb(0xFF, 51, 181, 229);
  /**
   * Bitmaps chosen by drawThumb; only thumbNormal's size feeds thumbWidth and thumbHalfHeight, so
   * all three are positioned by it.
   */
  private final Bitmap thumbNormal;
  private final Bitmap thumbPressed;
  private final Bitmap thumbDisabled;
  private final float thumbWidth;
  private final float thumbHalfWidth;
  private final float thumbHalfHeight;
  private final int thumbCount = 1;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int textSize;
  /**
   * Top edge of the thumb bitmaps; the track is centred on thumbY + thumbHalfHeight.
   */
  private int thumbY;
  /**
   * Thumb positions as fractions of the track; the setters keep 0 <= normalizedMin <=
   * normalizedMax <= 1.
   */
  private double normalizedMin = 0d;
  private double normalizedMax = 1d;
  /**
   * Thumb grabbed at ACTION_DOWN, null when the touch missed both; cleared on ACTION_UP.
   */
  private Thumb pressedThumb = null;
  private boolean notifyWhileDragging = false;
  private OnRangeSeekBarChangeListener<T> listener;

  /**
   * Screen x where the track starts, padding + thumbHalfWidth; the track ends at getWidth() -
   * leftBound. It is set in onDraw, so it is 0 until the first draw. Example: 16 px padding and a
   * 40 px thumb give 36, so a 400 px view has its track from 36 to 364.
   */
  private float leftBound;
  private float padding;

  private T absoluteMinValue, absoluteMaxValue;
  /**
   * Chosen from absoluteMinValue by updateRange; decides the boxed type that denormalize returns.
   */
  private NumberType numberType;
  private double rangeMin;
  private double rangeMax;

  /**
   * Id of the pointer whose x drives trackTouch; reset on ACTION_DOWN, on ACTION_POINTER_DOWN and
   * when the active pointer lifts.
   */
  private int activePointerId = 255;
  /**
   * When true, only the max thumb is drawn and dragged; normalizedMin stays wherever it was set.
   */
  private boolean singleThumb;
  /**
   * Reused for both track rectangles; init fixes top and bottom, and onDraw rewrites left and
   * right on every draw.
   */
  private RectF trackRect;
  /**
   * x of the latest down event, the origin for the touch slop test in ACTION_MOVE.
   */
  private float touchX;

  /**
   * The minimum pixel distance a touch must move recognized as scrolling
   */
  private int touchSlop;

  /**
   * Indicates if the user is currently dragging a slider
   */
  private boolean dragging;

  /**
   * Without attributes, init falls back to the Integer range DEFAULT_MIN..DEFAULT_MAX with two
   * thumbs.
   */
  public RangeSeekBar(Context context) {
    super(context);

    thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);
    
    thumbWidth = thumbNormal.getWidth();
    thumbHalfWidth = 0.5f * thumbWidth;
    thumbHalfHeight = 0.5f * thumbNormal.getHeight();
    
    // Runs after the bitmap sizes are set because init reads thumbHalfHeight to place the track.
    init(context, null);
  }

  /**
   * Reads absoluteMinValue, absoluteMaxValue and singleThumb from XML through init.
   */
  public RangeSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);

    thumbWidth = thumbNormal.getWidth();
    thumbHalfWidth = 0.5f * thumbWidth;
    thumbHalfHeight = 0.5f * thumbNormal.getHeight();
    
    init(context, attrs);
  }

  public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
    thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);
    
    thumbWidth = thumbNormal.getWidth();
    thumbHalfWidth = 0.5f * thumbWidth;
    thumbHalfHeight = 0.5f * thumbNormal.getHeight();
    
    init(context, attrs);
  }

  /**
   * Fraction of the absolute range that value covers, not clamped; example: range 0..100 and value
   * 25 give 0.25. An empty range, where min equals max, yields 0 instead of dividing by zero.
   */
  private double normalize(T value) {
    return (0 == rangeMax - rangeMin) ? 0 : (value.doubleValue() - rangeMin) / (rangeMax - rangeMin);
  }

  /**
   * Handles thumb selection and movement. Notifies listener callback on certain events.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false leaves the event unconsumed, so a disabled bar ignores the gesture.
    if (!isEnabled())
      return false;

    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {

      case MotionEvent.ACTION_DOWN:
        // Remember where the motion event started
        activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        touchX = ev.getX(pointerIndex);

        pressedThumb = thumbAt(touchX);

        // Only handle thumb presses.
        if (pressedThumb == null)
          return super.onTouchEvent(ev);

        // A press on a thumb starts the drag at once and blocks parent intercepts, so scroll
        // containers do not take over the gesture.
        setPressed(true);
        invalidate();
        beginDrag();
        trackTouch(ev);
        disallowParentIntercept();
        break;

      case MotionEvent.ACTION_MOVE:
        if (pressedThumb != null) {

          // While a drag is under way, each move repositions the thumb; otherwise the drag starts
          // only once the pointer has travelled more than touchSlop from touchX.
          if (dragging) {
            trackTouch(ev);
          } else {
            // Scroll to follow the motion event
            final int index = ev.findPointerIndex(activePointerId);
            final float x = ev.getX(index);

            if (Math.abs(x - touchX) > touchSlop) {
              setPressed(true);
              invalidate();
              beginDrag();
              trackTouch(ev);
              disallowParentIntercept();
            }
          }

          // When notifyWhileDragging is set, the listener fires on every move while a thumb is
          // held, including moves still within the slop.
          if (notifyWhileDragging && listener != null) {
            listener.onRangeSeekBarChanged(this, getSelectedMinValue(), getSelectedMaxValue());
          }
        }
        break;

      case MotionEvent.ACTION_UP:
        // Both branches call trackTouch at the lift position, so a tap that never crossed the slop
        // still seeks; when pressedThumb is null, trackTouch moves nothing.
        if (dragging) {
          trackTouch(ev);
          endDrag();
          setPressed(false);
        } else {
          // Touch up when we never crossed the touch slop threshold
          // should
          // be interpreted as a tap-seek to that location.
          beginDrag();
          trackTouch(ev);
          endDrag();
        }

        pressedThumb = null;
        invalidate();
        // The listener fires on every ACTION_UP handled here, even if no thumb moved.
        if (listener != null) {
          listener.onRangeSeekBarChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
        break;

      // The newest pointer takes over, and touchX is reset to its x so later slop checks measure
      // from there.
      case MotionEvent.ACTION_POINTER_DOWN: {
        final int index = ev.getPointerCount() - 1;
        touchX = ev.getX(index);
        activePointerId = ev.getPointerId(index);
        invalidate();
        break;
      }

      case MotionEvent.ACTION_POINTER_UP:
        handlePointerUp(ev);
        invalidate();
        break;
      // Cancel ends the drag without notifying the listener and leaves pressedThumb set.
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          endDrag();
          setPressed(false);
        }
        invalidate();
        break;
    }
    // Every case reaching here consumes the event; the early exits are a disabled bar and a down
    // that misses both thumbs, which defers to ImageView.
    return true;
  }

  /**
   * Both thumbs are hit when they lie within thumbHalfWidth of each other. A touch in the right
   * half of the view then takes MIN and one in the left half takes MAX. So thumbs stacked at 1.0
   * yield the min thumb, which can still move left, and thumbs stacked at 0 yield the max thumb,
   * which can still move right.
   */
  private Thumb thumbAt(float touchX) {
    boolean selectMin = isThumbHit(touchX, normalizedMin);
    boolean selectMax = isThumbHit(touchX, normalizedMax);

    if (selectMin && selectMax) {
      return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
    } else if (selectMin) {
      return Thumb.MIN;
    } else if (selectMax) {
      return Thumb.MAX;
    }

    return null;
  }

  /**
   * Maps a fraction back into the absolute range, rounds to two decimals, then converts with
   * numberType. Example: range 0..10 and fraction 0.999 give 9.99, which the INTEGER cast
   * truncates to 9.
   */
  private T denormalize(double normalized) {
    double value = rangeMin + (rangeMax - rangeMin) * normalized;
    value = Math.round(value * 100.0) / 100.0;
    return (T) numberType.toNumber(value);
  }

  private final void handlePointerUp(MotionEvent ev) {
    // Index of the pointer that lifted, taken from the action bits.
    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    final int pointerId = ev.getPointerId(pointerIndex);
    // If the active pointer lifted, control passes to index 1 when it was index 0, otherwise to
    // index 0.
    if (pointerId == activePointerId) {
      // This was our active pointer going up.
      final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
      touchX = ev.getX(newPointerIndex);
      activePointerId = ev.getPointerId(newPointerIndex);
    }
  }

  /**
   * An absent attribute gives fb as an Integer; a float attribute gives a Float and anything else
   * an Integer, so min and max can differ in boxed type.
   */
  private T readValue(final TypedArray typedArray, final int index, int fb) {
    TypedValue value = typedArray.peekValue(index);
    return (value == null) ? (T) Integer.valueOf(fb) : 
      (value.type == TypedValue.TYPE_FLOAT) ? (T) Float.valueOf(typedArray.getFloat(index, fb)) : (T) Integer.valueOf(typedArray.getInteger(index, fb)); 
  }

  /**
   * Disabled takes precedence over pressed; the bitmap's left edge sits half a thumb left of
   * screenCoord, with its top at thumbY.
   */
  private void drawThumb(float screenCoord, boolean pressed, Canvas canvas, boolean disabled) {
    canvas.drawBitmap(disabled ? thumbDisabled : pressed ? thumbPressed : thumbNormal, screenCoord - thumbHalfWidth, thumbY,
        paint);
  }
  
  private void init(Context context, AttributeSet attrs) {
    if (attrs == null) {
      setDefaultValues();
    } else {
      // Both values are read and the range applied before recycle releases the TypedArray.
      TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0,
          0);
      setAbsoluteRange(readValue(array, R.styleable.RangeSeekBar_absoluteMinValue, DEFAULT_MIN), 
          readValue(array, R.styleable.RangeSeekBar_absoluteMaxValue, DEFAULT_MAX));
      singleThumb = array.getBoolean(R.styleable.RangeSeekBar_singleThumb,
          false);
      array.recycle();
    }
    
    updateRange();

    // dp values become pixels through the display density.
    padding = DensityUtils.dpToPx(context, 8);
    textSize = DensityUtils.dpToPx(context, 14);
    thumbY = DensityUtils.dpToPx(context, 0);
    final float TRACK_HEIGHT = DensityUtils.dpToPx(context, 1);

    // The track is 1 dp tall and centred on the thumbs' middle. Left and right here use leftBound
    // and getWidth() before layout, and onDraw overwrites both.
    trackRect = new RectF(leftBound, thumbY + thumbHalfHeight - TRACK_HEIGHT / 2.0f, getWidth() - leftBound, + thumbY
        + thumbHalfHeight + TRACK_HEIGHT / 2.0f);
    
    setFocusable(true);
    setFocusableInTouchMode(true);
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  }
  
  /**
   * Only horizontal distance counts; a touch within half a thumb width of the thumb centre hits
   * it, whatever its y.
   */
  private boolean isThumbHit(float touchX, double val) {
    return Math.abs(touchX - normalizedToScreen(val)) <= thumbHalfWidth;
  }

  /**
   * Inverse of normalizedToScreen, clamped to 0..1. Example: width 400 and leftBound 36 map x 200
   * to 164 / 328 = 0.5, while x 10 gives a negative result clamped to 0.
   */
  private double screenToNormalized(float screenCoord) {
    int width = getWidth();
    if (width <= 2 * leftBound) {
      // prevent division by zero, simply return 0.
      return 0d;
    } else {
      double result = (screenCoord - leftBound) / (width - 2 * leftBound);
      return Math.min(1d, Math.max(0d, result));
    }
  }

  /**
   * Converts a normalized value into screen space.
   *
   * @param normalized
   *            The 0-1 value with respect to the coordinates of the slide bar portion only.
   */
  private float normalizedToScreen(double normalized) {
    // Example: width 400, leftBound 36 and fraction 0.25 give 36 + 0.25 * 328 = 118.
    return (float) (leftBound + normalized * (getWidth() - 2 * leftBound));
  }

  /**
   * Tracks touch events that manipulate the thumbs.
   *
   * @param ev
   *            The touch event to track.
   */
  private final void trackTouch(MotionEvent ev) {
    final int index = ev.findPointerIndex(activePointerId);
    final float x = ev.getX(index);

    // In single-thumb mode a held MIN thumb is ignored, so only MAX moves.
    if (Thumb.MIN.equals(pressedThumb) && !singleThumb) {
      setNormalizedMinValue(screenToNormalized(x));
    } else if (Thumb.MAX.equals(pressedThumb)) {
      setNormalizedMaxValue(screenToNormalized(x));
    }
  }

  /**
   * Ensures correct size of the widget.
   */
  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is 200 px when unspecified, otherwise the full spec size. Height is the thumb height
    // plus 30 dp, capped by the spec unless it is unspecified. Example: a 40 px thumb at density 2
    // asks for 100 px.
    int width = 200;
    if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
      width = MeasureSpec.getSize(widthMeasureSpec);
    }

    int height = thumbNormal.getHeight() + DensityUtils.dpToPx(getContext(), 30);

    if (MeasureSpec.UNSPECIFIED == MeasureSpec.getMode(heightMeasureSpec)) {
    } else {
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    }
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable parcel) {
    // Expects the Bundle built by onSaveInstanceState, with matching SUPER, MIN and MAX keys.
    final Bundle bundle = (Bundle) parcel;
    super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
    // Only the thumb fractions come back; the absolute range is whatever construction or
    // setAbsoluteRange set.
    normalizedMin = bundle.getDouble("MIN");
    normalizedMax = bundle.getDouble("MAX");
  }

  /**
   * Bundles the RangeSeekBar state into a Parcelable object
   *
   * @return the RangeSeekBar state as a Parcelable
   */

  @Override
  protected Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();
    bundle.putParcelable("SUPER", super.onSaveInstanceState());
    bundle.putDouble("MIN", normalizedMin);
    bundle.putDouble("MAX", normalizedMax);
    return bundle;
  }

  /**
   * Draws the widget on the given canvas.
   */
  @Override
  protected synchronized void onDraw(Canvas canvas) {
    // Drawing order: full gray track, then the selected segment over it, then the thumbs on top.
    super.onDraw(canvas);

    // Track background
    paint.setTextSize(textSize);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.GRAY);
    paint.setAntiAlias(true);
    
    // Recomputed on every draw; touch mapping uses this value afterwards.
    leftBound = 0 + padding + thumbHalfWidth;
    trackRect.left = leftBound;
    trackRect.right = getWidth() - leftBound;
    canvas.drawRect(trackRect, paint);

    // Uses equals on converted values, so the range counts as full only when both selected values,
    // after rounding and conversion, equal the absolute bound objects.
    int trackColor = getSelectedMinValue().equals(getAbsoluteMinValue()) && getSelectedMaxValue().equals(getAbsoluteMaxValue()) ? Color.GRAY
                : HIGHLIGHT_COLOR;

    trackRect.left = normalizedToScreen(normalizedMin);
    trackRect.right = normalizedToScreen(normalizedMax);
    paint.setColor(trackColor);
    canvas.drawRect(trackRect, paint);

    // The disabled bitmap marks a full-range selection; it does not reflect isEnabled.
    boolean disabled = getSelectedMinValue().equals(getAbsoluteMinValue()) && getSelectedMaxValue().equals(getAbsoluteMaxValue());
    
    // draw seek bar thumb for min
    if (!singleThumb) {
      // Skipped in single-thumb mode.
      final float leftthumbX = normalizedToScreen(normalizedMin);
      drawThumb(leftthumbX, Thumb.MIN.equals(pressedThumb), canvas, disabled);
    }

    // draw seek bar thumb for max
    final float rightthumbX = normalizedToScreen(normalizedMax);
    // The max thumb is drawn after the min thumb, so it sits on top when they overlap.
    drawThumb(rightthumbX, Thumb.MAX.equals(pressedThumb), canvas, disabled);
  }

  /**
   * Allows activity to "listen" to changes in the range
   *
   * @param listener
   */
  public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
    // Every call site checks for null, so passing null stops notifications.
    this.listener = listener;
  }

  /**
   * The Integer defaults are cast to T unchecked.
   */
  private void setDefaultValues() {
    // If no values specified above, set defaults
    setAbsoluteRange((T) DEFAULT_MIN, (T) DEFAULT_MAX);
  }

  /**
   * numberType follows absoluteMinValue only; typeOf throws IllegalArgumentException for
   * unsupported Number classes.
   */
  private void updateRange() {
    rangeMin = absoluteMinValue.doubleValue();
    rangeMax = absoluteMaxValue.doubleValue();
    numberType = NumberType.typeOf(absoluteMinValue);
  }

  private void disallowParentIntercept() {
    // Prevent any scroll container from interfering with our scroll
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
  }

  /**
   * Raised to at least normalizedMin, then clamped to 0..1. Example: with min 0.4, 0.2 becomes 0.4
   * and 1.3 becomes 1.
   */
  private void setNormalizedMaxValue(double value) {
    normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
    invalidate();
  }

  /**
   * Lowered to at most normalizedMax, then clamped; neither setter notifies the listener.
   */
  private void setNormalizedMinValue(double value) {
    normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
    invalidate();
  }

  /**
   * Called when the user starts dragging a thumb
   */
  void beginDrag() {
    dragging = true;
  }

  /**
   * Leaves the fractions unchanged and does not redraw, so selections rescale with the range: a
   * min at 0.5 reads 50 on 0..100 and 100 on 0..200.
   */
  public void setAbsoluteRange(T minValue, T maxValue) {
    this.absoluteMinValue = minValue;
    this.absoluteMaxValue = maxValue;
    updateRange();
  }

  /**
   * Called when the user has released the thumb
   */
  void endDrag() {
    dragging = false;
  }

  public T getAbsoluteMaxValue() {
    return absoluteMaxValue;
  }

  public T getAbsoluteMinValue() {
    return absoluteMinValue;
  }

  /**
   * Returns the currently selected maximum value.
   *
   * @return T the maximum value selected
   */
  public T getSelectedMaxValue() {
    // Computed on every call from the stored fraction, so it carries denormalize's rounding.
    return denormalize(normalizedMax);
  }

  /**
   * Returns the currently selected minimum value.
   *
   * @return T the minimum value selected
   */
  public T getSelectedMinValue() {
    return denormalize(normalizedMin);
  }

  /**
   * Moves the min thumb to the value; 0 when the absolute range is empty.
   */
  public void setSelectedMinValue(T value) {
    // Clamped to at most the current max, so raising both thumbs needs the max set first.
    setNormalizedMinValue(normalize(value));
  }

  /**
   * Moves the max thumb to the value; 0 when the absolute range is empty.
   */
  public void setSelectedMaxValue(T value) {
    // Clamped to at least the current min, so lowering both thumbs needs the min set first.
    setNormalizedMaxValue(normalize(value));
  }

  /**
   * True makes ACTION_MOVE notify the listener as well as ACTION_UP.
   */
  public void setNotifyWhileDragging(boolean flag) {
    this.notifyWhileDragging = flag;
  }

  /**
   * Number types supported as range values.
   */
  private static enum NumberType {
    LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

    /**
     * A null value fails every instanceof test and then throws NullPointerException at getClass.
     */
    public static <E extends Number> NumberType typeOf(E value) {
      if (value instanceof Long) {
        return LONG;
      }
      if (value instanceof Double) {
        return DOUBLE;
      }
      if (value instanceof Integer) {
        return INTEGER;
      }
      if (value instanceof Float) {
        return FLOAT;
      }
      if (value instanceof Short) {
        return SHORT;
      }
      if (value instanceof Byte) {
        return BYTE;
      }
      if (value instanceof BigDecimal) {
        return BIG_DECIMAL;
      }
      throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
    }

    /**
     * Narrowing casts truncate toward zero: 12.99 gives 12 for INTEGER, and BYTE goes through int,
     * so 200.0 becomes -56.
     */
    @SuppressWarnings("unchecked")
    public Number toNumber(double value) {
      switch (this) {
        case LONG:
          return (long) value;
        case DOUBLE:
          return value;
        case INTEGER:
          return (int) value;
        case FLOAT:
          return (float) value;
        case SHORT:
          return (short) value;
        case BYTE:
          return (byte) value;
        case BIG_DECIMAL:
          return BigDecimal.valueOf(value);
      }
      // Reached only if a constant lacks a case above.
      throw new InstantiationError("can't convert " + this + " to a Number object");
    }

  }

  /**
   * Thumb constants (min and max)
   */
  private static enum Thumb {
    MIN, MAX
  }

  /**
   * Callback listener interface to notify about changed range values.
   *
   * @param <T> The Number type the RangeSeekBar has been declared with
   */
  public interface OnRangeSeekBarChangeListener<T> {
    /**
     * Called with the bar and its selected min and max on ACTION_UP, and during moves when
     * notifyWhileDragging is set.
     */
    public void onRangeSeekBarChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
  }
}

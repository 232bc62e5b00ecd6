/*
 * Three-button range slider: a start and an end button bound a selection, and a tracker marks the
 * current value, all as fractions from 0 to 1, drawn over background, stream-progress and
 * current-time tracks. initialize builds every child and reads styled attributes. onLayout derives
 * usableWidth and maxPosition from the view's width and repositions the children through the
 * update methods, each of which posts its layout change to the view's queue. onTouchEvent picks a
 * button on ACTION_DOWN, turns each ACTION_MOVE into a clamped fraction for setValue, setMinValue
 * or setMaxValue, and reports presses, changes and releases to the Listener. setShowMinMaxButtons
 * switches to a plain seek bar with the end buttons hidden.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewUtils;

public class GalveraRangeSlider extends RelativeLayout {
   /**
    * Public flag read only by onTouchEvent, which skips the move and release branches as well as
    * the down branch while it is false.
    */
   public boolean enabled = true;
   /**
    * Last pointer position. Each ACTION_MOVE measures its delta from here and then overwrites it,
    * so a drag moves a button in small steps rather than from the first touch.
    */
   private int touchDownX;
   private int touchDownY;
   /**
    * Slack added on every side of a button's bounds when hit-testing, set to half the tracker
    * width; e.g. a 32 px tracker gives 16 px.
    */
   private float touchRadius;
   /**
    * value, minValue and maxValue are fractions of usableWidth in 0..1. setValue accepts only
    * values between minValue and maxValue.
    */
   private float value;
   private float minValue;
   private float maxValue;
   /**
    * Buffered fraction from 0 to 1, scaled by maxPosition rather than usableWidth.
    */
   private float streamProgress;
   /**
    * Smallest gap between min and max, as a fraction of usableWidth. Only the drag math in
    * onTouchEvent keeps it; setMinValue and setMaxValue do not check it.
    */
   private float minSelection;
   /**
    * Pixels over which the fractions are spread: the view width minus all three button widths;
    * e.g. 400 - 64 - 64 - 32 = 240.
    */
   private float usableWidth;
   /**
    * Distance between the centres of the two end buttons; e.g. 400 - 32 - 32 = 336. Only the
    * stream-progress track uses it.
    */
   private float maxPosition;
   private boolean showMinMaxButtons;
   private boolean allowMinMaxExceedValue;
   private Listener listener;
   /**
    * Button grabbed by the current gesture. It is null between gestures and when a down hit
    * nothing.
    */
   private ImageView pressedButton;
   
   private ImageView startPointButton;
   /**
    * Current width, dropped to 2 while the end buttons are hidden; defaultStartPointWidth keeps
    * the styled width for restoring.
    */
   private int startPointWidth;
   private int defaultStartPointWidth;
   private RelativeLayout.LayoutParams startPointParams;
   private Drawable startPointDrawable;
   private Drawable startPointPressedDrawable;
   
   private ImageView endPointButton;
   private int endPointWidth;
   private int defaultEndPointWidth;
   private RelativeLayout.LayoutParams endPointParams;
   private Drawable endPointDrawable;
   private Drawable endPointPressedDrawable;
   
   private ImageView trackerButton;
   private int trackerWidth;
   private RelativeLayout.LayoutParams trackerParams; 
   private Drawable trackerDrawable;
   private Drawable trackerPressedDrawable;
   
   private ImageView backgroundTrack;
   private RelativeLayout.LayoutParams backgroundTrackParams;
   
   private ImageView streamProgressTrack;
   private RelativeLayout.LayoutParams streamProgressParams;
   
   private ImageView currentTimeTrack;
   private RelativeLayout.LayoutParams currentTimeTrackParams;
   
   public GalveraRangeSlider(Context context) {
      super(context);
      initialize(context, null);
   }

   public GalveraRangeSlider(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize(context, attrs);
   }

   public GalveraRangeSlider(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initialize(context, attrs);
   }

   @Override
   protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // A new configuration can change the width, so a layout pass is requested to let onLayout
      // recompute positions.
      this.requestLayout();
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);

      int width = this.getWidth();
      if (width > 0) {
         // Recomputed on every pass that has a width, though the children move only when
         // usableWidth changes below.
         maxPosition = width - (startPointWidth / 2.0f) - (endPointWidth / 2.0f);
         int size = this.getWidth() - this.trackerWidth - endPointWidth - startPointWidth;
         // Children are repositioned only on a change, because each update calls setLayoutParams,
         // which requests another layout.
         if (usableWidth != size) {
            usableWidth = size;
            updateMinValueButton();
            updateEndPointButton();
            updateTrackerButton();
            updateStreamProgressTrack();
            updateCurrentTimeTrack();
         }
      }
   }

   private void initialize(Context context, AttributeSet attrs) {
      // With value, min and streamProgress at 0 and max at 1, the tracker and start button begin
      // at the left and the end button at the right.
      value = minValue = streamProgress = 0.0f;
      minSelection = 0.25f;
      maxValue = 1.0f;
      usableWidth = 0.0f;
      pressedButton = null;
      listener = null;

      // Without attributes this block is skipped and all three widths stay 0, so touchRadius is 0
      // and usableWidth becomes the full view width.
      if (attrs != null) {
         // Get values from View's attributes
         TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
         defaultStartPointWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_startPointButtonWidth, 64);
         startPointWidth = defaultStartPointWidth;
         trackerWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_trackerButtonWidth, 32);
         defaultEndPointWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_endPointButtonWidth, 64);
         endPointWidth = defaultEndPointWidth;
         a.recycle();
      }

      // Computed once here. Hiding the end buttons changes only their widths, so this value stays
      // valid.
      touchRadius = trackerWidth / 2.0f;

      // Create startPoint view from code and param-objects for the buttons
      startPointParams = new RelativeLayout.LayoutParams(startPointWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
      startPointButton = new ImageView(context);
      startPointButton.setLayoutParams(startPointParams);
      startPointButton.setScaleType(ImageView.ScaleType.FIT_XY);

      // Create endPoint view from code and param-objects for the buttons
      endPointParams = new RelativeLayout.LayoutParams(endPointWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
      endPointButton = new ImageView(context);
      endPointButton.setLayoutParams(endPointParams);
      endPointButton.setScaleType(ImageView.ScaleType.FIT_XY);

      // Create tracker view from code and param-objects for the buttons
      trackerParams = new RelativeLayout.LayoutParams(trackerWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
      trackerButton = new ImageView(context);
      trackerButton.setLayoutParams(trackerParams);
      trackerButton.setScaleType(ImageView.ScaleType.FIT_XY);

      // Create background view from code and param-objects for the track
      backgroundTrackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // Inset by half a button at each side, so the track runs between the end buttons' centres.
      backgroundTrackParams.leftMargin = (int) (startPointWidth / 2.0f);
      backgroundTrackParams.rightMargin = (int) (endPointWidth / 2.0f);
      backgroundTrack = new ImageView(context);
      backgroundTrack.setLayoutParams(backgroundTrackParams);
      
      // Create stream progress view from code and param-objects for the track
      streamProgressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      streamProgressParams.leftMargin = (int) (startPointWidth / 2.0f);
      // The right margin stays 0 because updateStreamProgressTrack sets the left margin and the
      // width itself.
      streamProgressParams.rightMargin = 0;
      streamProgressTrack = new ImageView(context);
      streamProgressTrack.setLayoutParams(streamProgressParams);
      
      // Create current time view from code and param-objects for the track
      currentTimeTrackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      currentTimeTrackParams.leftMargin = (int) (startPointWidth / 2.0f);
      currentTimeTrackParams.rightMargin = 0;
      currentTimeTrack = new ImageView(context);
      currentTimeTrack.setLayoutParams(currentTimeTrackParams);
      
      // The attributes are read a second time because the buttons must exist before drawables can
      // be set on them.
      if (attrs != null) {
         TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
         
         // Get values from View's attributes
         startPointDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawable);
         startPointPressedDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawablePressed);
         // A missing drawable leaves the ImageView empty. The pressed drawables are only stored
         // here, for onTouchEvent to swap in.
         if (startPointDrawable != null) {
            startPointButton.setImageDrawable(startPointDrawable);
         }
         
         trackerDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawable);
         trackerPressedDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawablePressed);
         if (trackerDrawable != null) {
            trackerButton.setImageDrawable(trackerDrawable);
         }
         
         endPointDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawable);
         endPointPressedDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawablePressed);
         if (endPointDrawable != null) {
            endPointButton.setImageDrawable(endPointDrawable);
         }
         
         Drawable backgroundTrackDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_backgroundTrackDrawable);
         if (backgroundTrackDrawable != null) {
            ViewUtils.setBackgroundCompat(backgroundTrack, backgroundTrackDrawable);
         }
         
         Drawable streamProgressDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_streamProgressTrackDrawable);
         if (streamProgressDrawable != null) {
            ViewUtils.setBackgroundCompat(streamProgressTrack, streamProgressDrawable);
         }
         
         Drawable currentTimeDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_currentTimeTrackDrawable);
         if (currentTimeDrawable != null) {
            ViewUtils.setBackgroundCompat(currentTimeTrack, currentTimeDrawable);
         }
         a.recycle();
      }
      
      // Everything is ready, add the stuff to View we're extending
      this.addView(backgroundTrack);
      this.addView(streamProgressTrack);
      this.addView(currentTimeTrack);
      this.addView(startPointButton);
      this.addView(endPointButton);
      this.addView(trackerButton);
      
      // Set to true first so the hide branch of setShowMinMaxButtons sees a real change and runs.
      // Because that call is posted, the slider enters seek-bar mode once the queued runnable
      // runs.
      showMinMaxButtons = true;
      this.setShowMinMaxButtons(false);
   }

   public boolean getAllowMinMaxExceedValue() {
      return allowMinMaxExceedValue;
   }

   public Listener getListener() {
      return listener;
   }

   public float getMaxValue() {
      return maxValue;
   }

   public float getMinSelection() {
      return minSelection;
   }

   public float getMinValue() {
      return minValue;
   }

   public boolean getShowMinMaxButtons() {
      return showMinMaxButtons;
   }

   public float getStreamProgress() {
      return streamProgress;
   }

   public float getValue() {
      return value;
   }

   /**
    * The press callbacks and onMaxReleased get no slider argument. The others pass the slider so
    * the receiver can read the new fractions.
    */
   public interface Listener {
      public void onValuePressed();
      public void onValueReleased(GalveraRangeSlider slider);
      public void onValueChanged(GalveraRangeSlider slider);
      public void onMinPressed();
      public void onMinReleased(GalveraRangeSlider slider);
      public void onMinChanged(GalveraRangeSlider slider);
      public void onMaxPressed();
      public void onMaxReleased();
      public void onMaxChanged(GalveraRangeSlider slider);
   }

   /**
    * The change is posted to the view's message queue, so it applies after the current call
    * returns. Code that reads the margin right away still sees the old value.
    */
   private void setButtonLeftMargin(final ImageView view, final int margin) {
      this.post(new Runnable() {
         @Override
         public void run() {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = margin;
            view.setLayoutParams(params);
         }
      });
   }

   /**
    * Builds the hit box from the layout margins and measured size, grown by touchRadius on all
    * sides. For example, a 32 px tracker at left margin 184 accepts x from 168 up to 232. A null
    * view gives false.
    */
   private boolean isTouchInside(ImageView view, int posX, int posY) {
      if (view != null) {
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
         float leftBound = params.leftMargin - touchRadius;
         float rightBound = params.leftMargin + view.getWidth() + touchRadius;
         float topBound = params.topMargin - touchRadius;
         float downBound = params.topMargin + view.getHeight() + touchRadius;

         Rect rect = new Rect((int) leftBound, (int) topBound, (int) rightBound, (int) downBound);
         return rect.contains(posX, posY);
      }
      return false;
   }

   /**
    * In range mode the track spans the selection, from the start button's centre to the end
    * button's. In seek-bar mode it spans the played part, from half a tracker past the start
    * centre to the tracker's centre. E.g. with 2 px end buttons, a 32 px tracker and value 0.5 on
    * 364 px, it runs from 1 + 16 = 17 to 184 + 16 = 200.
    */
   private void updateCurrentTimeTrack() {
      this.post(new Runnable() {
         @Override
         public void run() {
            int start = (int) (startPointParams.leftMargin + (startPointWidth / 2.0f));
            int stop = (int) (endPointParams.leftMargin + (endPointWidth / 2.0f));

            if (!showMinMaxButtons) {
               start = (int) (start + (trackerWidth / 2.0f));
               stop = (int) (trackerParams.leftMargin + (trackerWidth / 2.0f));
            }

            currentTimeTrackParams.leftMargin = start;
            currentTimeTrackParams.width = stop - start;
            currentTimeTrack.setLayoutParams(currentTimeTrackParams);
         }
      });
   }

   /**
    * Left edge lies after the start button and the tracker, plus maxValue's share of usableWidth.
    * At 1.0 with the example widths this is 64 + 32 + 240 = 336, so the button's right edge meets
    * the 400 px view edge.
    */
   private void updateEndPointButton() {
      setButtonLeftMargin(endPointButton, startPointWidth + trackerWidth + (int) (maxValue * usableWidth));
   }

   /**
    * Measured from 0, so min 0 puts the button at the left edge; e.g. 0.25 of 240 px gives 60.
    */
   private void updateMinValueButton() {
      setButtonLeftMargin(startPointButton, (int) (minValue * usableWidth));
   }

   /**
    * Starts at the start button's centre and grows by maxPosition * streamProgress, so 1.0 reaches
    * the end button's centre; e.g. 32 + 336 * 0.5 = 200. In seek-bar mode both ends are pulled in
    * by half a tracker.
    */
   private void updateStreamProgressTrack() {
      this.post(new Runnable() {
         @Override
         public void run() {
            int start = (int) (startPointWidth / 2.0f);
            int stop = start + (int) (maxPosition * streamProgress);

            if (!showMinMaxButtons) {
               start += (int) (trackerWidth / 2.0f);
               stop -= (int) (trackerWidth / 2.0f);
            }

            streamProgressParams.leftMargin = start;
            streamProgressParams.width = stop - start;
            streamProgressTrack.setLayoutParams(streamProgressParams);
         }
      });
   }

   /**
    * Placed after the start button by value's share of usableWidth; e.g. 0.5 gives 64 + 120 = 184.
    */
   private void updateTrackerButton() {
      setButtonLeftMargin(trackerButton, startPointWidth + (int) (value * usableWidth));
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      ImageView newPressedButton;

      int actionCode = event.getActionMasked();
      // While enabled is false, no touch is handled here: a down selects no button.
      if (pressedButton != null && enabled) {
         // Any action other than ACTION_MOVE, including ACTION_UP and ACTION_CANCEL, ends the
         // press in the else branch below.
         if (actionCode == MotionEvent.ACTION_MOVE) {
            int xPos = (int) event.getX(0);
            int yPos = (int) event.getY(0);
            int relativeXPos = xPos - touchDownX;

            if (pressedButton == trackerButton) {
               // Allowed left margins run from the start button's right edge to one tracker width
               // before the end button. In seek-bar mode the upper bound gains half a tracker.
               int marginLeft = (int) (startPointWidth + startPointButton.getX());
               int xBound = (int) (endPointButton.getX() - trackerWidth);
               int boundsXPos = showMinMaxButtons ? xBound : (xBound + (int) (trackerWidth / 2.0f));
               marginLeft = Math.min(Math.max(trackerParams.leftMargin + relativeXPos, marginLeft), boundsXPos);
               // Turns the margin back into a fraction; e.g. margin 204 gives (204 - 64) / 240 =
               // 0.583. The clamp to min and max keeps setValue from rejecting it.
               float marginFactor = (marginLeft - startPointWidth) / usableWidth;
               float value = Math.max(Math.min(marginFactor, maxValue), minValue);

               setValue(value);
               if (listener != null) {
                  listener.onValueChanged(this);
               }
            } else if (pressedButton == startPointButton) {
               // Highest left margin that still leaves minSelection between min and max. For
               // example, with the end button at 336 and a selection of 0.25: 336 - 60 - 64 - 32 =
               // 180, which is 0.75.
               int buttonPos = (int) (endPointParams.leftMargin - minSelection * usableWidth - startPointWidth - trackerWidth);
               // When exceeding is allowed, the start button may pass the tracker and stops one
               // tracker width before the end button. Otherwise its right edge stops at the
               // tracker.
               int limit = allowMinMaxExceedValue ? (int) (endPointButton.getX() - trackerWidth) : (int) trackerButton.getX() - startPointWidth;
               int maxPos = Math.min(buttonPos, limit);
               int position = Math.max(startPointParams.leftMargin + relativeXPos, 0);
               // setMinValue then drops a result that is not below maxValue or that equals the
               // current min.
               float min = Math.min((float) position, (float) maxPos) / usableWidth;
               min = allowMinMaxExceedValue ? min : Math.min(min, value);

               setMinValue(min);
               if (listener != null) {
                  listener.onMinChanged(this);
               }
            } else if (pressedButton == endPointButton) {
               // Lowest left margin that keeps minSelection above min; e.g. with the start button
               // at 0: 0 + 64 + 32 + 60 = 156, which gives (156 - 96) / 240 = 0.25.
               int selectionLimit = (int) (startPointParams.leftMargin + startPointWidth + trackerWidth + minSelection * usableWidth);
               int startLimit = (int) (trackerWidth + startPointButton.getX() + startPointWidth);
               // When exceeding is not allowed, the end button also cannot move left of the
               // tracker's right edge.
               int minPos = Math.max(selectionLimit, allowMinMaxExceedValue ? startLimit : (int) (trackerWidth + trackerButton.getX()));
               // The upper clamp, width - endPointWidth, maps to a factor of exactly 1.0.
               int position = Math.min(Math.max(endPointParams.leftMargin + relativeXPos, minPos), getWidth() - endPointWidth);
               float factor = (position - startPointWidth - trackerWidth) / usableWidth;
               factor = allowMinMaxExceedValue ? factor : Math.max(factor, value);

               setMaxValue(factor);
               if (listener != null) {
                  listener.onMaxChanged(this);
               }
            }
            touchDownX = xPos;
            touchDownY = yPos;
         } else {
            if (pressedButton == trackerButton) {
               if (trackerDrawable != null) {
                  trackerButton.setImageDrawable(trackerDrawable);
               }
               if (listener != null) {
                  listener.onValueReleased(this);
               }
            } else if (pressedButton == startPointButton) {
               // A hidden button restores no drawable and sends no release.
               if (startPointButton.getVisibility() == View.VISIBLE) {
                  if (startPointDrawable != null) {
                     startPointButton.setImageDrawable(startPointDrawable);
                  }
                  if (listener != null) {
                     listener.onMinReleased(this);
                  }
               }
            } else if (pressedButton == endPointButton) {
               if (endPointButton.getVisibility() == View.VISIBLE) {
                  if (endPointDrawable != null) {
                     endPointButton.setImageDrawable(endPointDrawable);
                  }
                  if (listener != null) {
                     listener.onMaxReleased();
                  }
               }
            }
            // Cleared for every button, including a hidden one whose release sent nothing.
            pressedButton = null;
         }
      } else if (actionCode == MotionEvent.ACTION_DOWN && enabled) {
         touchDownX = (int) event.getX(0);
         touchDownY = (int) event.getY(0);
         newPressedButton = null;

         // Tested in this order, so where hit zones overlap the tracker wins, then the start
         // button.
         if (isTouchInside(trackerButton, touchDownX, touchDownY)) {
            newPressedButton = trackerButton;
         } else if (isTouchInside(startPointButton, touchDownX, touchDownY) && startPointButton.getVisibility() == View.VISIBLE) {
            newPressedButton = startPointButton;
         } else if (isTouchInside(endPointButton, touchDownX, touchDownY) && startPointButton.getVisibility() == View.VISIBLE) {
            // start and end point buttons are always shown or hidden together
            newPressedButton = endPointButton;
         }

         // A down that hits nothing leaves pressedButton null, so the moves of that gesture are
         // ignored.
         pressedButton = newPressedButton;

         if (pressedButton == trackerButton) {
            if (trackerPressedDrawable != null) {
               trackerButton.setImageDrawable(trackerPressedDrawable);
            }
            if (listener != null) {
               listener.onValuePressed();
            }
         } else if (pressedButton == startPointButton) {
            if (startPointPressedDrawable != null) {
               startPointButton.setImageDrawable(startPointPressedDrawable);
            }
            if (listener != null) {
               listener.onMinPressed();
            }
         } else if (pressedButton == endPointButton) {
            if (endPointPressedDrawable != null) {
               endPointButton.setImageDrawable(endPointPressedDrawable);
            }
            if (listener != null) {
               listener.onMaxPressed();
            }
         }
      }
      // Every event is reported as handled, so the gesture stays with this view even when no
      // button is pressed.
      return true;
   }

   public void setAllowMinMaxExceedValue(boolean value) {
      allowMinMaxExceedValue = value;
   }

   public void setListener(Listener listener) {
      this.listener = listener;
   }

   public void setMaxValue(float value) {
      // Ignores values that are not above minValue, that are above 1.0, or that are unchanged.
      if (value > minValue && value <= 1.0f && value != maxValue) {
         maxValue = value;
         updateEndPointButton();
         updateCurrentTimeTrack();
      }
   }

   public void setMinSelection(float value) {
      // Not validated; it takes effect on the next drag of an end button.
      minSelection = value;
   }

   public void setMinValue(float value) {
      // Ignores values that are not below maxValue, that are below 0, or that are unchanged.
      if (value < maxValue && value >= 0.0f && value != minValue) {
         minValue = value;
         updateMinValueButton();
         updateCurrentTimeTrack();
      }
   }

   public void setShowMinMaxButtons(final boolean show) {
      // The switch runs from the view's queue, so getShowMinMaxButtons returns the old state until
      // it has run.
      this.post(new Runnable() {
         @Override
         public void run() {
            // Acts only on a real change. Hiding uses INVISIBLE, and the position math then
            // treats each end button as 2 px wide. requestLayout lets onLayout recompute
            // usableWidth and move everything.
            if (showMinMaxButtons && !show) {
               showMinMaxButtons = show;
               startPointButton.setVisibility(View.INVISIBLE);
               endPointButton.setVisibility(View.INVISIBLE);
               startPointWidth = 2; // HACK
               endPointWidth = 2; // HACK
               // E.g. with a 32 px tracker each side becomes 1 + 16 = 17 px.
               backgroundTrackParams.leftMargin = (int) ((startPointWidth / 2.0f) + (trackerWidth / 2.0f));
               backgroundTrackParams.rightMargin = (int) ((endPointWidth / 2.0f) + (trackerWidth / 2.0f));
               backgroundTrack.setLayoutParams(backgroundTrackParams);
               requestLayout();
            } else if (!showMinMaxButtons && show) {
               showMinMaxButtons = show;
               startPointButton.setVisibility(View.VISIBLE);
               endPointButton.setVisibility(View.VISIBLE);
               startPointWidth = defaultStartPointWidth;
               endPointWidth = defaultEndPointWidth;
               backgroundTrackParams.leftMargin = (int) (startPointWidth / 2.0f);
               backgroundTrackParams.rightMargin = (int) (endPointWidth / 2.0f);
               backgroundTrack.setLayoutParams(backgroundTrackParams);
               requestLayout();
            }
         }
      });
   }

   public void setStreamProgress(float value) {
      // Clamped to 0..1, e.g. 1.3 becomes 1.0, and the track is redrawn even when the value is
      // unchanged.
      streamProgress = Math.max(Math.min(value, 1.0f), 0.f);
      updateStreamProgressTrack();
   }

   public void setValue(float value) {
      // Silently ignores values outside min..max or equal to the current one.
      if (value >= minValue && value <= maxValue && value != this.value) {
         this.value = value;
         // Before the first layout usableWidth is 0; onLayout places the tracker from the stored
         // value once it sees a width.
         if (this.getWidth() != 0) {
            updateTrackerButton();
            // In range mode the current-time track follows the end buttons, not the tracker, so it
            // needs no update.
            if (!showMinMaxButtons) {
               updateCurrentTimeTrack();
            }
         }
      }
   }
}

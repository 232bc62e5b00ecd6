/*
 * Static view helpers: unique ids from a shared counter, bitmap tinting, removal of a view from
 * its parent posted to the main thread, and setting a background on old and new API levels.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.galvera.Galvera.device.DeviceLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint({"NewApi"})
public final class ViewUtils {
   // The counter starts at 10000 and is incremented atomically, so the first id is 10001 and ids
   // are unique across threads within the process.
   private static AtomicInteger idCounter = new AtomicInteger(10000);

   public static int nextId() {
      return idCounter.incrementAndGet();
   }

   // Returns a null source unchanged. Otherwise it draws the source into a new ARGB_8888 bitmap of
   // the same size, with a lighting filter that multiplies the RGB channels by the given color.
   public static Bitmap tint(Bitmap source, int color) {
      Bitmap tinted;
      if(source != null) {
         tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(tinted);
         Paint paint = new Paint();
         paint.setColorFilter(new LightingColorFilter(color, 1));
         canvas.drawBitmap(source, 0.0F, 0.0F, paint);
      } else {
         tinted = null;
      }

      return tinted;
   }

   // The removal is posted instead of done now, so it happens later on the main thread. A view
   // that has no parent at call time is left alone.
   public static void removeFromParent(View view) {
      if(view != null) {
         Handler handler = new Handler(Looper.getMainLooper());
         if(view.getParent() != null) {
            ViewUtils.ViewRemover remover = new ViewUtils.ViewRemover(view);
            handler.post(remover);
         }
      }

   }

   public static void setBackgroundBitmap(View view, Bitmap bitmap) {
      Resources resources = view.getResources();
      BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
      setBackgroundCompat(view, drawable);
   }

   // Invoked reflectively so the call resolves on API levels before and after 16.
   public static void setBackgroundCompat(View view, Drawable drawable) {
      String methodName;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         methodName = "setBackground";
      } else {
         methodName = "setBackgroundDrawable";
      }

      try {
         Method method = View.class.getMethod(methodName, Drawable.class);
         method.invoke(view, drawable);
      } catch (Exception e) {
         DeviceLog.warning("Couldn\'t run: " + methodName);
      }

   }

   // A weak reference keeps a pending removal from holding the view alive. If the view has lost
   // its parent by the time the task runs, the failure is caught and logged.
   private static final class ViewRemover implements Runnable {
      private WeakReference<View> viewRef = null;

      public ViewRemover(View view) {
         this.viewRef = new WeakReference<>(view);
      }

      @Override
      public final void run() {
         if(this.viewRef != null && this.viewRef.get() != null) {
            try {
               ViewParent parent = this.viewRef.get().getParent();
               ((ViewGroup)parent).removeView(this.viewRef.get());
            } catch (Exception e) {
               DeviceLog.warning("Error while removing view from it\'s parent: " + e.getMessage());
            }
         }

      }
   }
}

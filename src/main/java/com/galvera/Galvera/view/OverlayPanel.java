/*
 * Wraps one View for an overlay panel. show and hide switch its visibility between VISIBLE and
 * GONE, and both do nothing until a view has been set.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.view.View;

public class OverlayPanel extends LayoutContextWrapper {
   public View view;

   public OverlayPanel(Context context) {
      super(context);
   }

   @Override
   public final void hide() {
      if(this.view != null) {
         this.view.setVisibility(View.GONE);
      }

   }

   @Override
   public final void show() {
      if(this.view != null) {
         this.view.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final View getContentView() {
      return this.view;
   }

   public void setView(View view) {
      this.view = view;
   }
}

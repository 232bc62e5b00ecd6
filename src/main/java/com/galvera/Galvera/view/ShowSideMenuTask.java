/*
 * Makes the side menu overlay and the top bar's overlay view visible again, undoing
 * hideSideMenuView. It reads the overlay's panels when it runs, so those must exist then.
 */
package com.galvera.Galvera.view;

import android.view.View;

public final class ShowSideMenuTask implements Runnable {
   final GalveraOverlayView overlay;

   public ShowSideMenuTask(GalveraOverlayView overlay) {
      this.overlay = overlay;
   }

   @Override
   public final void run() {
      if(this.overlay.sideMenuOverlay != null) {
         this.overlay.sideMenuOverlay.setVisibility(View.VISIBLE);
      }

      OverlayTopBar topBar = this.overlay.panels.topBar;
      if(topBar.overlayView != null) {
         topBar.overlayView.setVisibility(View.VISIBLE);
      }

   }
}

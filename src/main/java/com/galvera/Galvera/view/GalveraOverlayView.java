/*
 * Hosts a web page together with a top bar, a swipe strip and a left side menu, all held in one
 * OverlayPanels object. Drags on the web view and swipe strip, and swipes reported by the top bar,
 * all end in setSwipeOffset, which moves the three content views by the same horizontal
 * translation. Releasing past half the menu width opens the menu; otherwise it closes. loadUrl
 * builds the panels if needed, tags the URL, loads it and attaches the panels, while release
 * detaches them, destroys the web view shortly after and sets panels to null. Until loadUrl runs
 * again, reload and the methods that check panels do nothing. On tablets, orientation changes
 * switch between a side-by-side landscape layout with swiping disabled and a full-width portrait
 * layout.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.OverlayState;
import com.galvera.Galvera.data.SidemenuItem;
import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.util.DeviceUtils;
import com.galvera.Galvera.view.ActionListDialog.ActionListListener;
import com.galvera.Galvera.view.overlay.OverlayContract;

import java.util.ArrayList;

import org.json.JSONObject;

public final class GalveraOverlayView extends RelativeLayout implements WebEventListener, OverlayContract {
   /**
    * Read on every touch event and top bar swipe callback. It is set through setDisableMenuSwipe,
    * which fullscreen mode, tablet landscape and the sharing modal all use.
    */
   boolean swipeDisabled = false;
   /**
    * Looked up by id in the panels layout during initViews. A click on it hides the overlay;
    * hideSideMenuView sets it GONE and ShowSideMenuTask sets it VISIBLE.
    */
   View sideMenuOverlay = null;
   /**
    * Holds the URL as tagged by loadUrl. onMessage and onUrlChanged forward only for an exact
    * match with it, and reload loads it again.
    */
   protected String currentUrl = null;
   protected OverlayPanels panels = null;
   /**
    * Milliseconds per pixel of slide, recomputed from the menu width for every animation built.
    */
   protected float animationSpeed = 0.0F;

   public GalveraOverlayView(Context context) {
      super(context);
      // The panels are built here but not attached; loadUrl adds them to this layout.
      this.initViews();
   }

   /**
    * Classifies each touch sequence once. Vertical movement past the slop marks it as a scroll,
    * and no drag happens for the rest of that gesture. The event is consumed only when an up
    * closes an open menu.
    */
   private View.OnTouchListener createSwipeListener(final View draggedView) {
      return new View.OnTouchListener() {
         // A value of -1 means the current drag has not been anchored yet. The first MOVE of a
         // drag sets it, and UP or CANCEL clears it.
         private float dragStartX = -1.0F;
         // Lets a drag continue from where the views already are. With the menu open at 300 px,
         // moving the finger 100 px left gives an offset of 200.
         private float draggingStartTranslation = 0.0F;
         private final double touchSlop = ConfigStore.dpToPx(1);
         // A value of -1 means no reference point has been recorded for this gesture yet.
         private float startRawY = -1.0F;
         private float startRawX = -1.0F;
         // set once the gesture moved vertically beyond the slop
         private boolean isScrolling = false;
         // set once the gesture moved horizontally beyond the slop
         private boolean isDragging = false;

         @Override
         public final boolean onTouch(View touchedView, MotionEvent event) {
            boolean dragging;
            boolean handled = false;
            // A DOWN only resets the classification. The reference point is taken from the next
            // event, not from the DOWN itself.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
               this.startRawY = -1.0F;
               this.startRawX = -1.0F;
               this.isScrolling = false;
               this.isDragging = false;
               dragging = false;
            } else if(!GalveraOverlayView.this.swipeDisabled && !this.isScrolling) {
               if(this.isDragging) {
                  dragging = true;
               } else if(this.startRawY == -1.0F) {
                  this.startRawX = event.getRawX();
                  this.startRawY = event.getRawY();
                  this.isDragging = false;
                  dragging = false;
               } else {
                  double distanceX = Math.abs(this.startRawX - event.getRawX());
                  // Vertical movement is checked first, so a diagonal move past the slop on both
                  // axes counts as a scroll. Once isScrolling is set, the rest of the gesture
                  // falls through to no drag.
                  if(Math.abs(this.startRawY - event.getRawY()) > this.touchSlop) {
                     this.isScrolling = true;
                  } else if(distanceX > this.touchSlop) {
                     this.isDragging = true;
                  }

                  dragging = this.isDragging;
               }
            } else {
               dragging = false;
            }

            if(dragging) {
               float offset;
               // Anchors the drag on its first MOVE and tells the page to ignore taps while the
               // finger drags.
               if(event.getAction() == MotionEvent.ACTION_MOVE && this.dragStartX == -1.0F) {
                  this.dragStartX = event.getRawX();
                  this.draggingStartTranslation = draggedView.getTranslationX();
                  GalveraOverlayView.this.panels.webView.runJavascript("window.preventTap = true;");
               }

               // The offset is clamped to the range from 0 to the menu width. Starting at
               // translation 0 with dragStartX 100, a raw X of 250 gives 150, which a 300 px menu
               // keeps as is.
               offset = event.getRawX() - this.dragStartX + this.draggingStartTranslation;
               if(offset < 0.0F) {
                  offset = 0.0F;
               }

               if(offset > GalveraOverlayView.this.panels.sideMenu.view.getWidth()) {
                  offset = GalveraOverlayView.this.panels.sideMenu.view.getWidth();
               }

               // Only MOVE shifts the views; UP and CANCEL use the offset to decide the final
               // state instead.
               if(event.getAction() == MotionEvent.ACTION_MOVE) {
                  GalveraOverlayView.this.setSwipeOffset(offset);
               }

               if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                  GalveraOverlayView.this.panels.webView.runJavascript("window.preventTap = false;");
                  // The half width uses integer division, so a 301 px menu opens from an offset of
                  // 150.
                  if(offset >= GalveraOverlayView.this.panels.sideMenu.view.getWidth() / 2) {
                     GalveraOverlayView.this.openMenu();
                  } else {
                     GalveraOverlayView.this.closeMenu();
                  }

                  // Clearing the anchor makes the next drag re-anchor on its own first MOVE.
                  this.dragStartX = -1.0F;
                  this.draggingStartTranslation = 0.0F;
               }
            } else if(event.getAction() == MotionEvent.ACTION_UP && GalveraOverlayView.this.panels.isMenuOpen()) {
               GalveraOverlayView.this.closeMenu();
               handled = true;
            }

            // Returning false lets the touched view handle the event as well, so the page keeps
            // scrolling and receiving taps.
            return handled;
         }
      };
   }

   private Animation createSlideAnimation(float fromX, float toX) {
      return this.createTranslateAnimation(fromX, toX, 0.0F, 0.0F);
   }

   /**
    * All values are absolute pixels. The duration is 300 ms per full menu
    * width; with a 300 px menu, sliding 150 px takes 150 ms. Fill-before applies the start offset
    * before the animation begins.
    */
   private Animation createTranslateAnimation(float fromX, float toX, float fromY, float toY) {
      TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
      animation.initialize(this.panels.webView.getWidth(), this.panels.webView.getHeight(), this.getWidth() + 1000, this.getHeight() + 1000);
      this.animationSpeed = 300.0F / this.panels.sideMenu.view.getWidth();
      animation.setDuration(Math.round(Math.abs(fromX - toX) * this.animationSpeed));
      animation.setFillEnabled(true);
      animation.setFillBefore(true);
      return animation;
   }

   /**
    * Guarded so that it builds the panels only when none exist, which is at construction and after
    * release.
    */
   private void initViews() {
      if(this.panels == null) {
         this.panels = new OverlayPanels(this.getContext());
         this.panels.webView.setMode(GalveraWebView.Mode.SOCIAL);
         this.panels.webView.setListener(this);
         this.panels.webView.setOnTouchListener(this.createSwipeListener(this.panels.webView));
         this.panels.sideMenu.listener = new SideMenuView.SelectionListener() {
            @Override
            public final void onRowSelected(JSONObject row) {
               // A side menu selection is not handled natively. It is sent to the page as a JSON
               // event.
               GalveraOverlayView.this.panels.webView.sendEvent("sidemenu_row_selected", row);
            }
         };
         // release clears this listener again before dropping the panels.
         this.panels.bridge.listener = this;
         final View.OnTouchListener swipeListener = this.createSwipeListener(this.panels.swipePanel);
         // The wrapper always returns true, so the swipe strip consumes every touch. The web
         // view's listener returns false instead.
         this.panels.swipePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
               swipeListener.onTouch(view, event);
               return true;
            }
         });
         this.panels.topBar.listener = new OverlayTopBar.Listener() {
            // Counts the moves since onSwipeStarted. Fewer than two moves on release is treated as
            // a tap.
            private int moveCount = 0;

            @Override
            public final void onActionClicked(String actionId) {
               JSONObject data = new JSONObject();

               // If the id cannot be put into the JSON object, the error is logged and no event is
               // sent.
               try {
                  data.put("id", actionId);
               } catch (Exception e) {
                  DeviceLog.error("Could not create data with id: " + actionId);
                  return;
               }

               GalveraOverlayView.this.sendEvent("topbar_action", data);
            }

            @Override
            public final void onCloseConfirmed() {
               Galvera.hideGalvera();
            }

            // Toggles the menu directly, without the attached-and-visible check that toggleMenu
            // makes.
            @Override
            public final void onMenuClicked() {
               if(GalveraOverlayView.this.panels.isMenuOpen()) {
                  GalveraOverlayView.this.closeMenu();
               } else {
                  GalveraOverlayView.this.openMenu();
               }

            }

            @Override
            public final void onOverlayTapped() {
               GalveraOverlayView.this.hideOverlay();
            }

            @Override
            public final void onSwipeMoved(float offset) {
               // While swiping is disabled, moves are not counted either, so the release that
               // follows is treated as a tap.
               if(!GalveraOverlayView.this.swipeDisabled) {
                  GalveraOverlayView.this.setSwipeOffset(offset);
                  ++this.moveCount;
               }

            }

            @Override
            public final void onSwipeReleased(float offset) {
               if(!GalveraOverlayView.this.swipeDisabled) {
                  if(offset >= GalveraOverlayView.this.panels.sideMenu.view.getWidth() / 2) {
                     GalveraOverlayView.this.openMenu();
                  } else {
                     GalveraOverlayView.this.closeMenu();
                  }
               }

               // For a tap, the page gets topbar_tap when the menu is closed, and the menu closes
               // when it is open.
               if(this.moveCount < 2 && !GalveraOverlayView.this.panels.isMenuOpen()) {
                  GalveraOverlayView.this.panels.webView.sendEvent("topbar_tap", new JSONObject());
               } else if(this.moveCount < 2 && GalveraOverlayView.this.panels.isMenuOpen()) {
                  GalveraOverlayView.this.closeMenu();
               }

            }

            @Override
            public final void onSwipeStarted() {
               this.moveCount = 0;
            }
         };
         this.sideMenuOverlay = this.panels.view.findViewById(R.id.galveraNativeOverlaySideMenu);
         this.sideMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               GalveraOverlayView.this.hideOverlay();
            }
         });
      }

   }

   public final void updateTopbar(OverlayState state) {
      if(state != null && this.panels != null && this.panels.topBar != null) {
         this.panels.topBar.setOverlayContent(state);
      } else {
         DeviceLog.warning("Could not update topbar: " + state + ", " + this.panels);
      }

   }

   /**
    * Hides the native overlay views, then tells the page that the overlay was hidden.
    */
   public final void hideOverlay() {
      this.hideSideMenuView();
      this.panels.webView.sendEvent("native_overlay_hide", new JSONObject());
   }

   public final void hideSideMenuView() {
      // Posted to the shared handler, so the panels are read when the task runs, not when it is
      // posted.
      ConfigStore.getHandler().post(new Runnable() {
         @Override
         public final void run() {
            if(GalveraOverlayView.this.sideMenuOverlay != null) {
               GalveraOverlayView.this.sideMenuOverlay.setVisibility(View.GONE);
            }

            OverlayTopBar topBar = GalveraOverlayView.this.panels.topBar;
            if(topBar.overlayView != null) {
               topBar.overlayView.setVisibility(View.GONE);
            }
         }
      });
   }

   public final void hideTopbar() {
      if(this.panels != null && this.panels.topBar != null) {
         this.panels.topBar.hide();
      }

   }

   /**
    * Appends the epkey parameter unless the URL already has epkey or ep_key. For example, page
    * becomes page?epkey=html, and page?a=1 becomes page?a=1&epkey=html.
    */
   public final void loadUrl(String url) {
      this.currentUrl = url;
      if(!this.currentUrl.contains("epkey") && !this.currentUrl.contains("ep_key")) {
         if(!this.currentUrl.contains("?")) {
            this.currentUrl += "?";
         } else {
            this.currentUrl += "&";
         }

         this.currentUrl += "epkey=html";
      }

      // After release the panels are built again before the URL is loaded into them.
      if(this.panels == null) {
         this.initViews();
      }

      if(this.panels.webView != null) {
         this.panels.webView.loadUrl(this.currentUrl);
      }

      // Attaches the panels view once, at full size, and makes it visible.
      if(this.panels.view.getParent() == null) {
         this.addView(this.panels.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      }

      this.panels.view.setVisibility(View.VISIBLE);
   }

   /**
    * The comparison is exact, so the URL given must include the epkey parameter that loadUrl
    * added.
    */
   @Override
   public final void onMessage(String url) {
      if(this.panels != null && url != null && url.equals(this.currentUrl)) {
         this.panels.onMessage(url);
      }

   }

   public final void onResume() {
      if(this.panels != null) {
         this.panels.onResume();
      }

   }

   /**
    * The page's answer to a ping. Nothing on the native side pings yet, so the answer is not used.
    */
   public final void onPong() {
   }

   @Override
   public final void onTitleChanged(String title) {
   }

   /**
    * The URL is logged and, when it matches the current URL, forwarded to the panels as a failed
    * page load.
    */
   @Override
   public final void onUrlChanged(String url) {
      DeviceLog.warning("Page load failed: " + url);
      if(this.panels != null && url != null && url.equals(this.currentUrl)) {
         this.panels.onPageLoadFailed(url);
      }

   }

   /**
    * The event is dropped unless the panels are attached and visible.
    */
   public final void onWebViewEvent(ActionList actions, ActionListListener listener) {
      if(this.panels != null && this.panels.view.getParent() != null && this.panels.view.getVisibility() == View.VISIBLE) {
         this.panels.onWebViewEvent(actions, listener);
      }

   }

   /**
    * The web view is destroyed 1 ms later through a post on the main looper. The detach that
    * removeFromParent posts there first therefore runs before it.
    */
   protected final void release() {
      if(this.panels != null) {
         ViewUtils.removeFromParent(this.panels.view);
         this.panels.reset();
         if(this.panels.webView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            ViewUtils.removeFromParent(this.panels.webView);
            handler.postDelayed(new GalveraOverlayView.WebViewCleaner(this.panels.webView), 1L);
         }

         if(this.panels.topBar != null) {
            // Any exception from removing the top bar as an upload listener is swallowed, so
            // release always continues.
            try {
               UploadManager.removeListener(this.panels.topBar);
            } catch (Exception e) {
            }
         }

         if(this.panels.bridge != null) {
            this.panels.bridge.listener = null;
         }

         // With the panels gone, loadUrl rebuilds them through initViews.
         this.panels = null;
      }

   }

   @Override
   public final void reload() {
      // After release there is nothing to reload.
      if(this.panels != null) {
         // Puts the panels back into the loading state, then loads the last tagged URL again.
         this.panels.reset();
         this.panels.setComponentState(OverlayPanels.ComponentState.LOADING);
         this.panels.webView.loadUrl(this.currentUrl);
      }
   }

   /**
    * After release, events are dropped without notice.
    */
   public final void sendEvent(String name, Object data) {
      if(this.panels != null && this.panels.webView != null) {
         this.panels.webView.sendEvent(name, data);
      }

   }

   /**
    * This only has an effect while the top bar is confirming a close; the hide task is posted with
    * the given value.
    */
   public final void setTopbarProgress(double value) {
      if(this.panels != null && this.panels.topBar != null) {
         OverlayTopBar topBar = this.panels.topBar;
         if(topBar.confirmingClose) {
            ConfigStore.getHandler().post(new HideAnimationTask(topBar, value));
         }
      }

   }

   /**
    * The top bar view becomes visible at once, before the posted show task runs.
    */
   public final void showTopbarProgress(double value) {
      if(this.panels != null && this.panels.topBar != null) {
         OverlayTopBar topBar = this.panels.topBar;
         if(topBar.confirmingClose) {
            if(topBar.view != null) {
               topBar.view.setVisibility(View.VISIBLE);
            }

            ConfigStore.getHandler().post(new ShowAnimationTask(topBar, value));
         }
      }

   }

   /**
    * Offsets outside the range from 0 to the menu width are ignored rather than clamped. With a
    * 300 px menu, 320 moves nothing. Otherwise the top bar, web view and swipe strip get the same
    * translation, and each setter is skipped when the value is unchanged.
    */
   protected final void setSwipeOffset(float offset) {
      if(offset <= this.panels.sideMenu.view.getWidth() && offset >= 0.0F) {
         if(this.panels.topBar.view.getTranslationX() != offset) {
            this.panels.topBar.view.setTranslationX(offset);
         }

         if(this.panels.webView.getTranslationX() != offset) {
            this.panels.webView.setTranslationX(offset);
         }

         if(this.panels.swipePanel.getTranslationX() != offset) {
            this.panels.swipePanel.setTranslationX(offset);
         }
      }

   }

   /**
    * Distances under 1 px start no animation. Direction 0 opens the menu; any other value slides
    * the views back toward 0.
    */
   protected final void animateSlide(final int direction, float distance) {
      if(Math.abs(distance - 0.0F) >= 1.0F) {
         Animation webViewAnimation = this.createSlideAnimation(distance, 0.0F);
         if(direction == 0) {
            // When opening, the web view animates from its current translation to the menu width.
            // Its translation is zeroed for the animation and set to the menu width when the
            // animation ends, so the drawn position stays continuous.
            webViewAnimation = this.createSlideAnimation(this.panels.webView.getTranslationX(), this.panels.sideMenu.view.getWidth());
            this.panels.webView.setTranslationX(0.0F);
         }

         Animation.AnimationListener webViewListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
               if(direction == 0) {
                  GalveraOverlayView.this.panels.webView.setTranslationX(GalveraOverlayView.this.panels.sideMenu.view.getWidth());
               }

            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
         };
         webViewAnimation.setAnimationListener(webViewListener);
         Animation swipePanelAnimation = this.createSlideAnimation(distance, 0.0F);
         Animation.AnimationListener swipePanelListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
         };
         swipePanelAnimation.setAnimationListener(swipePanelListener);
         // The top bar keeps its vertical translation and moves only horizontally.
         Animation topBarAnimation = this.createTranslateAnimation(distance, 0.0F, this.panels.topBar.view.getTranslationY(), this.panels.topBar.view.getTranslationY());
         Animation.AnimationListener topBarListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
         };
         topBarAnimation.setAnimationListener(topBarListener);
         // The three animations start together. They share a duration whenever the views have the
         // equal translations that setSwipeOffset gives them.
         this.panels.webView.startAnimation(webViewAnimation);
         this.panels.swipePanel.startAnimation(swipePanelAnimation);
         this.panels.topBar.view.startAnimation(topBarAnimation);
      }

   }

   public final void showTopbar() {
      if(this.panels != null && this.panels.topBar != null) {
         this.panels.topBar.show();
      }

   }

   /**
    * Leaving fullscreen shows the bar and enables swiping again, but does not reopen the menu.
    */
   public final void setFullscreen(boolean fullscreen) {
      if(fullscreen) {
         this.closeMenu();
         this.hideTopbar();
         this.setDisableMenuSwipe(true);
      } else {
         this.showTopbar();
         this.setDisableMenuSwipe(false);
      }
   }

   public final void openMenu() {
      Configuration configuration = this.getResources().getConfiguration();
      // Does nothing on tablets in landscape, where the menu sits beside the
      // content. The work is posted so that view widths are measured first.
      if(!GalveraDevice.isTablet() || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
         this.post(new Runnable() {
            @Override
            public final void run() {
               // Without the tablet layout, the menu snaps fully open with no animation. With it,
               // the views slide: a translation of 0 and a 300 px menu give a distance of -300.
               // The top bar and swipe strip are then placed at X 300, so they are drawn moving
               // from 0 to 300.
               if(!DeviceUtils.tabletLayout) {
                  GalveraOverlayView.this.setSwipeOffset(GalveraOverlayView.this.panels.sideMenu.view.getWidth());
               } else {
                  GalveraOverlayView.this.animateSlide(0, GalveraOverlayView.this.panels.topBar.view.getTranslationX() - GalveraOverlayView.this.panels.sideMenu.view.getWidth());
                  GalveraOverlayView.this.panels.topBar.view.setX(GalveraOverlayView.this.panels.sideMenu.view.getWidth());
                  GalveraOverlayView.this.panels.swipePanel.setX(GalveraOverlayView.this.panels.sideMenu.view.getWidth());
               }

               // The component state changes only after the views have moved.
               GalveraOverlayView.this.panels.setComponentState(OverlayPanels.ComponentState.MENU_OPEN);
            }
         });
      }

   }

   public final void closeMenu() {
      Configuration configuration = this.getResources().getConfiguration();
      if(!GalveraDevice.isTablet() || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
         this.post(new Runnable() {
            @Override
            public final void run() {
               // In the tablet layout, a top bar that already has an animation attached gets no
               // new slide. The views animate from their current translation, for example 300,
               // down to 0 as the offset is reset.
               if(DeviceUtils.tabletLayout && GalveraOverlayView.this.panels.topBar.view.getAnimation() == null) {
                  GalveraOverlayView.this.animateSlide(1, GalveraOverlayView.this.panels.topBar.view.getTranslationX());
               }

               GalveraOverlayView.this.setSwipeOffset(0.0F);
               GalveraOverlayView.this.panels.setComponentState(OverlayPanels.ComponentState.MENU_CLOSED);
            }
         });
      }

   }

   @Override
   protected final void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      // In tablet landscape, RIGHT_OF places the content beside the menu,
      // and swiping is disabled. In portrait, full-width params are restored. With the sharing
      // modal open, the panels switch to modal mode instead.
      if(GalveraDevice.isTablet()) {
         // In landscape the content sits beside the menu, so an open menu's offset is reset to 0.
         if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && this.panels.isMenuOpen()) {
            this.setSwipeOffset(0.0F);
         }

         if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !ActivityLauncher.isSharingModalOpen()) {
            new StringBuilder("LANDSCAPE: ").append(configuration.orientation).append(", ").append(ActivityLauncher.isSharingModalOpen());
            ConfigStore.getHandler().post(new Runnable() {
               @Override
               public final void run() {
                  RelativeLayout.LayoutParams topBarParams = (RelativeLayout.LayoutParams)GalveraOverlayView.this.panels.topBar.view.getLayoutParams();
                  topBarParams.addRule(RelativeLayout.RIGHT_OF, GalveraOverlayView.this.panels.sideMenu.view.getId());
                  RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)GalveraOverlayView.this.panels.webView.getLayoutParams();
                  webViewParams.addRule(RelativeLayout.RIGHT_OF, GalveraOverlayView.this.panels.sideMenu.view.getId());
                  GalveraOverlayView.this.panels.webView.setLayoutParams(webViewParams);
                  RelativeLayout.LayoutParams swipePanelParams = (RelativeLayout.LayoutParams)GalveraOverlayView.this.panels.swipePanel.getLayoutParams();
                  swipePanelParams.addRule(RelativeLayout.RIGHT_OF, GalveraOverlayView.this.panels.sideMenu.view.getId());
                  GalveraOverlayView.this.panels.swipePanel.setLayoutParams(swipePanelParams);
                  GalveraOverlayView.this.panels.topBar.hideMenuButton();
               }
            });
            // Swiping is disabled at once, while the layout change is posted to run later.
            this.setDisableMenuSwipe(true);
         } else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !ActivityLauncher.isSharingModalOpen()) {
            ConfigStore.getHandler().post(new Runnable() {
               @Override
               public final void run() {
                  RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams)GalveraOverlayView.this.panels.topBar.view.getLayoutParams();
                  // A new set of parameters drops the RIGHT_OF rule and keeps the top bar's
                  // current height.
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, currentParams.height);
                  GalveraOverlayView.this.panels.topBar.view.setLayoutParams(params);
                  params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                  GalveraOverlayView.this.panels.webView.setLayoutParams(params);
                  GalveraOverlayView.this.panels.swipePanel.setLayoutParams(params);
               }
            });
            this.setDisableMenuSwipe(false);
         } else if(ActivityLauncher.isSharingModalOpen()) {
            this.panels.setPanelMode(OverlayPanels.PanelMode.MODAL);
         }
      }

      // Inside the sharing modal activity, swiping is disabled and the menu button hidden on any
      // device.
      if(this.getContext() instanceof GalveraSharingModalActivity) {
         this.setDisableMenuSwipe(true);
         this.panels.topBar.hideMenuButton();
      }

      if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !(this.getContext() instanceof GalveraSharingModalActivity)) {
         OverlayTopBar topBar = this.panels.topBar;
         // The flag is set before the show task is posted to the main looper.
         topBar.menuVisible = true;
         (new Handler(Looper.getMainLooper())).post(new ShowMenuButtonTask(topBar));
      }

   }

   /**
    * The touch listeners read the flag on each event, so a change takes effect in the middle of a
    * gesture too.
    */
   public final void setDisableMenuSwipe(boolean disabled) {
      this.swipeDisabled = disabled;
   }

   /**
    * Toggles only while the panels are attached and visible.
    */
   public final void toggleMenu() {
      if(this.panels != null && this.panels.view.getParent() != null && this.panels.view.getVisibility() == View.VISIBLE) {
         if(this.panels.isMenuOpen()) {
            this.closeMenu();
         } else {
            this.openMenu();
         }

      }
   }

   /**
    * Rows are reused by id and rebound to fresh data, and unknown ids get new rows. Any row still
    * in the id map after the loop is dropped when the map is cleared. For ids a and b shown and
    * items b and c, b is rebound, c is created and a is dropped. An empty list clears the map but
    * leaves the menu's rows as they were.
    */
   public final void updateSideMenuItems(ArrayList<SidemenuItem> items) {
      if(this.panels != null && this.panels.sideMenu != null) {
         SideMenuView sideMenu = this.panels.sideMenu;
         sideMenu.selectedRow = null;
         ArrayList<SideMenuRowView> rows = new ArrayList<>(items.size());

         for(int index = 0; index < items.size(); ++index) {
            SidemenuItem item = items.get(index);
            SideMenuRowView row;
            if(sideMenu.itemsById != null && item != null && sideMenu.itemsById.containsKey(item.id)) {
               row = sideMenu.itemsById.get(item.id);
            } else {
               row = null;
            }

            if(row != null) {
               if(item != null && row != null) {
                  row.bind(item);
               } else if(row != null) {
                  DeviceLog.warning("Item was NULL while updating existing button with id: " + row.rowId);
               } else {
                  row = null;
               }

               if(sideMenu.itemsById != null && row != null) {
                  // A reused row is taken out of the map, so a second item with the same id gets a
                  // new row.
                  sideMenu.itemsById.remove(row.rowId);
               }
            } else if(item != null) {
               row = new SideMenuRowView(sideMenu.context);
               row.bind(item);
               row.sideMenu = sideMenu;
            } else {
               DeviceLog.error("Current item is NULL");
            }

            // The index always equals the list size here, so this appends; a null item leaves a
            // null row at its position.
            rows.add(index, row);
         }

         if(sideMenu.itemsById != null) {
            sideMenu.itemsById.clear();
         }

         if(rows.size() > 0) {
            sideMenu.setItems(rows);
         }
      }

   }

   /**
    * Holds the web view until it runs, then removes the child views, destroys the web view and
    * drops the reference.
    */
   private final class WebViewCleaner implements Runnable {
      private GalveraWebView viewRef = null;

      public WebViewCleaner(GalveraWebView webView) {
         this.viewRef = webView;
      }

      @Override
      public final void run() {
         this.viewRef.removeAllViews();
         this.viewRef.destroy();
         this.viewRef = null;
      }
   }
}

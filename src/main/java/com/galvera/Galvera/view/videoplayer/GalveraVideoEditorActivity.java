/*
 * Activity hosting a VideoEditorView for the session whose id arrives in the "sessionId" extra.
 * The view is added and the enter event sent only when HandlerRegistry finds that session. The
 * other lifecycle methods check editorView for null, so with no session they add nothing. Back
 * marks the editor as closing and leaves fullscreen before the default handling runs. Pausing the
 * activity pauses playback, and destroying it releases the editor first.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.AnalyticsEvents;
import com.galvera.Galvera.data.session.HandlerRegistry;
import com.galvera.Galvera.data.session.PathProvider;
import com.galvera.Galvera.view.BaseWebActivity;

public class GalveraVideoEditorActivity extends BaseWebActivity {
	private PathProvider session;

	public VideoEditorView editorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = this.getIntent();
		this.session = HandlerRegistry.find(intent.getStringExtra("sessionId"));

        if (this.session != null) {
            this.editorView = new VideoEditorView(this.getBaseContext(), this.session);
            addContentView(
                    this.editorView,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            AnalyticsEvents.sendEditorEvent(this.editorView, "enterEditorState");
        }
	}

	@Override
	protected void onDestroy() {
		if (this.editorView != null) {
			// Released before super.onDestroy tears down the activity.
			this.editorView.release();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (this.editorView != null) {
					this.editorView.setClosing(true);
		            // Forcing non-fullscreen and clearing the fullscreen flag restores the system
		            // bars while the editor closes.
		            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		            this.editorView.forceLayout();
		            AnalyticsEvents.sendEditorEvent(this.editorView, "backButtonPressed");
				}
	            break;
			}
		}

		// Called for every key, back included, so the default back handling still runs after the
		// editor is marked closing.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.editorView != null && this.editorView.isPlaying()) {
            this.editorView.pause();
        }
	}
}

package com.galvera.Galvera.communication;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.JsonUtils;
import com.galvera.Galvera.common.FileStorage;
import com.galvera.Galvera.communication.http.HttpRequester;
import com.galvera.Galvera.communication.http.ResponseListener;
import com.galvera.Galvera.device.DeviceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device payload to the settings endpoint, then either applies the response or retries
 * after a delay.
 */
final class SettingsManager$1 implements Runnable {
	@Override
	public final void run() {
		JSONObject payload = SettingsManager.buildRequestPayload();

		HttpRequester.request(HttpRequester.RequestMethod.POST, SettingsManager.getGetSettingsUrl(), payload, new ResponseListener() {
			@Override
			public final void onProgress(long count) {
			}

			@Override
			public final void onSuccess(Object object) {
				JSONObject json = (JSONObject) object;
				SettingsManager.settingsLoaded = true;
				ArrayList<String> changed = new ArrayList<String>();
				Iterator<String> it = json.keys();

				// A key counts as changed if the old settings lack it or its value differs. Nested
				// objects are compared with jsonEquals. Keys that exist only in the old settings
				// are not reported.
				while (it.hasNext()) {
					String key = it.next();
					boolean equal = false;
					try {
						if (SettingsManager.settings.has(key) && SettingsManager.settings.get(key) instanceof JSONObject && json.get(key) instanceof JSONObject) {
							equal = JsonUtils.jsonEquals((JSONObject) SettingsManager.settings.get(key), (JSONObject) json.get(key));
						}
						else if (SettingsManager.settings.has(key)) {
							equal = SettingsManager.settings.get(key).equals(json.get(key));
						}

						if (SettingsManager.settings == null || (!(SettingsManager.settings.has(key) && equal))) {
							changed.add(key);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The response replaces the settings outright and is saved as settings.json for
				// the next startup.
				SettingsManager.settings = json;
				SettingsManager.logDebugMessages(SettingsManager.settings);
				String strJson = SettingsManager.settings.toString();
				String path = SettingsManager.getSettingsPath();
				FileStorage.write(path, strJson);
				String[] keys = changed.toArray(new String[changed.size()]);
				for (SettingsManager.SettingsListener listener : SettingsManager.listeners) {
					listener.onSettingsChanged(keys);
				}
				for (SettingsManager.SettingsListener listener : SettingsManager.pendingListeners) {
					listener.onSettingsChanged(keys);
				}
				SettingsManager.pendingListeners.clear();
			}

			@Override
			public final void onError(Exception e) {

				// Retries happen while the counter is 0 to 4, so the request runs at most six
				// times before failure is reported.
				if (SettingsManager.retryCount > 4) {
					DeviceLog.log("Giving up loading settings after " + SettingsManager.retryCount + " tries");
					for (SettingsManager.SettingsListener listener : SettingsManager.listeners) {
						listener.onSettingsFailed();
					}
					for (SettingsManager.SettingsListener listener : SettingsManager.pendingListeners) {
						listener.onSettingsFailed();
					}
					SettingsManager.pendingListeners.clear();
				}
				else {
					SettingsManager.retryCount++;
					DeviceLog.log("Failed to load settings from server, retry in 5 seconds");
					// After 5000 ms a new request is posted to the main looper, which rebuilds the
					// payload.
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public final void run() {
							Handler uiHandler = new Handler(Looper.getMainLooper());
							uiHandler.post(new SettingsManager$1());
							timer.cancel();
						}
					};
					timer.schedule(task, 5000);
				}
			}
		});
	}
}

/*
 * Delivers a flushed map of event paths to one of two places. For WEB, each path whose retry count
 * is still below maxRetries is posted as JSON to the configured base URL plus the path name, and a
 * failed request hands the path back to EventQueue.addPath. For DEVICE, the paths are merged into
 * the failed-events file that EventQueue.restoreFromDisk later reads. A null or empty map does
 * nothing.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.common.AnalyticsEvent;
import com.galvera.Galvera.common.EventPath;
import com.galvera.Galvera.common.FileStorage;
import com.galvera.Galvera.communication.http.HttpRequester;
import com.galvera.Galvera.communication.http.ResponseListener;
import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.device.DeviceLog;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public final class EventSender {
    /**
     * Compared with EventPath.count, which addPath raises on each failed upload. A path whose
     * count has reached this value is skipped, and its events are neither sent nor re-queued.
     */
    public static int maxRetries = 10;

    public static void send(EventQueue.Destination destination, HashMap<String, EventPath> paths) {
        if (paths != null && paths.size() > 0) {
            if (destination.equals(EventQueue.Destination.WEB)) {
                for (final String key : paths.keySet()) {
                    if (paths.containsKey(key) && paths.get(key) != null) {
                        URL url;
                        final EventPath path = paths.get(key);
                        if (path.count >= maxRetries) {
                            continue;
                        }
                        // A missing or empty base URL leaves url null, so every path in this send
                        // is dropped quietly, without being re-queued.
                        String baseUrl = ConfigStore.getString("kGalveraAnalyticsBaseWebUrlKey");
                        if (baseUrl != null && baseUrl.length() > 0) {
                            // The slash is added only when it is missing: base "x/api" with path
                            // "clicks" gives "x/api/clicks", and so does base "x/api/".
                            if (!baseUrl.endsWith("/")) {
                                baseUrl = new StringBuilder().append(baseUrl).append("/").toString();
                            }
                            String urlString = new StringBuilder().append(baseUrl).append(path.name).toString();
                            try {
                                // A string the URL constructor rejects is logged, and that path is
                                // dropped rather than re-queued.
                                url = new URL(urlString);
                            } catch (Exception e) {
                                DeviceLog.info(new StringBuilder("Could not create url from: ").append(urlString).toString());
                                continue;
                            }
                        } else {
                            url = null;
                        }
                        if (url != null) {
                            JSONObject jsonData = path.toJson();
                            // A path that yields no JSON is neither sent nor re-queued.
                            if (jsonData != null) {
                                new StringBuilder().append(url.toExternalForm()).append(", ").append(jsonData.toString());
                                HttpRequester.request(HttpRequester.RequestMethod.POST, url.toExternalForm(), path.toJson(), new ResponseListener() {
                                    @Override
                                    public final void onProgress(long bytesUploaded) {
                                    }

                                    // Failed uploads go back to the queue for a later retry
                                    @Override
                                    public final void onError(Exception responseException) {
                                        // The same EventPath object goes back to the queue, so its
                                        // events and its raised count travel with it.
                                        EventQueue.addPath(path);
                                    }

                                    // The queue let go of these events when it flushed, so a
                                    // success has nothing left to remove.
                                    @Override
                                    public final void onSuccess(Object object) {
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (destination.equals(EventQueue.Destination.DEVICE)) {
                sendDeviceEvents(paths);
            }
        }
    }

    /**
     * Writes one JSON object keyed by path name, the format restoreFromDisk reads back. What the
     * file already holds is kept: resume() sends two maps one after the other, and a path already
     * on disk gains the new events. Nothing is written when no path yields JSON.
     */
    private static void sendDeviceEvents(HashMap<String, EventPath> events) {
        JSONObject allEvents = null;
        String savedFile = EventQueue.getFailedEventsFile();
        // If the existing file won't parse, allEvents stays null, and the file is later
        // overwritten with only this call's paths.
        if (FileStorage.exists(savedFile)) {
            try {
                allEvents = new JSONObject(FileStorage.read(savedFile, false));
            } catch (Exception e) {
                DeviceLog.warning(new StringBuilder("Couldn't read saved events, replacing them: ").append(e.getMessage()).toString());
            }
        }
        for (String key : events.keySet()) {
            if (events.containsKey(key) && events.get(key) != null) {
                EventPath path = events.get(key);
                // Events already saved for this key come first, then the new ones, in a path
                // rebuilt from the saved JSON.
                if (allEvents != null && allEvents.optJSONObject(key) != null) {
                    EventPath saved = new EventPath(key, allEvents.optJSONObject(key));
                    for (AnalyticsEvent event : path.events) {
                        saved.addEvent(event);
                    }
                    path = saved;
                }
                JSONObject data = path.toJson();
                // If the merged path yields no JSON, the key keeps whatever the file already held.
                if (data != null) {
                    if (allEvents == null) {
                        allEvents = new JSONObject();
                    }
                    try {
                        allEvents.put(key, data);
                    } catch (Exception e) {
                        DeviceLog.warning(new StringBuilder("Couldn't add path: ").append(key).append(" and jsonData: ").append(data).toString());
                    }
                }
            }
        }
        // allEvents stays null only when no file was read and no path gave JSON; in that case the
        // file is not touched.
        if (allEvents != null) {
            String eventsStr = allEvents.toString();
            String fileName = EventQueue.getFailedEventsFile();
            if (!(fileName == null || eventsStr == null || eventsStr.length() <= 0)) {
                FileStorage.write(fileName, eventsStr);
            }
        }
    }
}

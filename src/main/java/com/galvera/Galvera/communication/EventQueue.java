/*
 * Buffers analytics events in two static maps keyed by path name. webEvents collects new events
 * from addEvent and addEvents, and deviceEvents collects paths handed back by addPath after a
 * failed upload. flush copies a map into a background task that gives it to EventSender, and
 * empties the queue before anything is sent. Web flushes come from a 30-second repeating timer and
 * from addEvent once 30 events are held. resume sends both maps to the device file instead, and
 * restoreFromDisk, run when the class loads, reads that file back into webEvents and then deletes
 * it.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.common.AnalyticsEvent;
import com.galvera.Galvera.common.EventPath;
import com.galvera.Galvera.common.FileStorage;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public final class EventQueue {
    /**
     * Created lazily by addEvent and set back to null by flush, so null and empty both mean
     * nothing is waiting.
     */
    private static HashMap<String, EventPath> webEvents = null;
    /**
     * Holds only re-queued paths. flush empties it only when mayNeedRestoring is true, and in this
     * class only resume passes true.
     */
    private static HashMap<String, EventPath> deviceEvents = null;
    private static Timer flushTimer = null;
    /**
     * One shared Timer thread runs the send tasks in the order they were scheduled, so two flushes
     * in a row reach EventSender one after the other rather than at the same time.
     */
    private static Timer sendTimer = null;
    /**
     * While true, addEvent starts no timer and flushIfFull never flushes, so events only pile up
     * in memory.
     */
    private static boolean paused = false;
    /**
     * A random UUID string, set on first class load by restoreFromDisk and replaced by
     * resetSessionId.
     */
    private static String sessionId = null;

    public static void resetSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    static {
        // Static initializers run in textual order, so the field assignments above have already
        // run before this restore and cannot wipe what it loads.
        restoreFromDisk();
    }

    /**
     * When deviceEvents already holds a path with this name, only the events are copied into it,
     * and the held path keeps its own count. Otherwise the given object itself is stored.
     */
    public static synchronized void addPath(EventPath path) {
        if (path != null) {
            // Each re-queue counts as a retry
            path.count++;
            if (deviceEvents == null) {
                deviceEvents = new HashMap<String, EventPath>();
            }
            if (deviceEvents != null) {
                if (deviceEvents.get(path.name) != null) {
                    EventPath myPath = deviceEvents.get(path.name);
                    Iterator<AnalyticsEvent> iterator = path.events.iterator();
                    while (iterator.hasNext()) {
                        myPath.addEvent(iterator.next());
                    }
                } else {
                    deviceEvents.put(path.name, path);
                }
            }
        }
    }

    /**
     * HashMap.clone is shallow, so the EventPath objects are shared with the task. The caller's
     * map is cleared before scheduling, so events added afterwards are not part of this send. A
     * delay of 0 runs the task as soon as the send thread is free.
     */
    private static void sendInBackground(final Destination destination, HashMap<String, EventPath> events) {
        HashMap<String, EventPath> eventsClone = (HashMap<String, EventPath>) events.clone();
        events.clear();
        if (sendTimer == null) {
            sendTimer = new Timer();
        }
        sendTimer.schedule(new TimerTask() {

            @Override
            public final void run() {
                EventSender.send(destination, eventsClone);
            }
        }, 0L);
    }

    public static synchronized void flush(Destination destination, boolean mayNeedRestoring) {
        // Web events go out on every call that finds a non-empty map. The map is then nulled, so
        // the next addEvent builds a fresh one.
        if (webEvents != null && webEvents.size() > 0) {
            sendInBackground(destination, webEvents);
            webEvents.clear();
            webEvents = null;
        }
        if (mayNeedRestoring && deviceEvents != null && deviceEvents.size() > 0) {
            sendInBackground(destination, deviceEvents);
            deviceEvents.clear();
            deviceEvents = null;
        }
    }

    public static synchronized void addEvent(String path, AnalyticsEvent event) {
        // The timer starts with the first event after load or after stopFlushTimer, but never
        // while paused.
        if (flushTimer == null && !paused) {
            startFlushTimer();
        }
        if (webEvents == null) {
            webEvents = new HashMap<String, EventPath>();
        }
        EventPath currentPath = null;
        if (webEvents != null) {
            if (webEvents.containsKey(path)) {
                currentPath = webEvents.get(path);
            }
        }
        if (currentPath == null) {
            currentPath = new EventPath(path);
            webEvents.put(path, currentPath);
        }
        currentPath.addEvent(event);
        // This runs inside the synchronized method, so the threshold check and any flush include
        // the event just added.
        flushIfFull();
    }

    /**
     * Not synchronized itself, because each event goes through addEvent, so a flush can happen
     * part-way through the list. With 29 events held and a list of three, the first event reaches
     * 30 and flushes, and the other two start a new map.
     */
    public static void addEvents(String path, ArrayList<AnalyticsEvent> events) {
        if (!(path == null || events == null)) {
            Iterator<AnalyticsEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                AnalyticsEvent event = iterator.next();
                if (event != null) {
                    addEvent(path, event);
                }
            }
        }
    }

    /**
     * Skips entries with no name or no event list and replays the rest through addEvents, so
     * restored events rejoin webEvents as if they were just recorded.
     */
    private static void restorePaths(ArrayList<EventPath> paths) {
        if (paths.size() > 0) {
            Iterator<EventPath> iterator = paths.iterator();
            while (iterator.hasNext()) {
                EventPath path = iterator.next();
                if (!(path == null || path.name == null || path.events == null)) {
                    addEvents(path.name, path.events);
                }
            }
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static HashMap<String, Object> getDeviceInfo() {
        HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
        // deviceId is left out when the id type is "unknown"; the other identifier keys all get
        // the placeholder value.
        if (!DeviceIds.getDeviceIdType().equals("unknown")) {
            deviceInfo.put("deviceId", DeviceIds.getDeviceId());
        }
        deviceInfo.put("macAddress", DeviceIds.getPlaceholderId());
        deviceInfo.put("androidSerialId", DeviceIds.getPlaceholderId());
        deviceInfo.put("odin1", DeviceIds.getPlaceholderId());
        deviceInfo.put("telephonyId", DeviceIds.getPlaceholderId());
        deviceInfo.put("openUdid", DeviceIds.getPlaceholderId());
        deviceInfo.put("platform", "android");
        deviceInfo.put("deviceType", GalveraDevice.getDeviceType());
        deviceInfo.put("connectionType", GalveraDevice.isWifiConnected() ? "wifi" : "cellular");
        deviceInfo.put("androidVersion", GalveraDevice.getAndroidVersion());
        deviceInfo.put("androidModel", GalveraDevice.getAndroidModel());
        deviceInfo.put("apiVersion", "1");
        deviceInfo.put("sdkVersion", "1590");
        return deviceInfo;
    }

    public static void restoreFromDisk() {
        if (sessionId == null) {
            resetSessionId();
        }
        if (!paused) {
            // Re-queue events that failed to send earlier, then remove the file
            JSONObject jsonData = null;
            String fileName = getFailedEventsFile();
            // Only a file that parses is restored; a parse failure leaves jsonData null, and
            // nothing is re-queued.
            if (fileName != null && FileStorage.exists(fileName)) {
                String value = FileStorage.read(fileName, false);
                try {
                    jsonData = new JSONObject(value);
                } catch (Exception exception) {
                    new StringBuilder("Error reading event queue from device: ").append(exception.getMessage());
                }
                if (jsonData != null) {
                    new StringBuilder("Read events from device: ").append(jsonData.toString());
                    ArrayList<EventPath> restoredPaths = new ArrayList<EventPath>();
                    Iterator jsonKeys = jsonData.keys();
                    while (jsonKeys.hasNext()) {
                        String key = (String) jsonKeys.next();
                        JSONObject pathData = null;
                        try {
                            // A key whose value is not a JSON object is logged and skipped, and
                            // the remaining keys still load.
                            pathData = jsonData.getJSONObject(key);
                        } catch (Exception exc) {
                            DeviceLog.error(new StringBuilder("Error getting pathData from events: ").append(exc.getMessage()).toString());
                            continue;
                        }
                        EventPath eventPath = new EventPath(key, pathData);
                        restoredPaths.add(eventPath);
                    }
                    if (restoredPaths.size() > 0) {
                        restorePaths(restoredPaths);
                    }
                }
            }
            // The file is deleted whether or not it parsed, so unreadable content is dropped
            // rather than tried again at the next load.
            fileName = getFailedEventsFile();
            if (fileName != null && FileStorage.exists(fileName)) {
                FileStorage.delete(fileName);
            }
        } else if (paused) {
            startFlushTimer();
        }
        // Both branches end unpaused.
        paused = false;
    }

    /**
     * Held events stay in memory; nothing is sent or written.
     */
    public static void pause() {
        paused = true;
        stopFlushTimer();
    }

    public static void resume() {
        paused = false;
        // Stopping the timer leaves flushTimer null, so the next addEvent starts a fresh one.
        stopFlushTimer();
        // Both maps go to the device file rather than the web, because mayNeedRestoring is true
        // and the destination is DEVICE.
        flush(Destination.DEVICE, true);
    }

    public static String getFailedEventsFile() {
        // A fixed file name inside the storage directory; EventSender reads and writes the same
        // path.
        return new StringBuilder().append(FileStorage.getStorageDirectory()).append("/failed_analytics_events.json").toString();
    }

    /**
     * Counts events across all paths, not the number of paths: paths holding 20 and 10 events give
     * 30, which flushes, while 29 keeps waiting.
     */
    private static boolean flushIfFull() {
        if (webEvents == null || paused) {
            return false;
        }
        int size = 0;
        Iterator<String> iterator = webEvents.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            EventPath current = webEvents.get(key);
            if (!(current == null || current.events == null)) {
                size += current.events.size();
            }
        }
        if (size < 30) {
            return false;
        }
        flush(Destination.WEB, false);
        return true;
    }

    private static void startFlushTimer() {
        if (flushTimer == null) {
            flushTimer = new Timer();
            // The first run comes 30 seconds after start, then one every 30 seconds. Each run
            // sends only webEvents, and because flush is synchronized on the class, it waits for
            // any addEvent in progress.
            flushTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public final void run() {
                    EventQueue.flush(Destination.WEB, false);
                }
            }, 30000L, 30000L);
        }
    }

    private static void stopFlushTimer() {
        if (flushTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field is nulled and startFlushTimer
            // builds a new one.
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
    }

    /**
     * WEB makes EventSender post each path over HTTP, and DEVICE makes it merge the paths into the
     * failed-events file.
     */
    public enum Destination {
        WEB,
        DEVICE
    }
}

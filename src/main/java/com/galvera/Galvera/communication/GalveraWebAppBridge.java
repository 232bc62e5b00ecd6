/*
 * Connects page JavaScript in an overlay view to native handlers. The constructor creates one
 * handler object for the view and registers it with five listener registries, so it gets their
 * callbacks while the bridge lives. trigger parses the data string as JSON, looks up a handler
 * method by name and parameter type, invokes it, and reports the outcome as a boolean.
 * setDisableMenuSwipe forwards straight to the view.
 */
package com.galvera.Galvera.communication;

import android.webkit.JavascriptInterface;

import com.galvera.Galvera.account.EventDispatcher;
import com.galvera.Galvera.communication.tests.ListenerRegistry;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.data.session.HandlerRegistry;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.GalveraOverlayView;

import java.lang.reflect.Method;

import org.json.JSONTokener;

/**
 * Bridge exposed to page JavaScript; trigger() routes each named event by reflection to an EXT_
 * method of GalveraWebAppEventImplementation.
 */
public class GalveraWebAppBridge{
    /**
     * Null when the bridge was built with a null view, and again after destroy; trigger checks it
     * before invoking.
     */
    private GalveraWebAppEventImplementation implementation = null;

    private GalveraOverlayView view;

    public GalveraWebAppBridge(GalveraOverlayView view) {
        this.view = view;
        // With a null view nothing is created or registered, so trigger can never return true.
        if (this.implementation == null && this.view != null) {
            this.implementation = new GalveraWebAppEventImplementation(this.view);
            HandlerRegistry.addListener(this.implementation);
            UploadManager.addListener(this.implementation);
            EventDispatcher.addEventListener(this.implementation);
            EventDispatcher.addStateListener(this.implementation);
            ListenerRegistry.addListener(this.implementation);

        }
    }

    /**
     * Unregisters from the same five registries the constructor joined before destroying the
     * implementation; afterwards trigger() invokes no handler, and a second call does nothing.
     */
    public void destroy() {
        if (this.implementation == null) {
            return;
        }
        HandlerRegistry.removeListener(this.implementation);
        UploadManager.removeListener(this.implementation);
        EventDispatcher.removeEventListener(this.implementation);
        EventDispatcher.removeStateListener(this.implementation);
        ListenerRegistry.removeListener(this.implementation);
        this.implementation.destroy();
        this.implementation = null;
    }

    @JavascriptInterface
    public void setDisableMenuSwipe(boolean disable) {
        if (this.view != null) {
            this.view.setDisableMenuSwipe(disable);
        }
    }

    /**
     * Returns false for a null event, for "ap_convert", for unparsable data, for an unknown
     * handler, with no implementation, or when the handler throws.
     */
    @JavascriptInterface
    public boolean trigger(String evt, String data) {
        new StringBuilder("Got event: '").append(evt).append("' and data: ").append(data);
        if (evt == null) {
            return false;
        }
        if (evt.equals("ap_convert")) {
            return false;
        }
        Object parameter = null;
        if (data != null) {
            try {
                // nextValue returns the first JSON value in the text, and its runtime class picks
                // the overload looked up below. For example, data {"a":1} gives a JSONObject, so
                // the search is for EXT_<evt>(JSONObject).
                parameter = new JSONTokener(data).nextValue();
            } catch (NullPointerException e) {
                DeviceLog.info(new StringBuilder("Problems creating parameter object from data: ").append(data).append(", ").append(parameter != null ? parameter.getClass().toString() : "null").toString());
                return false;
            } catch (Exception e2) {
                DeviceLog.info(new StringBuilder("Problems creating parameter object from data: ").append(data).append(", ").append(parameter != null ? parameter.getClass().toString() : "null").toString());
                return false;
            }
        }
        // Events are dispatched to EXT_<event> methods, chosen by the parsed parameter's type
        Method m;
        try {
            // A null data string means the lookup is for a method with no parameters.
            if (parameter == null) {
                m = GalveraWebAppEventImplementation.class.getDeclaredMethod(new StringBuilder("EXT_").append(evt).toString());
            } else {
                // getDeclaredMethod matches parameter classes exactly and sees only methods
                // declared on that class itself. So for data 5, which parses to Integer, a handler
                // taking int or Object is not found.
                m = GalveraWebAppEventImplementation.class.getDeclaredMethod(new StringBuilder("EXT_").append(evt).toString(), new Class[]{parameter.getClass()});
            }
        } catch (Exception e3) {
            DeviceLog.warning(new StringBuilder("Could not find implementation for: ").append(evt).append(", ").append(parameter != null ? parameter.getClass().toString() : "null").toString());
            return false;
        }
        if (m == null || this.implementation == null) {
            StringBuilder stringBuilder = new StringBuilder("Problem: ");
            stringBuilder = stringBuilder.append(m).append(", ");
            stringBuilder = stringBuilder.append(this.implementation);
            DeviceLog.warning(stringBuilder.toString());
            return false;
        }
        // A handler's own exception arrives here wrapped in InvocationTargetException and is
        // reported as false, the same as an access failure.
        try {
            if (parameter == null) {
                m.invoke(this.implementation);
            } else {
                m.invoke(this.implementation, new Object[]{parameter});
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            DeviceLog.error(new StringBuilder("Error invoking implementation method for webapp event: ").append(evt).append(", ").append(e4.getMessage()).toString());
            return false;
        }
        return true;
    }
}

/*
 * Bridges a web app running in a GalveraOverlayView to native Android services. Each public EXT_
 * method handles one web-app command: it reads arguments from a JSONObject, or ignores a String
 * argument. It then calls account, session, upload, A/B test, mail, media, browser or
 * social-network helpers and replies by pushing a named JSON event through sendEvent. Many replies
 * arrive later from callbacks, so the event name, often suffixed with an id or network name, is
 * what pairs a reply with its request. The class also listens for account, session, upload and
 * test changes and forwards them as events. UI work is posted to the main looper and reads the
 * latest payload from fields, and destroy clears the view so that later replies are dropped.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.JsonUtils;
import com.galvera.Galvera.R;
import com.galvera.Galvera.Utils;
import com.galvera.Galvera.account.ConnectionCallback;
import com.galvera.Galvera.account.ConnectionsRequestCallback;
import com.galvera.Galvera.account.EventDispatcher;
import com.galvera.Galvera.account.EventListener;
import com.galvera.Galvera.account.StateListener;
import com.galvera.Galvera.account.UserAccount;
import com.galvera.Galvera.common.AnalyticsEvent;
import com.galvera.Galvera.common.FileStorage;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.http.HttpRequester;
import com.galvera.Galvera.communication.http.ResponseListener;
import com.galvera.Galvera.communication.mail.MailChooserCallback;
import com.galvera.Galvera.communication.mail.MailIntents;
import com.galvera.Galvera.communication.mail.MailSentListener;
import com.galvera.Galvera.communication.prefetch.PrefetchListener;
import com.galvera.Galvera.communication.prefetch.Prefetcher;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.socialnetworks.SdkCheckListener;
import com.galvera.Galvera.communication.socialnetworks.SocialLoginListener;
import com.galvera.Galvera.communication.socialnetworks.SocialLoginListener.SocialNetwork;
import com.galvera.Galvera.communication.tests.ListenerRegistry;
import com.galvera.Galvera.communication.tests.TestsListener;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadJob;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.data.MailMessage;
import com.galvera.Galvera.data.OverlayState;
import com.galvera.Galvera.data.SidemenuItem;
import com.galvera.Galvera.data.UserInfo;
import com.galvera.Galvera.data.session.EncoderTrack;
import com.galvera.Galvera.data.session.HandlerRegistry;
import com.galvera.Galvera.data.session.PathProvider;
import com.galvera.Galvera.data.session.SessionListener;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.GalveraOverlayView;
import com.galvera.Galvera.view.GalveraSocialActivity;
import com.galvera.Galvera.view.OpenRequests;
import com.galvera.Galvera.view.ShowSideMenuTask;
import com.galvera.Galvera.view.StoreOpener;
import com.galvera.Galvera.view.ActionListDialog.ActionListListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraWebAppEventImplementation implements EventListener, StateListener, SessionListener, TestsListener, UploadListener {

    /**
     * Latest side-menu entries from EXT_sidemenu_data; the posted runnable reads this field when
     * it runs rather than a captured copy, so a newer call or destroy in between changes what is
     * applied.
     */
    private ArrayList<SidemenuItem> sidemenuItems = null;
    /**
     * Latest topbar state from EXT_topbar_data, read by the runnable posted to the main looper and
     * cleared in destroy.
     */
    private OverlayState topbarData = null;
    /**
     * Latest action list from EXT_show_action_list; kept in a field so the main-thread runnable
     * can hand it to the view.
     */
    private ActionList actionList = null;

	/**
	 * Target of every reply; set once by the constructor and nulled by destroy, after which
	 * sendEvent and the view-guarded runnables become no-ops.
	 */
	private GalveraOverlayView webView = null;

	public GalveraWebAppEventImplementation(GalveraOverlayView webView) {
		this.webView = webView;
	}

	/**
	 * Single exit point for all replies and notifications; when the view is gone (before
	 * construction with null or after destroy) the event is not delivered anywhere.
	 */
	final void sendEvent(String eventType, JSONObject eventData) {
		if(this.webView != null) {
			this.webView.sendEvent(eventType, eventData);
		}
		else {
			new StringBuilder().append("FAILED to send eventType: ").append(eventType).append(" with data: ").append(eventData);
		}
	}

    /**
     * Records a conversion for the named A/B test; a missing "test" key only prints the
     * JSONException and records nothing.
     */
    public void EXT_ab_convert(JSONObject data) {
        try {
            ListenerRegistry.convert(data.getString("test"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with "ab_status" holding whether tests are still loading and the current test set
     * converted to a JSON value.
     */
    public void EXT_ab_status(JSONObject data) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("loading", ListenerRegistry.isLoading());
            eventData.put("tests", JsonUtils.toJsonValue(ListenerRegistry.getTests()));
            sendEvent("ab_status", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply event name embeds the test name, so a request for test "button" is answered on
     * "ab_test_button" with its selection, letting several lookups run at once without mixing
     * replies.
     */
    public void EXT_ab_test(JSONObject data) {
        try {
            String testName = data.getString("test");
            String selectionName = ListenerRegistry.getValue(testName);
            JSONObject eventData = new JSONObject();
            eventData.put("selection", selectionName);
            eventData.put("test", testName);
            sendEvent("ab_test_" + testName, eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Links an external service to the current account and answers on "add_connection" with
     * success true, or success false plus the error message.
     */
    public void EXT_add_connection(JSONObject data) {
        String service = null;
        try {
            // A missing "service" key leaves service null; the request is still forwarded with
            // null.
            service = data.getString("service");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One reply object is shared by both callbacks and already carries the service name, so
        // whichever outcome fires only adds its own fields.
        final JSONObject reply = new JSONObject();

        try {
            reply.put("service", service);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventDispatcher.addConnection(service, new ConnectionCallback() {

            @Override
            public boolean onError(Exception e) {
                try {
                    reply.put("error", e.getMessage());
                    reply.put("success", false);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                sendEvent("add_connection", reply);
                // Returning true from these inline callbacks is kept the same in both branches of
                // this dispatcher callback.
                return true;
            }

            @Override
            public boolean onConnected() {
                try {
                    reply.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendEvent("add_connection", reply);
                return true;
            }
        });
    }


    /**
     * Starts interactive authorization; success replies with the account JSON, failure with the
     * message under both "err" and "error", all on "user_authorized".
     */
    public void EXT_authorize_user(String args) {
        EventDispatcher.authorizeUser(new EventListener() {

            @Override
            public boolean onLogin(UserAccount account) {
                JSONObject data = account.toJson();
                sendEvent("user_authorized", data);
                return true;
            }

            @Override
            public boolean onError(Exception e) {
                JSONObject data = new JSONObject();
                try {
                    data.put("err", e.getMessage());
                    data.put("error", e.getMessage());
                } catch (Exception e2) {
                    DeviceLog.error("Could not create authorized user response!");
                }
                sendEvent("user_authorized", data);
                return true;
            }

        });
    }

    /**
     * String-argument form ignores its argument and runs the JSON form with no options, which
     * therefore never creates or fetches.
     */
    public void EXT_authorized_user(String args) {
        EXT_authorized_user((JSONObject)null);
    }

    /**
     * Answers "authorized_user" in one of three ways: the current account at once when logged in;
     * otherwise, with "fetch" true, the result of an authorize call; otherwise an empty object.
     * For example {"fetch":true,"create":true} on a logged-out device calls authorize with
     * createUser true.
     */
    public void EXT_authorized_user(JSONObject data) {
        boolean createUser = false;
        boolean fetchData = false;
        try {
            // Flags default to false and any parse problem is swallowed, so a non-boolean value
            // counts as absent.
            if (data != null && data.has("create") && data.getBoolean("create")) {
                createUser = true;
            }
            if (data != null && data.has("fetch") && data.getBoolean("fetch")) {
                fetchData = true;
            }
        } catch (Exception ex) {
        }
        if (EventDispatcher.isLoggedIn()) {
            JSONObject userData = EventDispatcher.currentAccount().toJson();
            sendEvent("authorized_user", userData);
            // Notifies the dispatcher's listeners only on the already-logged-in path; the fetch
            // path reports through its own callback.
            EventDispatcher.notifyAuthorized();
        }
        else if (fetchData) {
            EventDispatcher.authorize(createUser, new EventListener() {

                @Override
                public boolean onLogin(UserAccount account) {
                    // A null account still gets a reply, an empty object, so the web app is never
                    // left waiting on this path.
                    if (account == null) {
                        sendEvent("authorized_user", new JSONObject());
                        return true;
                    }
                    // Replies with the dispatcher's current account rather than the callback
                    // argument.
                    sendEvent("authorized_user", EventDispatcher.currentAccount().toJson());
                    return true;
                }

                @Override
                public boolean onError(Exception e) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("err", e.getMessage());
                        data.put("error", e.getMessage());
                    } catch (Exception e2) {
                    }
                    sendEvent("authorized_user", data);
                    return true;
                }

            });
        }
        else {
            JSONObject userData = new JSONObject();
            sendEvent("authorized_user", userData);
        }
    }

    /**
     * Checks whether any installed activity resolves ACTION_VIEW for the URL and replies
     * "can_open_url" with the URL and can_open; no reply is sent when the URL is missing or
     * unreadable.
     */
    public void EXT_can_open_url(JSONObject data) {
        String url = null;
        if (data != null && data.has("url")) {
            try {
                url = data.getString("url");
            } catch(Exception e) {
                DeviceLog.error("Could not fetch url");
            }
        }
        if (url != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> itemList = ActivityLauncher.queryActivities(intent);
            // A null or empty resolver list both mean the URL cannot be opened.
            boolean canOpenURL = itemList != null && itemList.size() > 0;

            JSONObject eventData = new JSONObject();
            try {
                eventData.put("url", url);
                eventData.put("can_open", canOpenURL);
            } catch(Exception e) {
                DeviceLog.error("Could not create response data");
                return;
            }
            sendEvent("can_open_url", eventData);
        }
    }

    /**
     * Reports on "can_send_mail" whether any app handles a mail intent. The message exists only so
     * MailIntents can build an intent whose handlers are queried, and it is never sent.
     */
    public void EXT_can_send_mail() {
        MailMessage sendMessage = new MailMessage("foo@foo.com", "none", "none");
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        Intent dummyIntent = MailIntents.createIntent(sendMessage);
        // Without a current activity the query is skipped and the answer is false.
        PackageManager packageManager = activity != null ? activity.getPackageManager() : null;
        boolean canSendMail = false;
        if (packageManager != null) {
            List<ResolveInfo> itemList = ActivityLauncher.queryActivities(dummyIntent);
            if (itemList != null && itemList.size() > 0) {
                canSendMail = true;
            }
        }
        JSONObject eventData = null;
        try {
            eventData = new JSONObject();
            eventData.put("can_send_mail", canSendMail);
        } catch (Exception ex) {
            DeviceLog.error("Could not create response data");
        }
        if (eventData != null) {
            sendEvent("can_send_mail", eventData);
        }
    }

    /**
     * Both overloads ignore their argument and share the no-argument check.
     */
    public void EXT_can_send_mail(String args) {
        EXT_can_send_mail();
    }

    public void EXT_can_send_mail(JSONObject data) {
        EXT_can_send_mail();
    }

    /**
     * Hides the Galvera UI; no reply event follows.
     */
    public void EXT_close_webview(JSONObject data) {
        Galvera.hideGalvera();
    }

    /**
     * Replies "connection_status" with the device's connection status string as returned by
     * GalveraDevice.
     */
    public void EXT_connection_status(String args) {
        String status = GalveraDevice.getConnectionStatus();
        JSONObject eventData = null;
        try {
            eventData = new JSONObject();
            eventData.put("status", status);
        } catch (Exception e) {
            DeviceLog.error("Error while creating response: " + e.getMessage());
        }
        if (eventData != null) {
            sendEvent("connection_status", eventData);
        }
    }

    /**
     * Copies "text" to the system clipboard when the view has a context; a missing or empty text
     * leaves the clipboard untouched, and no reply is sent.
     */
    public void EXT_copy_to_clipboard(JSONObject data) {
        if (this.webView != null && this.webView.getContext() != null) {
            ClipboardManager clipboard = (ClipboardManager) this.webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String text = "";
            try {
                text = data.getString("text");
            } catch(JSONException e) {
                text = "";
            }
            if (text.length() != 0) {
                // Before Honeycomb only the older text API exists; from Honeycomb on, the text is
                // wrapped in a plain-text ClipData labelled "text".
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    clipboard.setText(text);
                }
                else {
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        }
    }

    /**
     * Both forms ignore their argument and deauthorize through the dispatcher; any follow-up
     * reaches the web app via onLogout.
     */
    public void EXT_deauthorize_user(String args) {
        EXT_deauthorize_user((JSONObject)null);
    }

    public void EXT_deauthorize_user(JSONObject data) {
        EventDispatcher.deauthorize();
    }

    public void EXT_get_supported_shares(String args) {
        EXT_get_supported_shares((JSONObject)null);
    }

    /**
     * Replies with a fixed capability set: mail and sms are always reported as supported.
     */
    public void EXT_get_supported_shares(JSONObject data) {
        JSONObject shares = new JSONObject();
        try {
            shares.put("mail", true);
            shares.put("sms", true);
        } catch(Exception ex) {
        }
        sendEvent("get_supported_shares", shares);
    }

    /**
     * Replies "is_bundle_installed" with the package name echoed under the "url" key and whether
     * it is installed; a missing bundle yields is_installed false.
     */
    public void EXT_is_bundle_installed(JSONObject data) {
        String bundle = null;
        if (data != null && data.has("bundle")) {
            try {
                bundle = data.getString("bundle");
            } catch(Exception e) {
                DeviceLog.error("Could not get bundle from data");
                return;
            }
        }
        boolean isInstalled = false;
        if (bundle != null) {
            isInstalled = GalveraDevice.isPackageInstalled(bundle);
        }
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("url", bundle);
            eventData.put("is_installed", isInstalled);
        } catch (Exception e) {
            DeviceLog.error("Could not create response data");
            return;
        }
        sendEvent("is_bundle_installed", eventData);
    }

    /**
     * Passes an empty object rather than null because the JSON form calls data.has without a null
     * check.
     */
    public void EXT_list_connections(String args) {
        EXT_list_connections(new JSONObject());
    }

    /**
     * Replies "connection_list" with the account's connections, or with an error when nobody is
     * logged in or the request fails. "reload" defaults to true, so cached connections are used
     * only when reload is false and a cached list exists.
     */
    public void EXT_list_connections(JSONObject data) {
        boolean reload = true;
        if (data.has("reload")) {
            try {
                reload = data.getBoolean("reload");
            } catch (JSONException e) {
                // Use the default value.
            }
        }
        final UserAccount account = EventDispatcher.currentAccount();
        if (account == null) {
            JSONObject connectionList = new JSONObject();
            try {
                connectionList.put("error", "not logged in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendEvent("connection_list", connectionList);
        }
        else {
            // One callback serves both the cached and network paths, so the reply format is
            // identical either way.
            ResponseListener callback = new ResponseListener() {
                @Override
                public void onError(final Exception exception) {
                    JSONObject connectionList = new JSONObject();
                    try {
                        connectionList.put("error", exception.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendEvent("connection_list", connectionList);
                }

                @Override
                public void onSuccess(Object result) {
                    // The result is cast to JSONArray, which the cached account.connections and
                    // the request callback are both expected to deliver.
                    final JSONArray connections = (JSONArray)result;
                    JSONObject connectionList = new JSONObject();
                    try {
                        connectionList.put("connections", connections);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendEvent("connection_list", connectionList);
                }

                @Override
                public void onProgress(long progress) {
                }
            };
            if (!reload && account.connections != null) {
                callback.onSuccess(account.connections);
            } else {
                // Fetches the list from the API; ConnectionsRequestCallback receives the account
                // as well as the reply callback.
                ApiClient.request(
                        HttpRequester.RequestMethod.GET,
                        "/me/connections",
                        null,
                        new ConnectionsRequestCallback(account, callback));
            }
        }
    }

    public void EXT_list_sessions(Object args) {
        if (args != null) {
            args.toString();
        }
    }

    /**
     * Replies "session_list" with every registered session serialized through toJson, in registry
     * order; an empty registry gives an empty array.
     */
    public void EXT_list_sessions(String args) {
        ArrayList<PathProvider> pathProviders = HandlerRegistry.all();
        JSONArray sessionData = new JSONArray();
        for(PathProvider session : pathProviders) {
            sessionData.put(session.toJson());
        }
        JSONObject data = new JSONObject();
        try {
            data.put("sessions", sessionData);
        } catch (JSONException e) {
        }
        sendEvent("session_list", data);
    }

    /**
     * Writes the web app's "text" to the device log prefixed "JSLOG: "; a missing text logs an
     * error instead.
     */
    public void EXT_log(JSONObject data) {
        try {
            String message = data.getString("text");
            DeviceLog.log(new StringBuilder("JSLOG: ").append(message).toString());
        } catch (JSONException e) {
            DeviceLog.error("Invalid log event received!");
        }
    }

    /**
     * Answers on "session:" plus the id, the same event used by EXT_update_session and onUpdate,
     * with the session JSON or an id plus "not found" error. A request without an id gets no
     * reply.
     */
    public void EXT_lookup_session(JSONObject data) {
        try {
            if (data != null && data.has("id")) {
                String id = data.getString("id");
                String eventId = "session:" + id;

                PathProvider pathProvider = HandlerRegistry.find(id);
                if (pathProvider != null) {
                    sendEvent(eventId, pathProvider.toJson());
                } else {
                    JSONObject response = new JSONObject();
                    response.put("id", id);
                    response.put("error", "not found");
                    sendEvent(eventId, response);
                }
            }
        } catch(JSONException e) {

        }
    }

    /**
     * Opens a URL in an in-app browser activity and replies "browser_closed" with the request id
     * when it returns. Options: modal makes it fullscreen, show_toolbar false hides the toolbar,
     * close_label and end_prefix pass through.
     */
    public void EXT_open_browser(JSONObject data) {
        String url = null;
        // The close label falls back in three steps: this literal, then the localized cancel
        // string when resources are reachable, then any "close_label" in the request.
        String closeLabel = "Cancel";

        String endPrefix = null;
        if (this.webView != null && this.webView.getContext() != null && this.webView.getContext().getResources() != null) {
            closeLabel = this.webView.getContext().getResources().getString(R.string.galvera_cancel_text);
        }
        try {
            url = data.getString("url");
        } catch(Exception e) {
            DeviceLog.debug("Url missing from data, not opening browser!");
        }
        boolean fullscreen = false;
        boolean showToolbar = true;
        try {
            if (data.has("modal") && data.getBoolean("modal")) {
                fullscreen = true;
            }
            if (data.has("show_toolbar") && !data.getBoolean("show_toolbar")) {
                showToolbar = false;
            }
            if (data.has("close_label")) {
                closeLabel = data.getString("close_label");
            }
            if (data.has("end_prefix")) {
                endPrefix = data.getString("end_prefix");
            }
        } catch(Exception e) {
            DeviceLog.error("Problems reading data: " + e.getMessage());
        }
        if (url != null) {
            // A missing id stays -1 and is still echoed, so replies without an id come back as -1.
            int id = -1;
            try {
                id = data.getInt("id");
            } catch (JSONException e) {
            }
            final JSONObject eventData = new JSONObject();
            try {
                eventData.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean ensureLogin = false;
            if (data.has("ensure_login")) {
                try {
                    ensureLogin = data.getBoolean("ensure_login");
                } catch(Exception e) {
                    DeviceLog.debug("Should have fetched ensure_login -value, but couldn't");
                }
            }
            // Opened as a new activity; the listener holds eventData so the result can be added to
            // the already-built reply.
            OpenRequests.openBrowser(url, id, closeLabel, OpenRequests.OpenType.NEW_ACTIVITY, showToolbar, fullscreen, endPrefix, new ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                    try {
                        // Result 50006 attaches the "data" extra parsed as JSON, with a missing or
                        // empty string becoming {}. Result 50005 attaches the "end_url" extra. Any
                        // other code sends just the id.
                        if (resultCode == 50006) {
                            String dataStr = extras.getString("data");
                            JSONObject jsonData = null;
                            if (dataStr == null || dataStr.length() <= 0) {
                                jsonData = new JSONObject();
                            } else {
                                jsonData = new JSONObject(dataStr);
                            }
                            // Invalid JSON in the extra throws before sendEvent, so that case
                            // sends no "browser_closed" at all.
                            eventData.put("data", jsonData);

                        } else if (resultCode == 50005) {
                            String endUrl = extras.getString("end_url");
                            eventData.put("end_url", endUrl);
                        }
                        sendEvent("browser_closed", eventData);
                    }
                    catch(JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens the video editor for the session id; no reply event is sent.
     */
    public void EXT_open_editor_with_session(JSONObject data) {
        if (data != null && data.has("id")) {
            String sessionId = null;
            try {
                sessionId = data.getString("id");
            } catch(Exception e) {
                DeviceLog.error("Could not fetch sessionId from data");
            }
            if (sessionId != null) {
                OpenRequests.openVideoEditor(sessionId, OpenRequests.OpenType.NEW_ACTIVITY, new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                        switch (resultCode) {
                            // Result 50001 opens the social UI at the "path" extra, or the
                            // configured default path, and passes this same listener so results
                            // from that screen come back through this switch.
                            case 50001:
                                OpenRequests.openSocialPath(extras.getString("path", ConfigStore.getString("kGalveraDefaultPathKey")), OpenRequests.OpenType.OLD_OR_NEW_ACTIVITY, this);
                                break;
                            default:
                                DeviceLog.debug("Unhandled resultCode: " + resultCode);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the social UI at the request's "path" or the configured default, then routes each
     * result code to the next screen with this same listener. That lets a chain of screens keep
     * feeding results back here.
     */
    public void EXT_open_galvera(JSONObject data) {
        String defaultPath = ConfigStore.getString("kGalveraDefaultPathKey");
        if (data != null && data.has("path")) {
            try {
                defaultPath = data.getString("path");
            } catch(Exception e) {
                DeviceLog.error("Path not found in open data");
            }
        }
        OpenRequests.OpenType openType = OpenRequests.OpenType.OLD_OR_NEW_ACTIVITY;
        // When the social UI is already showing, the path is loaded in the current activity
        // instead of old-or-new.
        if (ActivityLauncher.isSocialOpen()) {
            openType = OpenRequests.OpenType.CURRENT_ACTIVITY;
        }
        OpenRequests.openSocialPath(defaultPath, openType, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                switch (resultCode) {
                    // Each case passes this listener onward, so the switch keeps handling results
                    // for as long as the chain of screens continues.
                    case 50001:
                        OpenRequests.openSocialPath(extras.getString("path", ConfigStore.getString("kGalveraDefaultPathKey")), OpenRequests.OpenType.CURRENT_ACTIVITY, this);
                        break;
                    case 50002:
                        OpenRequests.openSharingModal(OpenRequests.OpenType.NEW_ACTIVITY, this, 0);
                        break;
                    case 50003:
                        // A bad "videoData" extra leaves videoData null, and the player is still
                        // opened with null.
                        JSONObject videoData = null;
                        try {
                            String videoDataStr = extras.getString("videoData", "{}");
                            videoData = new JSONObject(videoDataStr);
                        } catch(Exception e) {
                            DeviceLog.error("Could not form JSONData");
                        }
                        OpenRequests.openVideoPlayer(videoData, OpenRequests.OpenType.NEW_ACTIVITY, this);
                        break;
                    case 50004:
                        // A missing "sessionId" extra is passed on as null.
                        OpenRequests.openVideoEditor(extras.getString("sessionId", null), OpenRequests.OpenType.NEW_ACTIVITY, this);
                        break;
                    case 50100:
                        // Result 50100 closes the whole Galvera UI.
                        Galvera.hideGalvera();
                        break;
                    default:
                        DeviceLog.debug("Unhandled resultCode: " + resultCode);
                        break;
                }
            }
        });
    }

    /**
     * Builds GameData from the request and opens the store only if every required field passed
     * validation. Negative numbers count as missing, and profile and owner must exist and report
     * valid.
     */
    public void EXT_open_store(JSONObject data) {
        if(data != null) {
            data.toString();
            GameData gameData = new GameData(data);
            // Every check runs even after a failure, so the log lists all missing fields at once
            // rather than just the first.
            boolean can_evaluate = true;
            if(gameData.id < 0) {
                DeviceLog.error("id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.profileId < 0) {
                DeviceLog.error("profile_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.userId < 0) {
                DeviceLog.error("user_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.contentRating < 0) {
                DeviceLog.error("content_rating IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.videoCount < 0) {
                DeviceLog.error("video_count IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.profile == null || !gameData.profile.isValid()) {
                DeviceLog.error("profile IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(gameData.owner == null || !gameData.owner.isValid()) {
                DeviceLog.error("owner IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
                can_evaluate = false;
            }
            if(can_evaluate) {
                // StoreOpener is posted to the main looper, so it runs on the UI thread whichever
                // thread called in.
                new Handler(Looper.getMainLooper()).post(new StoreOpener(gameData));
            }
        }
    }

    /**
     * Starts an ACTION_VIEW for the URL only if some activity resolves it, so an unhandled URI is
     * skipped rather than launched. No reply is sent either way.
     */
    public void EXT_open_url(JSONObject data) {
        String url = null;
        if (data != null && data.has("url")) {
            try {
                url = data.getString("url");
            } catch(Exception e) {
                DeviceLog.error("Could not get url from data");
                return;
            }
        }
        if (url != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> itemList = ActivityLauncher.queryActivities(intent);
            if (itemList != null && itemList.size() > 0) {
                ActivityLauncher.startActivity(intent);
            }
        }
    }

    /**
     * Opens the video player with the request data; every result may update the web app, and
     * result 50001 navigates the overlay.
     */
    public void EXT_play_video(JSONObject data) {
        OpenRequests.openVideoPlayer(data, OpenRequests.OpenType.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                // Any result carrying a "data" extra is forwarded as "video_updated", before and
                // independent of the result-code switch.
                if (extras != null && extras.containsKey("data")) {
                    try {
                        JSONObject videoData = new JSONObject(extras.getString("data"));
                        sendEvent("video_updated", videoData);
                    }
                    catch(JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                switch(resultCode) {
                    case 50001: {
                        String path = extras.getString("path", ConfigStore.getString("kGalveraDefaultPathKey"));
                        if (webView != null) {
                            // Navigation concatenates the configured base web URL with the path,
                            // so the path must carry whatever separator the base lacks.
                            webView.loadUrl(ConfigStore.getString("kGalveraBaseWebUrlKey") + path);
                        }
                    }
                        break;
                    default:
                        DeviceLog.debug("Unhandled result code: " + resultCode);
                        break;
                }
            }
        });
    }

    /**
     * Forwards a ping reply to the view; the JSON form delegates here and ignores its data.
     */
    public void EXT_pong(String args) {
        if (this.webView != null) {
            this.webView.onPong();
        }
    }

    public void EXT_pong(JSONObject data) {
        EXT_pong((String)null);
    }

    /**
     * Runs the prefetcher and replies "prefetch" with the fetched items or an error; if building
     * the reply fails, nothing is sent.
     */
    public void EXT_prefetch(String args) {
        Prefetcher.prefetch(new PrefetchListener() {

            @Override
            public void onSuccess(JSONArray fetchedItems) {
                JSONObject data = new JSONObject();
                try {
                    data.put("items", fetchedItems);
                } catch (Exception e) {
                    return;
                }
                sendEvent("prefetch", data);
            }

            @Override
            public void onError(Exception e) {
                JSONObject data = new JSONObject();
                String errorMessage = null;
                // Falls back to the cause's message when the exception has none; a wrapper with a
                // null message around a cause saying "timeout" reports "timeout". A null message
                // overall is put as null, which org.json treats as removing the key, so {} is
                // sent.
                if (e != null) {
                    errorMessage = e.getMessage();
                    if (errorMessage == null && e.getCause() != null) {
                        errorMessage = e.getCause().getMessage();
                    }
                }
                try {
                    data.put("error", errorMessage);
                } catch (Exception e2) {
                    return;
                }
                sendEvent("prefetch", data);
            }

        });
    }

    /**
     * Both forms reset the dispatcher's identifier and send no reply.
     */
    public void EXT_reset_identifier(String args) {
        EXT_reset_identifier((JSONObject)null);
    }

    public void EXT_reset_identifier(JSONObject data) {
        EventDispatcher.resetIdentifier();
    }

    /**
     * Replies "responds_to" with a map from each requested selector to whether a public method
     * named EXT_ plus that selector exists. For example ["log","nope"] gives
     * {"log":true,"nope":false}.
     */
    public void EXT_responds_to(JSONObject data) {
        if (data != null) {
            if (data.has("selectors")) {
                JSONObject eventData = new JSONObject();
                JSONArray selectorList = null;
                try {
                    selectorList = data.getJSONArray("selectors");
                } catch (Exception ex) {
                    DeviceLog.error("Could not find required property in JSON");
                }
                // A missing or empty selector list sends no reply at all.
                if (selectorList != null && selectorList.length() > 0) {
                    for (int i=0;i<selectorList.length();i++) {
                        String selector = null;
                        try {
                            selector = selectorList.getString(i);
                        } catch (Exception ex) {
                            DeviceLog.error("Could not fetch selector name from array");
                        }
                        if (selector != null) {
                            String funcName = "EXT_" + selector;
                            boolean foundMethod = false;
                            // getMethods lists public methods including inherited ones, and only
                            // the name is compared. Overloads count once, and non-EXT_ methods
                            // such as openOauthFlow can never match.
                            Method[] methods = this.getClass().getMethods();
                            for (Method method : methods) {
                                if (method.getName().equals(funcName)) {
                                    foundMethod = true;
                                    break;
                                }
                            }
                            try {
                                eventData.put(selector, foundMethod);
                            } catch (Exception ex) {
                                DeviceLog.error("Problems adding selector to response");
                            }
                        }
                    }
                    eventData.toString();
                    sendEvent("responds_to", eventData);
                }
            }
        }
    }

    /**
     * Lets the user pick an image from the gallery and replies "image_selected" with a JPEG data
     * URI or a cancelled status. Here quality is an integer, defaulting to 100, and scale defaults
     * to 0.25.
     */
    public void EXT_select_image(JSONObject data) {
        double scale = 0.25;
        int quality = 100;
        if (data.has("scale")) {
            try {
                scale = data.getDouble("scale");
            } catch (JSONException e) {
                // Not a numeric entry.
            }
        }
        if (data.has("quality")) {
            try {
                quality = data.getInt("quality");
            } catch (JSONException e) {
                // Not a numeric entry.
            }
        }
        ImageOptions options = new ImageOptions(scale, quality);
        // Stream end reports "cancelled"; data is Base64-encoded and prefixed as a JPEG data URI,
        // and a null encoding sends nothing.
        StreamListener returnCallback = new StreamListener() {
            @Override
            public void onStreamEnd() {
                JSONObject data = new JSONObject();
                try {
                    data.put("status", "cancelled");
                    sendEvent("image_selected", data);
                } catch (Exception ex) {
                    DeviceLog.debug("Could not send image to webapp!");
                }
            }

            @Override
            public void onStreamData(byte[] imageData) {
                String base64Data = Utils.encodeBase64(imageData);
                if (base64Data != null) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "ok");
                        data.put("data", "data:image/jpg;base64, " + base64Data);
                        sendEvent("image_selected", data);
                    } catch (Exception ex) {
                        DeviceLog.debug("Could not send image to webapp!");
                    }
                }
            }
        };
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // GalleryImageCallback applies the options to the picked image before feeding the stream
        // listener.
        ActivityLauncher.startActivityForResult(intent, new GalleryImageCallback(options, returnCallback));
    }

    /**
     * Queues analytics events for a path; both "path" and a non-empty "events" array are required.
     * Entries that are not JSON objects are logged and skipped, so three entries with one bad one
     * queue two events.
     */
    public void EXT_send_analytics_event(JSONObject data) {
        if(data != null) {
            data.toString();
            String path = null;
            JSONArray events = null;
            if(data.has("path") && data.has("events")) {
                try {
                    path = data.getString("path");
                    events = data.getJSONArray("events");
                }
                catch(Exception ex) {
                    DeviceLog.error("Error fetching basic data for event: " + ex.getMessage());
                    return;
                }
                if(path != null && events != null && events.length() > 0) {
                    ArrayList<AnalyticsEvent> eventObjects = new ArrayList<AnalyticsEvent>();
                    for(int index = 0; index < events.length(); index++) {
                        JSONObject eventData = null;
                        try {
                            eventData = events.getJSONObject(index);
                        } catch(Exception ex) {
                            DeviceLog.error("Error while getting event data: " + ex.getMessage());
                        }
                        if(eventData != null) {
                            new StringBuilder("Creating event from data: ").append(eventData.toString());
                            eventObjects.add(new AnalyticsEvent(eventData));
                        }
                        else {
                            DeviceLog.error("Event data is NULL");
                        }
                    }
                    // EventQueue receives the whole batch in one call, and only when at least one
                    // event survived.
                    if(path != null && eventObjects.size() > 0) {
                        new StringBuilder("Sending ").append(eventObjects.size()).append(" event(s) to path: ").append(path);
                        EventQueue.addEvents(path, eventObjects);
                    }
                }
            }
        }
    }

    /**
     * Opens a mail chooser prefilled from the request; each missing field becomes null. Only a
     * sent result produces a "send_mail" reply, so failures and cancellations send none.
     */
    public void EXT_send_mail(JSONObject data) {
        try {
            String recipient = data.has("recipients") ? data.getString("recipients") : null;
            String subject = data.has("subject") ? data.getString("subject") : null;
            String body = data.has("body") ? data.getString("body") : null;
            String cc_recipients = data.has("cc_recipients") ? data.getString("cc_recipients") : null;
            String bcc_recipients = data.has("bcc_recipients") ? data.getString("bcc_recipients") : null;
            MailMessage message = new MailMessage(recipient, subject, body, cc_recipients, bcc_recipients);
            MailSentListener chooserCallback = new MailSentListener() {

                @Override
                public void onSent() {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("result", "sent");
                    } catch (Exception ex) {
                    }
                    sendEvent("send_mail", data);
                }

            };
            ActivityLauncher.startActivityForResult(Intent.createChooser(MailIntents.createIntent(message), "Choose an Email client :"), new MailChooserCallback(chooserCallback));
        } catch (Exception ex) {
            DeviceLog.error("Could not send email!");
        }
    }

    /**
     * Replies with a Base64 JPEG thumbnail for a session on "session_thumbnail:" plus the id. An
     * unknown session gets "session_thumbnail_error:" plus the id instead.
     */
    public void EXT_session_thumbnail_url(JSONObject data) {
        try {
            if (data != null && data.has("id")) {
                String id = data.getString("id");
                PathProvider pathProvider = HandlerRegistry.find(id);
                if (pathProvider != null) {

                    String thumbPath = null;
                    // Uses the first recorded thumbnail path, if any.
                    if (pathProvider.getPaths(EncoderTrack.THUMBNAIL).size() > 0) {
                        thumbPath = pathProvider.getPaths(EncoderTrack.THUMBNAIL).get(0);
                    }
                    // If that thumbnail is missing on disk, tries to render one from the first
                    // screen-track file into the provider's thumbnail path.
                    if (thumbPath == null || !FileStorage.exists(thumbPath)) {
                        String screenPath = null;
                        if (pathProvider.getPaths(EncoderTrack.SCREEN).size() > 0) {
                            screenPath = pathProvider.getPaths(EncoderTrack.SCREEN).get(0);
                        }
                        if (screenPath != null && FileStorage.exists(screenPath)) {
                            thumbPath = pathProvider.getPath(EncoderTrack.THUMBNAIL);
                            if (thumbPath != null) {
                                // When rendering fails or leaves no file, the first entry of the
                                // thumbnail path list is removed and no thumbnail is returned.
                                if (!Utils.createThumbnail(screenPath, thumbPath) || !FileStorage.exists(thumbPath)) {
                                    thumbPath = null;
                                    pathProvider.getPaths(EncoderTrack.THUMBNAIL).remove(0);
                                }
                            }
                        } else {
                            thumbPath = null;
                        }
                    }
                    // A found session with no usable thumbnail and no screen file gets no reply at
                    // all.
                    if (thumbPath != null) {
                        byte[] imageData = FileStorage.readBytes(thumbPath);
                        String imageDataString = Utils.encodeBase64(imageData);

                        JSONObject eventData = new JSONObject();
                        eventData.put("id", id);
                        eventData.put("thumbnail_url", "data:image/jpg;base64, " + imageDataString);
                        sendEvent("session_thumbnail:" + id, eventData);
                    }


                } else {
                    JSONObject response = new JSONObject();
                    response.put("id", id);
                    response.put("error", "not found");
                    sendEvent("session_thumbnail_error:" + id, response);
                }
            }
        }
        catch(JSONException ex) {

        }
    }

    /**
     * Toggles fullscreen on the view, defaulting to true when the flag is absent or unreadable. It
     * applies only while the current activity is a GalveraSocialActivity and otherwise does
     * nothing.
     */
    public void EXT_set_fullscreen(JSONObject data) {
        boolean fullscreen = true;
        if (data != null && data.has("fullscreen")) {
            try {
                fullscreen = data.getBoolean("fullscreen");
            } catch(Exception e) {
                DeviceLog.error("Could not fetch fullscreen property from data");
            }
        }

        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        if (currentActivity != null && currentActivity instanceof GalveraSocialActivity) {
            if (this.webView != null) {
                this.webView.setFullscreen(fullscreen);
            }
        }
    }

    /**
     * Shows a native action list built from the request and replies "action_list_button_clicked"
     * with the chosen index.
     */
    public void EXT_show_action_list(JSONObject data) {
        if (data != null) {
            data.toString();
            this.actionList = new ActionList(data);
            // The list is shown only with a non-negative cancel index, items and a title;
            // otherwise nothing is displayed and no reply follows.
            if (this.actionList.cancelIndex >= 0 && this.actionList.items != null && this.actionList.title != null) {
                Handler h = new Handler(Looper.getMainLooper());
                // Posted to the main looper because it touches the view; it reads the actionList
                // field at run time.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.onWebViewEvent(actionList, new ActionListListener() {
                                @Override
                                public void onModelChosen(ActionList model) {
                                    // Choosing the model itself reports the list's cancel index,
                                    // so the web app sees cancel as an ordinary button index.
                                    int index = model.cancelIndex;
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("index", index);
                                    } catch (Exception ex) {
                                    }
                                    sendEvent("action_list_button_clicked", data);
                                }

                                @Override
                                public void onIndexSelected(int index) {
                                    // Negative indexes are not reported.
                                    if (index >= 0) {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put("index", index);
                                        } catch (Exception ex) {
                                        }
                                        sendEvent("action_list_button_clicked", data);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the native side menu according to "visible"; without that key nothing
     * changes.
     */
    public void EXT_show_native_overlay(JSONObject data) {
        if (data != null) {
            boolean showOverlay = false;
            if (data.has("visible")) {
                try {
                    showOverlay = data.getBoolean("visible");
                } catch (Exception e) {
                    DeviceLog.warning("Native overlay data is broken");
                    return;
                }
                if (!showOverlay) {
                    // Hiding runs directly on the calling thread, while showing is posted as
                    // ShowSideMenuTask through the ConfigStore handler.
                    this.webView.hideSideMenuView();
                } else {
                    ConfigStore.getHandler().post(new ShowSideMenuTask(this.webView));
                }
            }
        }
    }

    /**
     * Shows or hides the native topbar. A positive "animation_duration" uses the progress calls
     * with that duration, setTopbarProgress when hiding and showTopbarProgress when showing. A
     * missing or zero duration switches it immediately.
     */
    public void EXT_show_native_topbar(JSONObject data) {
        if (data != null) {
            boolean showTopbar = false;
            double durationValue = 0.0f;
            if (data.has("visible")) {
                try {
                    showTopbar = data.getBoolean("visible");
                } catch (Exception e) {
                    return;
                }
                try {
                    durationValue = data.getDouble("animation_duration");
                } catch (Exception e) {
                }
                if (durationValue > 0.0f) {
                    if (!showTopbar) {
                        this.webView.setTopbarProgress(durationValue);
                    }
                    else {
                        this.webView.showTopbarProgress(durationValue);
                    }
                }
                else if (showTopbar) {
                    this.webView.showTopbar();
                }
                else {
                    this.webView.hideTopbar();
                }
            }
        }
    }

    /**
     * Replaces the side-menu items with the entries that have both a title and a URL, then applies
     * them on the main thread. Entries that are not JSON objects fail the cast and are logged and
     * skipped.
     */
    public void EXT_sidemenu_data(JSONArray data) {
        if (data != null) {
            data.toString();
            // A fresh list on every call, so the previous menu is discarded rather than appended
            // to.
            this.sidemenuItems = new ArrayList<SidemenuItem>();
            for(int index = 0; index < data.length(); index++) {
                JSONObject itemObj = null;
                try {
                    itemObj = (JSONObject)data.get(index);
                } catch(Exception ex) {
                    DeviceLog.error("Something went wrong while getting next index: " + ex.getMessage());
                }
                if(itemObj != null) {
                    SidemenuItem menuItem = new SidemenuItem(itemObj);
                    if(menuItem.title != null && menuItem.url != null) {
                        this.sidemenuItems.add(menuItem);
                    }
                }
            }
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                   if (webView != null) {
                       webView.updateSideMenuItems(sidemenuItems);
                   }
                }
            });
        }
    }

    /**
     * Toggles the side menu open or closed; no reply is sent.
     */
    public void EXT_sidemenu_toggle(JSONObject data) {
        if (this.webView != null) {
            this.webView.toggleMenu();
        }
    }

	/**
	 * Asks Facebook for extra permissions and replies on "social_network_ensure_permissions:" plus
	 * the lower-case network name. Other networks, or Facebook without the SDK, get an error
	 * reply, the latter also with sdk false.
	 */
	public void EXT_social_network_ensure_permissions(JSONObject data) {
        String name = null;
        String accessToken = null;
        String[] permissions = null;
        // A parse failure stops at the first missing key, so later values such as permissions stay
        // null.
        try {
            name = data.getString("type");
            accessToken = data.getString("access_token");
            JSONArray permissionsJson = data.getJSONArray("permissions");
            permissions = new String[permissionsJson.length()];
            for (int i=0;i<permissionsJson.length();i++) {
                permissions[i] = permissionsJson.getString(i);
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        final SocialNetwork socNetwork = SocialNetwork.fromName(name);
        if (socNetwork != SocialNetwork.FACEBOOK) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("error", "ensuring permissions not supported for " + socNetwork.toString());
            } catch(JSONException ex) {
            }
            sendEvent("social_network_ensure_permissions:" + socNetwork.name().toLowerCase(), eventData);
        } else if (!GalveraFacebook.isSdkInstalled()) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("sdk", false);
                eventData.put("error", "Facebook sdk not installed");
            } catch(JSONException ex) {
            }
            sendEvent("social_network_ensure_permissions:" + socNetwork.name().toLowerCase(), eventData);
        } else {
            GalveraFacebook.ensurePermissions(accessToken, permissions, new GalveraFacebook.PermissionsListener() {
                @Override
                public void onGranted(List<String> scopes) {
                    JSONArray scopesArray = new JSONArray();
                    for (String scope : scopes) {
                        scopesArray.put(scope);
                    }
                    try {
                        // The granted reply is the incoming request object with "permissions"
                        // overwritten by the granted scopes, so type and access_token are echoed
                        // back too.
                        data.put("permissions", scopesArray);
                    } catch(JSONException ex) {
                    }
                    sendEvent("social_network_ensure_permissions:" + socNetwork.name().toLowerCase(), data);
                }

                @Override
                public void onError(Exception ex) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("error", ex.toString());
                    } catch (JSONException e) {
                    }
                    sendEvent("social_network_ensure_permissions:" + socNetwork.name().toLowerCase(), data);
                }
            });
        }
	}

	/**
	 * Logs into a social network and replies on "social_network_login:" plus the lower-case
	 * network name. With Facebook and its SDK present a valid SDK session uses native login; every
	 * other case opens the OAuth browser flow.
	 */
	public void EXT_social_network_login(JSONObject data) {
		String name = null;
		try {
			name = data.getString("type");
		}
		catch(JSONException ex) {
		}
        if (name != null) {
            final SocialNetwork socNetwork = SocialNetwork.fromName(name);
            // The reply object starts with the requested type, and the chosen callback adds either
            // the error or the token, scopes and expiry to it.
            final JSONObject eventData = new JSONObject();
            try {
                eventData.put("type", name);
                final SocialLoginListener listener = new SocialLoginListener() {
                    @Override
                    public void onFailure(SocialNetwork socNetwork, Exception error) {
                        try {
                            eventData.put("error", error.toString());
                        } catch (JSONException e) {
                        }
                        sendEvent("social_network_login:" + socNetwork.name().toLowerCase(), eventData);
                    }

                    @Override
                    public void onSuccess(SocialNetwork socNetwork, String token, long expiration, String scopes) {
                        try {
                            eventData.put("access_token", token);
                            eventData.put("scopes", scopes);
                            eventData.put("expires_at", expiration);
                        } catch (JSONException e) {
                        }
                        sendEvent("social_network_login:" + socNetwork.name().toLowerCase(), eventData);
                    }
                };
                if (socNetwork == SocialNetwork.FACEBOOK && GalveraFacebook.isSdkInstalled()) {
                    GalveraFacebook.checkSession(new SdkCheckListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                GalveraFacebook.login(listener);
                            } else {
                                // A failed SDK session check falls back to the same browser flow
                                // used for other networks.
                                openOauthFlow(socNetwork);
                            }
                        }
                    });
                } else {
                    openOauthFlow(socNetwork);
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
	}

    /**
     * Opens the server-side OAuth page for the network, built from the configured social-network
     * URL and the lower-case network name. It reports on the same "social_network_login:" event as
     * native login.
     */
    public void openOauthFlow(final SocialNetwork socNetwork) {
        OpenRequests.openBrowserDefault(
                ApiClient.buildUrl(ConfigStore.getString("kGalveraSocnetURLKey"), socNetwork.name().toLowerCase()),
                OpenRequests.OpenType.NEW_ACTIVITY,
                false,
                true,
                new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                        switch(resultCode) {
                            // Result 50005 replies with "user cancelled"; result 50006 forwards
                            // the "data" extra parsed as JSON, with a missing or empty string
                            // becoming {}. Other codes, and unparsable data, send nothing.
                            case 50005: {
                                JSONObject cancelData = new JSONObject();
                                try {
                                    cancelData.put("error", "user cancelled");
                                }
                                catch(JSONException ex) {
                                }
                                sendEvent("social_network_login:" + socNetwork.name().toLowerCase(), cancelData);
                            }
                            break;
                            case 50006: {
                                String dataStr = extras.getString("data");
                                JSONObject browserData;
                                try {
                                    if (dataStr == null || dataStr.length() <= 0) {
                                        browserData = new JSONObject();
                                    }
                                    else {
                                        browserData = new JSONObject(dataStr);
                                    }
                                    sendEvent("social_network_login:" + socNetwork.name().toLowerCase(), browserData);
                                }
                                catch(JSONException ex) {
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Launches the named package only if it is installed; a missing or unknown bundle does
     * nothing, and no reply is sent.
     */
    public void EXT_start_bundle(JSONObject data) {
        String bundle = null;
        if (data != null && data.has("bundle")) {
            try {
                bundle = data.getString("bundle");
            } catch(Exception e) {
                DeviceLog.error("Could not get bundle from data");
                return;
            }
        }
        boolean isInstalled = false;
        if (bundle != null) {
            isInstalled = GalveraDevice.isPackageInstalled(bundle);
        }
        if (isInstalled) {
            ActivityLauncher.launchPackage(bundle);
        }
    }

    /**
     * Captures a photo with the camera into a temporary file and replies "image_selected" exactly
     * as EXT_select_image does. Here quality is a fraction, defaulting to 0.5.
     */
    public void EXT_take_photo(JSONObject data) {
        double scale = 0.25;
        double quality = 0.5;
        if (data.has("scale")) {
            try {
                scale = data.getDouble("scale");
            } catch (JSONException e) {
                // Not a numeric entry.
            }
        }
        if (data.has("quality")) {
            try {
                quality = data.getDouble("quality");
            } catch (JSONException e) {
                // Not a numeric entry.
            }
        }
        // The fraction becomes a percentage by truncation: 0.5 gives 50 and 0.755 gives 75.
        ImageOptions options = new ImageOptions(scale, (int)(quality*100));
        final StreamListener returnCallback = new StreamListener() {
            @Override
            public void onStreamEnd() {
                JSONObject data = new JSONObject();
                try {
                    data.put("status", "cancelled");
                    sendEvent("image_selected", data);
                } catch (Exception ex) {
                    DeviceLog.debug("Could not send image to webapp!");
                }
            }

            @Override
            public void onStreamData(byte[] imageData) {
                String base64Data = Utils.encodeBase64(imageData);
                if (base64Data != null) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "ok");
                        data.put("data", "data:image/jpg;base64, " + base64Data);
                        sendEvent("image_selected", data);
                    } catch (Exception ex) {
                        DeviceLog.debug("Could not send image to webapp!");
                    }
                }
            }
        };
        // A shared counter makes each capture's file name distinct within the process, for example
        // "tmp_pic_3.jpg" in the storage directory.
        String fileTmp = "tmp_pic_" + ImageProcessor.counter++ + ".jpg";
        Uri photoUri = Uri.fromFile(new File(FileStorage.getStorageDirectory() + "/" + fileTmp));
        photoUri.toString();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // FileImageCallback gets the bare file name together with the options, and feeds the
        // resulting image to the stream listener.
        ActivityLauncher.startActivityForResult(intent, new FileImageCallback(fileTmp, returnCallback, options));
    }

    /**
     * Stores the new topbar state and applies it to the view on the main thread; the runnable
     * reads the field at run time.
     */
    public void EXT_topbar_data(JSONObject data) {
        if (data != null) {
            data.toString();
            this.topbarData = new OverlayState(data);
            if (this.topbarData != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.updateTopbar(topbarData);
                        }
                    }
                });
            }
        }
    }

    /**
     * Updates a session's persist flag and client metadata, then replies on "session:" plus the id
     * with its JSON. A missing persist, data or client_metadata throws and is swallowed, so that
     * request gets no reply.
     */
    public void EXT_update_session(JSONObject data) {
        try {
            if (data != null && data.has("id")) {
                String id = data.getString("id");
                String eventId = "session:" + id;
                boolean persist = data.getBoolean("persist");
                JSONObject sessionData = data.getJSONObject("data");
                JSONObject clientData = sessionData.getJSONObject("client_metadata");
                PathProvider pathProvider = HandlerRegistry.find(id);
                if (pathProvider != null) {
                    // The flag is set and saved before the metadata is updated, and the reply
                    // reflects both changes.
                    pathProvider.persist = persist;
                    pathProvider.save();
                    pathProvider.updateMetadata(clientData);
                    sendEvent(eventId, pathProvider.toJson());
                } else {
                    JSONObject response = new JSONObject();
                    response.put("id", id);
                    response.put("error", "not found");
                    sendEvent(eventId, response);
                }
            }
        }
        catch(JSONException ex) {
        }
    }

    /**
     * Replaces the logged-in account's user info with the request data and notifies listeners;
     * when logged out the request is ignored.
     */
    public void EXT_update_user_info(JSONObject data) {
        if(EventDispatcher.isLoggedIn()) {
            UserAccount userAccount = EventDispatcher.currentAccount();
            userAccount.info = new UserInfo(data);
            EventDispatcher.notifyUserInfoChanged();
        }
    }

    /**
     * Starts uploading a session found by id unless it is already uploading; the job is started
     * only from its INTIAL state, and in every other state nothing happens.
     */
    public void EXT_upload_session(JSONObject data) {
        new StringBuilder("upload_session: ").append(data);
        try {
            if (data != null && data.has("id")) {
                String id = data.getString("id");
                PathProvider pathProvider = HandlerRegistry.find(id);
                if (pathProvider != null && pathProvider.uploadState != PathProvider.UploadState.UPLOADING) {
                    UploadJob uploadJob = pathProvider.uploadJob;
                    if (uploadJob.state == com.galvera.Galvera.communication.upload.UploadJob.State.INTIAL) {
                        uploadJob.start();
                    } else {
                        UploadJob.State resumedState = com.galvera.Galvera.communication.upload.UploadJob.State.RESUMED;
                    }
                }
            }
        }
        catch(JSONException ex) {
        }
    }

    /**
     * Replies "wifi_status" with a boolean for whether Wi-Fi is connected.
     */
    public void EXT_wifi_status(String args) {
        boolean connected = GalveraDevice.isWifiConnected();
        JSONObject eventData = null;
        try {
            eventData = new JSONObject();
            eventData.put("status", connected);
        } catch (Exception e) {
            DeviceLog.error("Error while creating response: " + e.getMessage());
        }
        if (eventData != null) {
            sendEvent("wifi_status", eventData);
        }
    }

	/**
	 * Detaches from the view and drops stored payloads; afterwards sendEvent delivers nothing and
	 * pending main-thread runnables skip their view update.
	 */
	public void destroy() {
		this.webView = null;
        this.actionList = null;
        this.sidemenuItems = null;
        if (this.topbarData != null) {
            synchronized (this.topbarData) {
                this.topbarData = null;
            }
        }
	}


    /**
     * Account changes from the dispatcher are broadcast as "account_store_did_change": login sends
     * the account JSON and logout a "not authorized" error.
     */
    @Override
    public boolean onLogin(UserAccount account) {
        sendEvent("account_store_did_change", account.toJson());
        return false;
    }

    @Override
    public boolean onLogout(UserAccount account) {
        JSONObject data = new JSONObject();
        try {
            data.put("error", "not authorized");
        } catch(JSONException e) {
        }
        sendEvent("account_store_did_change", data);
        return false;
    }

    @Override
    public boolean onError(Exception ex) {
        return false;
    }

    @Override
    public void onOpen(PathProvider session) {
    }

    @Override
    public void onClose(PathProvider session) {

    }

    @Override
    public void onRecordingStarted(PathProvider session) {

    }

    @Override
    public void onRecordingStopped(PathProvider session) {

    }

    /**
     * Session updates use the same "session:" plus id event as lookups, so the web app receives
     * pushed changes on the channel it already listens to.
     */
    @Override
    public void onUpdate(PathProvider session) {
        sendEvent("session:" + session.id, session.toJson());
    }

    @Override
    public void onClean(PathProvider session) {

    }

    /**
     * Forwards the "video" object from the upload response on "session_video_info:" plus the
     * session id; any missing part is swallowed and nothing is sent.
     */
    @Override
    public void onUploadSessionReceived(UploadJob job) {
        try {
            sendEvent("session_video_info:" + job.session.id, job.response.get().getJSONObject("video"));
        }
        catch(Exception ex) {

        }
    }

    @Override
    public void onUploadStarted(UploadJob job) {

    }

    @Override
    public void onUploadProgress(UploadJob job) {

    }

    @Override
    public void onUploadCompleted(UploadJob job) {

    }

    /**
     * Upload failures are reported per session on "session_upload_error:" plus the id, carrying
     * the exception message.
     */
    @Override
    public void onUploadFailed(UploadJob job, Exception ex) {
        JSONObject event = new JSONObject();
        try {
            event.put("error", ex.getMessage());
        }
        catch(JSONException ex2) {
        }
        sendEvent("session_upload_error:" + job.session.id, event);
    }

    public void onItemUploadStarted(UploadItem item) {

    }

    @Override
    public void onItemUploadProgress(UploadItem item) {

    }

    @Override
    public void onItemUploadCompleted(UploadItem item) {

    }

    @Override
    public void onItemUploadFailed(UploadItem item, Exception ex) {

    }


    /**
     * Tells the web app that A/B tests have finished loading, with an empty payload; EXT_ab_status
     * can then be queried for details.
     */
    @Override
    public void onTestsLoaded() {
        sendEvent("ab_tests_loaded", new JSONObject());
    }
}

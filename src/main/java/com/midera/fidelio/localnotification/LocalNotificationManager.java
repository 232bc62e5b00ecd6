package com.midera.fidelio.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

/**
 * Schedules local notifications through AlarmManager. init() must run first; until then,
 * scheduling and cancelling only log a warning.
 */
public class LocalNotificationManager extends Fragment 
{
    private static final String TAG	= LocalNotificationManager.class.getSimpleName();
    
    private boolean initialized	= false;
    private String small_icon;
    private String large_icon;
    private Activity activity;
	private AlarmManager alarmManager;
	
    public LocalNotificationManager() {}
	
	/** Initialize the plugin
	 * 
	 * @param smallIcon - the name of the default icon to use in the status bar
	 * @param largeIcon - the name of the default icon to use in the notification drawer
	 */
    public void init(String smallIcon, String largeIcon) 
	{
		small_icon = smallIcon;
		large_icon = largeIcon;
		activity = getActivity();
		initialized = true;
	}

	/** Change the default icons
	 * 
	 * @param smallIcon - the name of the default icon to use in the status bar
	 * @param largeIcon - the name of the default icon to use in the notification drawer
	 */
    public void changeIcons(String smallIcon, String largeIcon) 
	{
		small_icon = smallIcon;
		large_icon = largeIcon;
	}

	/**
	 * Cancel a specified notification
	 * 
	 * @param categoryId - the type of notification to cancel
	 */
	public void cancelByType(String categoryId)
	{
		if (false == initialized)
			Log.w("[" + TAG + "]", "Local Notification Plugin not initialized. Please call init() before using cancelByType");
		else 
		{
			try 
			{
				if (activity == null)
					activity = getActivity();	
				Log.d(TAG, "cancelByType " + categoryId);
				AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				// Must match the intent used in scheduleNotification, which has no action
				Intent intent = new Intent(activity, LocalNotificationRunner.class);
				// The request code is categoryId.hashCode(), which is also used when scheduling.
				// Two categories with equal hashes therefore cancel each other's alarm. A null
				// categoryId throws, and the catch below only logs it.
				PendingIntent pending = PendingIntent.getBroadcast(activity, categoryId.hashCode(), intent, 0);
				alarmManager.cancel(pending);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
			}
		}
	}
	
    /**
     * Schedule a notification to fire after x seconds using default icon
     * 
     * @param categoryId
     * @param delay - delay in seconds before notification is to fire
     * @param alertTitle
     * @param soundName
     * @param playVibrate - a boolean indicating whether to play a vibrate pattern
     */
	public void scheduleNotification(String categoryId, double delay, String alertTitle, String alertBody, String soundName, boolean playVibrate)
	{
        scheduleNotification(categoryId, delay, alertTitle, alertBody, soundName, playVibrate, small_icon);
	}

	/**
	 * Schedule a notification to fire after x seconds using custom icon
	 * 
	 * @param categoryId
	 * @param delay
	 * @param alertTitle
	 * @param alertBody
	 * @param soundName
	 * @param playVibrate
	 * @param customIconName
	 */
    public void scheduleNotification(String categoryId, double delay, String alertTitle, String alertBody, String soundName, boolean playVibrate, String customIconName)
    {
		if (false == initialized)
			Log.w("[" + TAG + "]", "Local Notification Plugin not initialized. Please call init() before using scheduleNotification");
		else
		{
			// alertTitle is used as both the ticker and the title.
			Notification notification = createNotification(categoryId, alertBody, alertTitle, alertTitle, playVibrate, soundName, customIconName);

			if (notification != null) 
			{
				Intent notificationIntent = new Intent(activity, LocalNotificationRunner.class);
				// One id per category, so scheduling the same category again replaces its pending
				// alarm, and a posted notification replaces the shown one.
				int notification_id = categoryId.hashCode();
				notificationIntent.putExtra("notification-id", notification_id);
				notificationIntent.putExtra("notification", notification);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				if (alarmManager == null)
					alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				// The delay in seconds becomes absolute wall-clock milliseconds, and the fraction
				// is truncated: 1.5 gives 1500 ms. A time already past fires at once. RTC does not
				// wake a sleeping device.
				long futureInMillis = System.currentTimeMillis() + (long) (delay * 1000);
				alarmManager.set(AlarmManager.RTC, futureInMillis, pendingIntent);
			}
		}
	}

	/** Create a notification
	 * 
	 * @param categoryId
	 * @param message
	 * @param ticker
	 * @param title
	 * @param playVibrate
	 * @param soundName
	 * @param customIconName
	 * @return the notification, or null if no usable icon was found
	 */
	private Notification createNotification(String categoryId, String message, String ticker, String title, boolean playVibrate, String soundName, String customIconName) 
	{
		if (activity == null)
			activity = getActivity();
		Notification.Builder mBuilder = new Notification.Builder(activity);
		Resources res = activity.getResources();
		// getIdentifier returns 0 when no drawable has that name.
		int smallIconId = res.getIdentifier(customIconName, "drawable", activity.getPackageName());
		// If we don't have a valid custom icon, try to use the default icon
		if (smallIconId == 0)
		{
			smallIconId = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());
			Log.e("[" + TAG + "]", "Local Notification icon " + customIconName + "not found, using default icon");
			// If we don't have a valid default icon, we can't post a notification, so abort
			if (smallIconId == 0)
			{
				Log.e("[" + TAG + "]", "No suitable icon found in resources for notification, aborting");
				return null;
			}
		}
		// The large icon always comes from the default set by init() or changeIcons(), never from
		// customIconName.
		int largeIconId = res.getIdentifier(large_icon, "drawable", activity.getPackageName());
		Bitmap largeIcon =  BitmapFactory.decodeResource(res, largeIconId);
        
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setTicker(ticker);
		mBuilder.setSmallIcon(smallIconId);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setAutoCancel(true);

		if (playVibrate)
			mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

		// Only an empty name skips the sound. Any other value, null included, is put into the
		// sound URI as the name of a raw resource.
		if (!"".equals(soundName)) 
		{
			Uri notificationAlertTone = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + soundName);
			mBuilder.setSound(notificationAlertTone);
		}

		// Creates an Intent for the Activity
		Intent notifyIntent = new Intent(activity, activity.getClass());
		notifyIntent.setAction("ACTION_VIEW");
		// Tapping the notification reopens this activity class, and the request code again follows
		// the category hash.
		PendingIntent notifyPendingIntent = PendingIntent.getActivity( activity, categoryId.hashCode(), notifyIntent, 0);
		mBuilder.setContentIntent(notifyPendingIntent);

		return mBuilder.build();
	}
}

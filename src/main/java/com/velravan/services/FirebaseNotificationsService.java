/*
 * Handles Firebase push messages carrying a Google Home on/off request and switches the matching
 * Bluetooth devices. Each message's data map is wrapped in a GoogleHomeNotification and turned
 * into a single "Turn on/off <location>" phrase. TextRecogniser matches that phrase against the
 * cached device list, and each match is switched through an EventManager. If Bluetooth is off, the
 * request is dropped and a notification is shown instead. Alerts raised while switching come back
 * through eventListener and become notifications via showAlertNotification.
 */
package com.velravan.services;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonSyntaxException;
import com.velravan.EventManager;
import com.velravan.R;
import com.velravan.TextRecogniser;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.utils.HubIntegrationClient;
import com.velravan.utils.SMUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseNotificationsService extends FirebaseMessagingService
{
	private static final String TAG = FirebaseNotificationsService.class.getSimpleName();
	private static final long REQUEST_EXPIRATION_TIME = 30000;

	/**
	 * Every notification this service posts uses this ID, so each new one replaces the one still
	 * showing.
	 */
	private static final int BLUETOOTH_NOTIFICATION_ID = 0;

	private static final String TURN_ON_REQUEST = "TurnOnRequest";
	private static final String TURN_OFF_REQUEST = "TurnOffRequest";

	/**
	 * Receives callbacks from the EventManager built in switchDevices and turns each alert into a
	 * system notification, since a background service has no UI to update.
	 */
	private EventManager.EventListener eventListener = new EventManager.EventListener()
	{
		@Override
		public void updateUI() {}

		@Override
		public void updateDevice(BLEDevice device)
		{
			showAlertNotification(String.format("Please update %1$s device",
					device.name));
		}

		@Override
		public void deviceAdded(BLEDevice device) {}

		@Override
		public void showAlert(int title, int message)
		{
			showAlertNotification(getString(message));
		}

		@Override
		public void showAlert(int title, String message)
		{
			showAlertNotification(message);
		}

		// Builds a comma-separated name list with no trailing comma, e.g. devices A, B, C give
		// "A,B,C", then adds the plural ending picked by the device count.
		@Override
		public void showUpdateAlert(List<BLEDevice> devices, boolean one)
		{
			String devicesNames = "";

			for (int i = 0; i < devices.size(); i++)
			{
				BLEDevice device = devices.get(i);
				// The last name is appended bare so the list does not end with a separator.
				if (i == devices.size() - 1)
				{
					devicesNames = devicesNames.concat(device.name);
				}
				else
				{
					devicesNames = devicesNames.concat(device.name + ",");
				}
			}

			showAlertNotification(
					String.format("Please update %1$s %2$s",
							devicesNames,
							getResources().getQuantityString(R.plurals.device_names_to_update_ending, devices.size())));
		}
	};

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Switching needs Bluetooth, so without it the user gets a prompt and the request is
		// dropped rather than queued.
		if (!SMUtil.isBluetoothEnabled(getApplicationContext()))
		{
			mNotificationManager.notify(BLUETOOTH_NOTIFICATION_ID, new android.support.v7.app.NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getString(R.string.no_bluetooth_notification_title))
					.setContentText(getString(R.string.no_bluetooth_notification_text))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.no_bluetooth_notification_text)))
					.setAutoCancel(true)
					.build());
			return;
		}

		try
		{
			Map<String, String> data = remoteMessage.getData();
			// The fields are read from the message's data payload by the keys in
			// GoogleHomeNotification; a missing key gives null.
			GoogleHomeNotification googleHomeNotification = new GoogleHomeNotification(data.get(GoogleHomeNotification.KEY_ACTION),
					data.get(GoogleHomeNotification.KEY_LOCATION),
					data.get(GoogleHomeNotification.KEY_TIMESTAMP));

			// Debug notification, shown only in dev builds
			if ("production".equals("dev"))
			{
				Log.d(TAG, "Message received: " + googleHomeNotification.toString());

				mNotificationManager.notify(BLUETOOTH_NOTIFICATION_ID, new android.support.v7.app.NotificationCompat.Builder(this)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(googleHomeNotification.getAction())
						.setContentText(googleHomeNotification.getLocation())
						.setStyle(new NotificationCompat.BigTextStyle().bigText(googleHomeNotification.getLocation()))
						.setAutoCancel(true)
						.build());
			}

			// Loads the device cache first so TextRecogniser has the current devices to match
			// against.
			BLEDeviceCache.readFromCacheIfNeeded();

			List<String> locations = new ArrayList<>(1);
			// Any action other than TurnOnRequest is treated as a turn-off, e.g. action
			// "TurnOnRequest" with location "Kitchen" gives "Turn on Kitchen".
			locations.add((googleHomeNotification.getAction().equals(TURN_ON_REQUEST))
					? "Turn on " + googleHomeNotification.getLocation()
					: "Turn off " + googleHomeNotification.getLocation());

			TextRecogniser textRecogniser = new TextRecogniser(locations, BLEDeviceCache.devices());
			// The switch happens only when the search reports a match; otherwise the message is
			// silently ignored.
			if (textRecogniser.performSearchOfDevices() == true)
			{
				Log.d(TAG, "performSearchDevices: found devices =\n" + TextRecogniser.listOfDevicesToString(BLEDeviceCache.devices()));
				switchDevices(textRecogniser.getDevicesToSwitch());
			}
		}
		catch (JsonSyntaxException e)
		{
			// A JsonSyntaxException thrown anywhere in the block is only logged, and the message
			// is discarded.
			Log.d(TAG, "Wrong notification received!");
		}
	}

	private void switchDevices(List<BLEDevice> devices)
	{
		// One EventManager is shared by all devices in this batch, so every alert they raise goes
		// to eventListener.
		EventManager eventManager = new EventManager(eventListener);
		for (BLEDevice device : devices)
		{
			// The first two arguments are passed as null because there is no view or UI context in
			// a service.
			eventManager.onSwitchLight(null, null, device, true);
		}
	}

	/**
	 * Posts an auto-cancelling notification with a fixed error title; the big-text style lets long
	 * messages show in full.
	 */
	private void showAlertNotification(String message)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(BLUETOOTH_NOTIFICATION_ID, new android.support.v7.app.NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.velravan_google_home_error_title))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.build());
	}

	/**
	 * Holds the action, location and timestamp strings from the push data, keeping the timestamp
	 * unparsed until getTimestamp is called.
	 */
	private class GoogleHomeNotification
	{
		public static final String KEY_ACTION = "action";
		public static final String KEY_LOCATION = "location";
		public static final String KEY_TIMESTAMP = "timestamp";

		String action;
		String location;
		String timestamp;

		public GoogleHomeNotification(String action, String location, String timestamp)
		{
			this.action = action;
			this.location = location;
			this.timestamp = timestamp;
		}

		public String getAction()
		{
			return action;
		}

		public String getLocation()
		{
			return location;
		}

		/**
		 * Parses the timestamp as local time in the pattern yyyy-MM-dd'T'HH:mm:ss and returns
		 * epoch milliseconds.
		 */
		public long getTimestamp()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			long timestampLong = 0;
			try
			{
				Date date = sdf.parse(timestamp);
				timestampLong = date.getTime();
			}
			catch (ParseException e)
			{
				Log.e(HubIntegrationClient.class.getSimpleName(), e.getMessage());
			}
			// Returns 0 when parsing fails, so callers cannot tell a bad timestamp from the epoch.
			return timestampLong;
		}

		@Override
		public String toString()
		{
			return "GoogleHomeNotification{" +
					"action='" + action + '\'' +
					", location='" + location + '\'' +
					", timestamp='" + timestamp + '\'' +
					'}';
		}
	}
}

/*
 * Runs Bluetooth LE scanning through ABLEScanner and passes each event to registered
 * ScannerListener objects on the main thread. Events arrive as messages on mHandler. An in-range
 * report goes to checkAndSwitch, which may switch a device on through BLECoordinator. readTimers
 * then fetches the device's timers, and setWelcomeOffTimer writes a one-shot off timer unless that
 * time overlaps them. Adapter state broadcasts start and stop scanning. App background and
 * foreground broadcasts rewrite the public static IDLE_TIME and SCAN_TIME. pause() holds
 * reconnection off until a deadline that a helper thread polls. onCreate registers the receivers
 * and schedules a repeating alarm.
 */
package com.velravan.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velravan.Application;
import com.velravan.DummyActivity;
import com.velravan.MainActivity;
import com.velravan.OnAlarmReceiver;
import com.velravan.model.ABLEScanner;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.BLETimer;
import com.velravan.model.IGetTimersListener;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.utils.SMUtil;
import com.velravan.utils.TimerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScannerService extends Service {

	/**
	 * Message codes for mHandler. A message whose obj has the wrong type for its case is dropped,
	 * yet the callback still returns true for it.
	 */
	public final static int MESSAGE_REPORT_OUT = 1;
    public final static int MESSAGE_CHECK_DEV = 2;
	public final static int MESSAGE_DFU_DEV = 3;
	public final static int MESSAGE_SHOW_WELCOME_POPUP = 4;
	public final static int MESSAGE_REPORT_IN = 5;
	public final static int MESSAGE_REPORT_NEW = 6;
    public final static int MESSAGE_REPEAT_WH = 7;
	public final static int MESSAGE_SCAN_STARTED = 8;

	/**
	 * These match the numbers of BluetoothAdapter's state constants (10 to 16), so getBleState can
	 * compare the value returned by the reflected getLeState with them.
	 */
	public final static int STATE_OFF = 10;
	public final static int STATE_TURNING_ON = STATE_OFF + 1;
	public final static int STATE_ON = STATE_OFF + 2;
	public final static int STATE_TURNING_OFF = STATE_OFF + 3;
	public final static int STATE_BLE_TURNING_ON = STATE_OFF + 4;
	public final static int STATE_BLE_ON = STATE_OFF + 5;
	public final static int STATE_BLE_TURNING_OFF = STATE_OFF + 6;

	public static final String TAG = "SWM_" + ScannerService.class.getSimpleName();
	/**
	 * Set only in HandleStartService, and only on the branch where a location permission is
	 * granted.
	 */
	public static long LAST_RESTART_TIME = 0L;
	public static long SCAN_TIME = 5 * 1000;
	/**
	 * Milliseconds. It is 2000 in the foreground and 7500 in the background, and the timer
	 * callbacks may set it to 15000. This class treats exactly 2000 as meaning the app is in the
	 * foreground.
	 */
	public static long IDLE_TIME = 7500;
	/**
	 * Assigned in onCreate, so it is null before then.
	 */
	private Context mCtx;
	/**
	 * Indexed by device.welcomeOffValue, so that value must be within 0..15. Each row holds
	 * {hours, minutes} added to the current time; the last two mark Dawn (128) and Dusk (129),
	 * for which setWelcomeOffTimer uses the computed dawn and dusk times.
	 */
	private int[][] offHoursMinutes = {
			{0, 15},    // 15min
			{0, 30},    // 30min
			{1, 0},     // 1h
			{2, 0},     // 2h
			{3, 0},     // 3h
			{4, 0},     // 4h
			{5, 0},     // 5h
			{6, 0},     // 6h
			{7, 0},     // 7h
			{8, 0},     // 8h
			{9, 0},     // 9h
			{10, 0},    // 10h
			{11, 0},    // 11h
			{12, 0},    // 12h
			{BLEDevice.WH_TILL_DAWN, BLEDevice.WH_TILL_DAWN}, // Dawn
			{BLEDevice.WH_TILL_DUSK, BLEDevice.WH_TILL_DUSK}  // Dusk
	};
	private final BroadcastReceiver mReceiverBluetoothState = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (   intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						// Clearing is deferred and checked again later, because a quick off/on
						// cycle should not drop the seen devices.
						clearSeenDevices();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						// We don't care when BLE is turning on
						break;
					case BluetoothAdapter.STATE_ON:
						start();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						// Scanning stops on TURNING_OFF rather than on OFF, so no scan calls are
						// made while the adapter shuts down.
						stop();
						break;
					default:
						Log.e(TAG, "Unknown BluetoothAdapter state");
				}
			}
		}
	};
	/**
	 * Guarded by its own monitor, both in add/removeListener and in each handler case.
	 */
	private final ArrayList<ScannerListener> mListeners = new ArrayList<>();
	private final IBinder myBinder = new MyLocalBinder();
	private final Object lock = new Object();
	/**
	 * Runs on the main looper, so every listener callback and checkAndSwitch run on the main
	 * thread. Each case holds the mListeners lock while iterating, so add/removeListener from
	 * other threads wait. A throwing listener is logged and the rest are still notified. Each case
	 * iterates over a copy, so a listener that removes itself during its callback does not keep
	 * the remaining listeners from the event.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Unknown codes return false, so Handler falls back to its own handleMessage.
			boolean result = true;
			switch (msg.what) {
				case MESSAGE_REPORT_OUT:
					if(msg.obj != null && msg.obj instanceof BLEList) {
						synchronized (mListeners) {
							try {
								Iterator<ScannerListener> iterator = new ArrayList<>(mListeners).iterator();
								while (iterator.hasNext()) {
									ScannerListener listener = iterator.next();
									try {
										listener.onDevicesOutOfRange((BLEList) msg.obj);
									} catch (Exception exc)
									{
										Log.i(TAG, "Unrecoverable exception in listener", exc);
									}
								}
							}
							catch (Exception ex) {}
						}
					}
					break;
				case MESSAGE_CHECK_DEV:
					if (msg.obj instanceof BLEDevice) {
						synchronized (mListeners) {
							try {
								Iterator<ScannerListener> iterator = new ArrayList<>(mListeners).iterator();
								while (iterator.hasNext()) {
									ScannerListener listener = iterator.next();
									try {
										listener.onDeviceUpdated((BLEDevice) msg.obj);
									} catch (Exception exc)
									{
										Log.i(TAG, "Unrecoverable exception in listener", exc);
									}
								}
							}
							catch (Exception ex) {}
						}
						// Runs after the listeners have been notified, and runs even when no
						// listener is registered.
						timeUpdate((BLEDevice) msg.obj);
					}
					break;
				case MESSAGE_DFU_DEV:
					if(msg.obj != null && msg.obj instanceof BluetoothDevice) {
						synchronized (mListeners) {
							try {
								Iterator<ScannerListener> iterator = new ArrayList<>(mListeners).iterator();
								while (iterator.hasNext()) {
									ScannerListener listener = iterator.next();
									try {
										listener.onDFUDevice((BluetoothDevice) msg.obj);
									} catch (Exception exc)
									{
										Log.i(TAG, "Unrecoverable exception in listener", exc);
									}
								}
							}
							catch (Exception ex) {}
						}
					}
					break;
				case MESSAGE_SHOW_WELCOME_POPUP:
					if(msg.obj != null && msg.obj instanceof String) {
						// The String payload is only checked for its type; its value is not used.
						MainActivity.showDailyWelcomeFeaturePopup();
					}
					break;
				case MESSAGE_REPORT_IN:
					if (msg.obj != null && msg.obj instanceof BLEList) {
						// checkAndSwitch is synchronized on the service and sleeps 500 ms per
						// device it switches, so other messages on the main looper wait behind it.
						checkAndSwitch((BLEList) msg.obj);
					}
					break;
				case MESSAGE_REPORT_NEW:
					Log.i(TAG, "MESSAGE_REPORT_NEW");
					if (msg.obj instanceof BLEHolder) {
						BLEHolder holder = (BLEHolder)msg.obj;
						Log.i(TAG, "New device: " + holder.address);
                        Log.i(TAG, "Listeners size: " + mListeners.size());
						synchronized (mListeners) {
							try {
								Iterator<ScannerListener> iterator = new ArrayList<>(mListeners).iterator();
								while (iterator.hasNext()) {
									ScannerListener listener = iterator.next();
									try {
                                        Log.i(TAG, "notifying listener: " + listener.toString());
										listener.onNewDeviceFound(holder);
									} catch (Exception exc)
									{
										Log.i(TAG, "Unrecoverable exception in listener", exc);
									}
								}
							}
							catch (Exception ex) {}
						}
					}
					break;
				case MESSAGE_SCAN_STARTED:
					synchronized (mListeners) {
						try {
							Iterator<ScannerListener> iterator = new ArrayList<>(mListeners).iterator();
							while (iterator.hasNext()) {
								ScannerListener listener = iterator.next();
								try {
									listener.onScanStarted();
								} catch (Exception exc)
								{
									Log.i(TAG, "Unrecoverable exception in listener", exc);
								}
							}
						}
						catch (Exception ex) {}
					}
					break;
				default:
					result = false;
					break;
			}
			return result;
		}
	});

	/**
	 * Must stay declared after mHandler, because field initialisers run in order and an earlier
	 * position would pass null.
	 */
	private final ABLEScanner mBLEScanner = new ABLEScanner(mHandler);
	/**
	 * -1 means not paused; otherwise it is the wall-clock time in milliseconds at which the pause
	 * ends.
	 */
	private long delaycounter = -1;
	private Thread delayThread = null;

	/**
	 * Only devices that are not marked reseted, that BLEDeviceCache says need switching, and that
	 * can trigger are handled. An already enabled device goes straight to readTimers. Otherwise a
	 * switch-on is sent, and its callback schedules readTimers or a retry.
	 */
	private synchronized void checkAndSwitch(BLEList deviceList) {
		Log.i(TAG, "checkAndSwitch started");
		for (final BLEDevice device : deviceList) {

			if (!device.isReseted()) {
				device.reset_debug_info();
				if (BLEDeviceCache.needToSwitch(device) && device.canWHTrigger()) {
					Log.i(TAG, "WH can trigger for: " + device.name);
					device.add_debug_info("WH can trigger for " + device.name);
					if (device.enabled) {
						device.add_debug_info("SWM is ON");
						device.resetWHtrigger();
						device.whEnabledTime = System.currentTimeMillis();
						readTimers(device, true);
					} else {
						device.add_debug_info("SWM is OFF, switching...");
						BLECoordinator.setSwitchValue(device, true, new IValueListener() {
							@Override
							public void onAuthFailed() {
								BLEDevice d = BLEDeviceCache.getByAddress(device.address);
								if (d != null) {
									d.setReseted(true);
									BLEDeviceCache.synchronise();
								}
								Log.i(TAG, "AuthFailed");
							}

							@Override
							public void onFinish(boolean status) {
								// Set from the result on every outcome, so a failed attempt
								// records the switch as off.
								device.enabled = status;
								if (status) {
									Log.i(TAG, "Welcome ON successful");
									device.add_debug_info("Switched");
									device.updateSwitchTime();
									device.resetWHtrigger();
									device.whEnabledTime = System.currentTimeMillis();
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											readTimers(device, true);
										}
									}, 2000);

								} else if (device.getWelcomeRetries() <= 0) {
									Log.e(TAG, "Giving up on welcome feature out of retries. Device:" + device.address + " Name:" + device.name);

									device.resetWHtrigger();
									device.whEnabledTime = System.currentTimeMillis();

									device.add_debug_info("Can't switch, setting timer");
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											readTimers(device, true);
										}
									}, 2000);
								} else {
									device.setWelcomeRetries(device.getWelcomeRetries() - 1);
									device.add_debug_info("Retry, attempts: " + device.getWelcomeRetries());
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											// The retry goes through checkAndSwitch again, so
											// needToSwitch and canWHTrigger are checked again
											// before another attempt.
											BLEList lDevicesList = new BLEList();
											lDevicesList.add(device);
											checkAndSwitch(lDevicesList);
										}
									}, 2000);
									Log.i(TAG, "Welcome ON not successful. Retries remaining:" + device.getWelcomeRetries());
								}
								// Posted after every outcome, so listeners see the new state and
								// timeUpdate runs for the device.
								mHandler.obtainMessage(MESSAGE_CHECK_DEV, device).sendToTarget();
								BLEDeviceCache.synchronise();
								BLEDeviceCache.updateSwitchTriggerTimeForDevice(device.address, false);
							}
						});
						try {
							// Spaces out consecutive switch commands when the list holds several
							// devices. This sleep runs on the calling thread.
							Thread.sleep(500);
						} catch (Exception ex) {
						}
					}
				}
			}

		}
	}

	private synchronized void timeUpdate(BLEDevice device) {
		// 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in an int. Connected devices,
		// devices marked reseted, and devices updated within the last day are skipped.
		if (device != null && !device.isReseted() && !device.isConnected() && (device.getLastTimeUpdate() + 24 * 3600 * 1000) < System.currentTimeMillis()) {
			Log.i(TAG, "Time Update checking for : " + device.address + " - " + device.name);
			final String deviceAddress = device.address;
			BLECoordinator.setTime(device, new IValueListener() {
				@Override
				public void onFinish(boolean status) {
					// The callback updates the cache entry looked up by address, not the object
					// that was passed in.
					BLEDevice d = BLEDeviceCache.getByAddress(deviceAddress);
					if (status) {
						Log.i(TAG, "passed : " + deviceAddress + " - " + ((d == null) ? "unknown" : d.name));
						if (d != null) {
							d.updateMapTime();
							d.updateLastTimeUpdate();
							d.setReseted(false);
							BLEDeviceCache.synchronise();
						}
					} else {
						Log.i(TAG, "can't find : " + deviceAddress);
					}
				}

				@Override
				public void onAuthFailed() {
					BLEDevice d = BLEDeviceCache.getByAddress(deviceAddress);
					if (d != null) {
						// Marking the device as reseted makes checkAndSwitch and timeUpdate skip
						// it from now on.
						d.setReseted(true);
						BLEDeviceCache.synchronise();
					}
					Log.i(TAG, "SWM reseted : " + deviceAddress + " - " + ((d == null) ? "unknown" : d.name));
				}
			});
		}
	}

	/**
	 * Precondition: device.address must be in BLEDeviceCache, because cachedDevice is dereferenced at
	 * once. The timer count is read from device, while timers are read from and set on
	 * cachedDevice.
	 */
	private synchronized void readTimers(final BLEDevice device, final boolean retry) {
		final BLEDevice cachedDevice = BLEDeviceCache.containsDeviceByAddress(device.address);
		final String address = device.address;
		// This counter is consumed by setWelcomeOffTimer, which is called with cachedDevice. Five
		// failed writes, counting 4, 3, 2, 1, 0, end the retries.
		cachedDevice.whTimerSetRetries = 5;
		device.add_debug_info("Reading timers");
		// With no timers there is nothing to read, so the off timer is written with no overlap
		// check.
		if (device.timersCount == 0) {
			device.add_debug_info("No timers");
			setWelcomeOffTimer(cachedDevice, null);
		} else {
			BLECoordinator.getTimers(cachedDevice, new IGetTimersListener() {
				// Stops a repeated onFinish for the same request from scheduling a second timer
				// write.
				boolean onFinishCalled = false;
				@Override
				public void onAuthFailed() {
					BLEDevice device = BLEDeviceCache.containsDeviceByAddress(address);
					if (device != null){
						device.setReseted(true);
						BLEDeviceCache.synchronise();
					}
				}

				@Override
				public void onFinish(List<BLETimer> timers) {
					if (! onFinishCalled) {
						onFinishCalled = true;
						final BLEDevice lDevice = BLEDeviceCache.containsDeviceByAddress(address);
						if (lDevice != null) {
							// Keeps the first timer for each nonzero id. For example, ids [3, 0,
							// 3, 5] become [3, 5].
							HashMap<Integer, Integer> idMap = new HashMap<>();
							ArrayList<BLETimer> mTimers = new ArrayList<>();
							Log.i(TAG, "Timers in: " + timers);
							if (timers != null && timers.size() > 0) {
								for (int i = 0; i < timers.size(); i++) {
									BLETimer timer = timers.get(i);
									if (timer.id != 0) {
										if (idMap.get((int) timer.id) == null) {
											mTimers.add(timer);
											idMap.put((int) timer.id, (int) timer.id);
										}
									}
								}
							}
							Log.i(TAG, "Timers out: " + mTimers);
							if (mTimers.size() != lDevice.timersCount){
								Log.e(TAG, "mTimers.size() != mDevice.timersCount");
							} else {
								Log.i(TAG, "mTimers.size() == mDevice.timersCount");
							}
							// On a count mismatch the timers are read once more with retry false.
							// If the second read still mismatches, the timer is written using
							// whatever was read.
							if (timers != null && mTimers.size() == lDevice.timersCount) {
								device.add_debug_info("Timers = timersCount");
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										setWelcomeOffTimer(cachedDevice, mTimers);
									}
								}, 2000);

							} else {
								if (retry) {
									device.add_debug_info("Timers != timersCount, retry");
									// This local Handler shadows mHandler, but it also posts to
									// the main thread.
									Handler mHandler = new Handler(Looper.getMainLooper());
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											readTimers(device, false);
										}
									}, 2000);
								} else {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											device.add_debug_info("Timers != timersCount");
											setWelcomeOffTimer(cachedDevice, mTimers);
										}
									}, 2000);
								}
							}
						}
					}
				}
			});
		}
	}

	private synchronized boolean checkWHOverlappingWithTimers(int hour, int min, ArrayList<BLETimer> timers) {
		return TimerUtils.isOverlaping(hour, min, timers);
	}

	private synchronized void setWelcomeOffTimer(final BLEDevice device, final ArrayList<BLETimer> timers) {
		Log.i(TAG, "setWelcomeOffTimer started");
		device.add_debug_info("Setting WH Off timer");
		BLETimer timer;
		Calendar currentTime = Calendar.getInstance();

		// The timer gets id 0, the id that readTimers skips when it collects timers.
		timer = new BLETimer((byte) 0);
		device.welcomeHomeTimerOffHH = offHoursMinutes[device.welcomeOffValue][0];
		device.welcomeHomeTimerOffMM =  offHoursMinutes[device.welcomeOffValue][1];

		// Rows whose values equal WH_TILL_DAWN or WH_TILL_DUSK use the computed times instead of
		// adding a duration.
		if (device.welcomeHomeTimerOffHH == BLEDevice.WH_TILL_DAWN && device.welcomeHomeTimerOffMM == BLEDevice.WH_TILL_DAWN) { // Dawn
			int[] t = SMUtil.getOfficialDawnTime();
			timer.startMM = (byte)t[1];
			timer.startHH = (byte)t[0];
		}else if (device.welcomeHomeTimerOffHH == BLEDevice.WH_TILL_DUSK && device.welcomeHomeTimerOffMM == BLEDevice.WH_TILL_DUSK) { // Dusk
			int[] t = SMUtil.getOfficialDuskTime();
			timer.startMM = (byte)t[1];
			timer.startHH = (byte)t[0];
		}else {
			timer.startHH = (byte) (currentTime.get(Calendar.HOUR_OF_DAY) + device.welcomeHomeTimerOffHH);
			timer.startMM = (byte) (currentTime.get(Calendar.MINUTE) + device.welcomeHomeTimerOffMM);
		}

		// One carry suffices because both parts are under 60, e.g. 14:50 plus 0:30 gives startMM
		// 80, which becomes 15:20. The largest sum, 59 + 59 = 118, still fits in a byte. Past
		// midnight the hour wraps (23:00 plus 2 h gives 01:00), and the day shift below applies.
		if (timer.startMM > 59) {
			timer.startHH++;
			timer.startMM %= 60;
		}
		timer.startHH %= 24;
		timer.endDT = -1;
		timer.endST = -1;
		// The day byte is taken for today and shifted only when Utils.shouldShift reports that the
		// off time is not later today.
		timer.startDT = Utils.getCurrentDayByte();
		if (Utils.shouldShift(timer.startHH,
				timer.startMM,
				(byte) currentTime.get(Calendar.HOUR_OF_DAY),
				(byte) currentTime.get(Calendar.MINUTE))) {
			timer.startDT = Utils.shiftByte(timer.startDT);
		}
		device.add_debug_info("WH off = " + timer.startHH + ":" + timer.startMM);
		// When the time overlaps a timer, nothing is written and no retry is made. The device's
		// retry counter is left as it was.
		if (timers != null && !timers.isEmpty() && checkWHOverlappingWithTimers(timer.startHH, timer.startMM, timers)) {
			Log.i(TAG, "WH Off time overlaps timers " + timers.toString());
			device.add_debug_info("WH Off time overlaps timers \n" + timers.toString());
		} else {
			if (timers != null){
				device.add_debug_info("WH Off time did not overlaps timers \n" + timers.toString());
			}
			// startST is 1 only on the path that writes the timer.
			timer.startST = 1;
			Log.i(TAG, "Setting welcomeOff timer: " + timer.toString());
			device.add_debug_info("Setting welcomeOff timer: " + timer.toString());
			BLECoordinator.setTimer(device, timer, new IValueListener() {
				@Override
				public void onAuthFailed() {
					BLEDevice d = BLEDeviceCache.getByAddress(device.address);
					if (d != null) {
						d.setReseted(true);
						d.resetWHtrigger();
						// When the app is not in the foreground and no cached device still has a
						// welcome trigger, the idle time grows to 15000 ms.
						if (ScannerService.IDLE_TIME != 2000 && !BLEDeviceCache.isAnyWithWH()){
							ScannerService.IDLE_TIME = 15000;
						}
						BLEDeviceCache.synchronise();
					}
				}

				@Override
				public void onFinish(boolean status) {
					final BLEDevice d = BLEDeviceCache.getByAddress(device.address);
					if (status) {
						Log.i(TAG, " welcomeOff timer is set!!!");
						if (d != null) {
							d.add_debug_info(" welcomeOff timer is set!!!");
							d.setReseted(false);
							d.resetWHtrigger();
							if (ScannerService.IDLE_TIME != 2000 && !BLEDeviceCache.isAnyWithWH()){
								ScannerService.IDLE_TIME = 15000;
							}
                            // The stamp goes on the passed object, while the other updates go on
                            // the cached entry d.
                            device.whEnabledTime = System.currentTimeMillis();
							BLEDeviceCache.synchronise();
						}
					} else {
						// The decrement is made on the passed object, which is the cachedDevice
						// that readTimers prepared with 5 retries.
						device.whTimerSetRetries--;
						if (device.whTimerSetRetries <= 0) {
							Log.e(TAG, "Giving up on welcome timer set, out of retries. Device:" + device.address + " Name:" + device.name);
							device.add_debug_info("Can't set WH timer");
						} else {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// This retries only the write, not the timer read, so the
									// retry counter is not reset.
									setWelcomeOffTimer(device, timers);
								}
							}, 2500);

							Log.i(TAG, "Welcome ON timer set not successful. retries = " + device.whTimerSetRetries);
							device.add_debug_info("Welcome ON timer set not successful. retries = " + device.whTimerSetRetries);
						}
					}

				}
			});
		}
	}

	public boolean isBLEAvailable() {
		return mBLEScanner.isBLEAvailable();
	}
	public void start() {
		Log.i(TAG, "Scanner started");
		// This picks the idle time before the first scan. It matches the values the background and
		// foreground receivers set.
		if (Application.inBackground()) {
			IDLE_TIME = 7500;
		} else {
			IDLE_TIME = 2000;
		}
		// Undoes any softStop or pause on reconnection before scanning starts.
		mBLEScanner.setmPauseReconnection(false);
		scanLeDevices(true);
	}

	public void stop() {
		scanLeDevices(false);
		Log.i(TAG, "Scanner stopped");
		try {
			// The delay thread returns on interrupt. Clearing the field lets the next pause create
			// a new thread.
			if(delayThread != null) {
				delayThread.interrupt();
			}
		} catch (Exception ex) {
			Log.i(TAG, "Inerrupting delayThread", ex);
		} finally {
			delayThread = null;
			BLEDeviceCache.synchronise();
		}
	}

	public boolean isPaused() {
		return (delaycounter > -1);
	}

	/**
	 * The first call sets the deadline to now plus millis, with no cap. Later calls extend it,
	 * capped at 10 s from now. For example, with 3 s left, pause(9000) gives 12 s, which is capped
	 * to 10 s.
	 */
	public synchronized void pause(long millis) {
		if (delaycounter < 0) {
			mBLEScanner.setmPauseReconnection(true);
			delaycounter = System.currentTimeMillis() + millis;
			Log.i(TAG, "Service paused...");
		} else {
			delaycounter += millis;
			if (delaycounter > System.currentTimeMillis() + 10 * 1000) {
				delaycounter = System.currentTimeMillis() + 10 * 1000;
			}
		}
		Log.i(TAG, "Delay Counter = " + (delaycounter == -1 ? "not set" : (delaycounter - System.currentTimeMillis())));
		// Only one thread is started. It polls every 500 ms, so the resume can come up to about
		// half a second after the deadline, and it keeps polling after resuming until stop
		// interrupts it.
		if (delayThread == null) {
			delayThread = new Thread("delay_thread") {
				@Override
				public void run() {
					while (true) {
						// Checked and reset under pause()'s lock, so an extension is not lost.
						synchronized (ScannerService.this) {
							if (delaycounter > 0 && delaycounter < System.currentTimeMillis()) {
								mBLEScanner.setmPauseReconnection(false);
								delaycounter = -1;
								Log.i(TAG, "Service resumed...");
							}
						}
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Interrupted by stop(), end this thread
							return;
						}
					}
				}
			};
			delayThread.start();
		}
	}

	/**
	 * Only reconnection is paused or resumed here; scanning itself is left running.
	 */
	public void softStop() {
		mBLEScanner.setmPauseReconnection(true);
	}

	public void softStart() {
		mBLEScanner.setmPauseReconnection(false);
	}

	private void scanLeDevices(boolean enable) {
		if (enable) {
			mBLEScanner.StartScanning();
		} else {
			mBLEScanner.StopScanning();
		}
	}

	public void removeListener(ScannerListener object) {
		synchronized (mListeners) {
			if(object != null) {
				mListeners.remove(object);
			}
		}
	}

	public void addListener(ScannerListener object) {
		synchronized (mListeners) {
			// Null and duplicates, as judged by equals, are ignored, so a listener is notified
			// once per event.
			if (object != null && !mListeners.contains(object)) {
				mListeners.add(object);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service started");
		mCtx = this;

		// A registration failure is printed, and the service still goes on to schedule the alarm.
		try {
			registerReceiver(mReceiverBackground, new IntentFilter("com.velravan.background"));
			registerReceiver(mReceiverForeground, new IntentFilter("com.velravan.foreground"));
			registerReceiver(mReceiverBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		applyRestart(mCtx);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HandleStartService(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed, and then the
		// intent may be null, which HandleStartService allows.
		return START_STICKY;
	}

	private void HandleStartService(Intent intent, int startId) {
		if (intent != null && intent.getDataString() != null) {
			Log.d(TAG, "Service start request : " + intent.getDataString() + " with StartID: " + startId);
		} else {
			Log.d(TAG, "Service start request with StartID: " + startId);
		}
		// Loads the device cache before scanning starts.
		BLEDeviceCache.readFromCacheIfNeeded();
		try {
			start();

		} catch (Exception ex) {
			Log.i(TAG, ex.getLocalizedMessage());
		}
		// Only the log is written when both location permissions are missing. Otherwise, if no
		// location is known, the Google API is connected and then disconnected after 5 s unless
		// the app is in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "No permissions for location!!!");
		} else {
			if (GeofenceService.getLastLocation() == null) {
				GeofenceService.connectGoogleAPI();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (ScannerService.IDLE_TIME != 2000) {
							GeofenceService.disconnectGoogleAPI();
						}
					}
				}, 5000);
			}
			LAST_RESTART_TIME = System.currentTimeMillis();
		}
	}

	/**
	 * Because onStartCommand is overridden without calling super, this legacy callback is not
	 * reached through it, so HandleStartService runs once per start.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		HandleStartService(intent, startId);
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// Stops scanning and the delay thread before the receivers go away.
		stop();
		try {
			// All three are unregistered in one try, so a failure on one skips the ones after it.
			unregisterReceiver(mReceiverBackground);
			unregisterReceiver(mReceiverForeground);
			unregisterReceiver(mReceiverBluetoothState);
		} catch (Exception ex) {
			Log.i(TAG, "Unregister Receiver", ex);
		}
		Log.i(TAG, "Service destroyed");
		super.onDestroy();
	}

	public Context getSharedContext() {
		return mCtx;
	}

	/**
	 * The intent is built with the application context but started through ctx, and it is returned
	 * to the caller.
	 */
	public static Intent startService(Context ctx) {
		Context context = Application.getContext();
		Intent sIntent = new Intent(context, ScannerService.class);
		sIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		ctx.startService(sIntent);
		return sIntent;
	}

	public static boolean isRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches on the class name among the running services that ActivityManager reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ScannerService.class.getName().equals(service.service.getClassName())) {
				Log.i(TAG, "Service running");
				return true;
			}
		}
		Log.i(TAG, "Service not running");
		return false;
	}

	/// BACKGROUND REFRESH
	/// After app is closed this is where the data is refreshed
	private void applyRestart(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(), OnAlarmReceiver.class);
		// The same request code and intent give the same PendingIntent, so cancel removes the
		// alarm from an earlier onCreate and alarms do not pile up.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
		manager.cancel(pendingIntent);
		//Interval refresh time is 15min
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

	}

	/* Application background & foreground listeners */

	private final BroadcastReceiver mReceiverBackground = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Scanning is not restarted here. Only the timing values change.
			ScannerService.IDLE_TIME = 7500;
			ScannerService.SCAN_TIME = 5000;
			Log.d(TAG, "Service in background");
		}
	};

	private final BroadcastReceiver mReceiverForeground = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ScannerService.IDLE_TIME = 2000;
			ScannerService.SCAN_TIME = 5000;
			// Coming to the foreground also restarts scanning, along with the shorter idle time.
			scanLeDevices(true);
			Log.d(TAG, "Service in foreground");
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Callers in the same process get the service object directly through
		// MyLocalBinder.getService.
		return myBinder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartServiceIntent = new Intent(this, DummyActivity.class);
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(restartServiceIntent);
	}


	/**
	 * Static, so the reflective lookup is done once and shared by all instances.
	 */
	private static  Method m_getLeState_marshmallow = null;
	private int getBleState() {
		int ret = BluetoothAdapter.STATE_OFF;
		if(SMUtil.isMarshmallow())
		{
			try {
				if (m_getLeState_marshmallow == null)
					m_getLeState_marshmallow = BluetoothAdapter.class.getDeclaredMethod("getLeState");
				final int leState = (int) m_getLeState_marshmallow.invoke(mBLEScanner.getAdapter());
				final int state = mBLEScanner.getAdapter().getState();
				// When LE is on but classic Bluetooth is off (leState 15, state 10), this reports
				// 10, so clearSeenDevices treats the adapter as off. On any reflection failure,
				// getState is used instead.
				ret = (leState == STATE_BLE_ON && state == STATE_OFF) ? state : leState;
			}
			catch (Exception exc)
			{
				ret = mBLEScanner.getAdapter().getState();
			}
		}
		else
			ret = mBLEScanner.getAdapter().getState();
		return ret;
	}

	public class MyLocalBinder extends Binder {
		public ScannerService getService() {
			return ScannerService.this;
		}
	}

	private void clearSeenDevices() {
		// After 5 s the state is read again, and the seen data in each cached device's vHolder is
		// cleared only if the adapter is still off.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int state = getBleState();

				if (state == BluetoothAdapter.STATE_OFF) {
					final BLEList devices = BLEDeviceCache.devices();
					for (BLEDevice device : devices) {
						device.vHolder.clear();
					}
				}
			}
		}, 5000);
	}

	public BluetoothDevice getDevice(String address) {
		BluetoothAdapter mAdapter = mBLEScanner.getAdapter();
		BluetoothDevice mDevice = null;

		if (mAdapter != null) {
			// Returns null when there is no adapter or when the address fails
			// BluetoothAdapter.checkBluetoothAddress, which expects the upper-case colon-separated
			// form.
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				mDevice = mAdapter.getRemoteDevice(address);
			}
		}
		return mDevice;
	}

}

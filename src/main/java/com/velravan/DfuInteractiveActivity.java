/*
 * Runs a firmware update on one Bluetooth LE device, found by the address passed in the starting
 * intent, and then writes its saved settings back. update() turns Wi-Fi off and reads the device's
 * timers in updateStep2. updateStep3 then asks the device to enter DFU mode and waits for the
 * scanner to report it. startDFU hands a bundled zip to the DFU service, and the progress listener
 * reports each stage. On completion, updateStep4 authenticates again after 1500 ms, and
 * updateStep5 writes the timers and the inverted flag back from static fields. A 25-second
 * MESSAGE_CANT_FIND message on the main looper raises an error if the device never shows up in DFU
 * mode.
 */
package com.velravan;

import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravan.model.ABLEScanner;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.BLETimer;
import com.velravan.model.IAuthListener;
import com.velravan.model.IGetTimersListener;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.services.DfuService;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.views.InfoRow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuInteractiveActivity extends CommonActivity implements
		LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "SWM_" + DfuInteractiveActivity.class.getSimpleName();

	/**
	 * Serves both as the activity request code for the file chooser and as the loader id in
	 * onActivityResult.
	 */
	private static final int SELECT_FILE_REQ = 1;
	/**
	 * Bundle key that carries the chosen content URI into onCreateLoader.
	 */
	private static final String EXTRA_URI = "uri";
	private Button mUpload;
	private InfoRow mFile, mSize, mAddr, mName;

	private BLEDevice mDevice;
	private String mFilePath;
	private Uri mFileStreamUri;
	/**
	 * True only when the chosen file name ends in zip, in any case; onLoaderReset sets it back to
	 * false.
	 */
	private boolean mStatusOk;
	/**
	 * One Toast is reused, so each new message replaces the text on screen rather than queuing
	 * behind the previous one.
	 */
	private Toast mMsg;
	/**
	 * Set by startDFU; onDfuCompleted calls abort on it, so it must be set before that callback
	 * arrives.
	 */
	DfuServiceController ctrl;


	private static final int MESSAGE_CANT_FIND = 1;

	/**
	 * Main-looper handler that acts only on MESSAGE_CANT_FIND: it stops the spinner and shows the
	 * not-found alert. Any other message returns false and falls through to default handling.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null && msg.what == MESSAGE_CANT_FIND) {
				setLoading(false);
				Utils.showAlert(DfuInteractiveActivity.this, R.string.error, R.string.dfu_cant_find_device);
				return true;
			}
			return false;
		}
	});

	/**
	 * The extra holds the device address only; onCreate looks the device up again in
	 * BLEDeviceCache.
	 */
	private static final String EXTRA_DEV = "device";
	private ImageView mLogo;
	/**
	 * Set once DFU completes, so that a later abort callback for the same run does not show "DFU
	 * Aborted".
	 */
	private boolean allok = false;

	/**
	 * Creates the Toast the first time and only changes its text after that.
	 */
	private void showMessage(String msg) {
		if (mMsg == null)
			mMsg = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		else
			mMsg.setText(msg);
		mMsg.show();
	}

	/**
	 * Does nothing if the context, the device or its address is null. Only the address travels in
	 * the intent.
	 */
	public static void start(Context ctx, BLEDevice d) {
		if (ctx != null && d != null && d.address != null) {
			Intent intent = new Intent(ctx, DfuInteractiveActivity.class);
			intent.putExtra(EXTRA_DEV, d.address);
			ctx.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dfu_interactive);

		// If the lookup throws, mDevice stays null, and updateFileInfo then fills the name and
		// address rows with empty strings.
		try {
			mDevice = BLEDeviceCache.getByAddress(getIntent().getStringExtra(EXTRA_DEV));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mFile = findViewById(R.id.row_file);
		mFile.setValue(getString(R.string.tap_to_set));
		mFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFileChooser();
			}
		});
		mSize = findViewById(R.id.row_file_size);
		mAddr = findViewById(R.id.row_device_mac);
		mName = findViewById(R.id.row_device_name);

		mUpload = findViewById(R.id.update);
		mUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update();
			}
		});
		// The file, size and logo views start hidden; updateStep4 shows the logo while the user is
		// asked to press the device button.
		mFile.setVisibility(View.GONE);
		mSize.setVisibility(View.GONE);
		mLogo = findViewById(R.id.imageView);
		mLogo.setVisibility(View.GONE);

		// A null name gives no extension, so mStatusOk starts false. The call is still needed
		// because it fills the device name and address rows.
		updateFileInfo(null, -1);


		// Stays true while this screen is open; onBackPressed and finish set it back to false.
		ABLEScanner.setStayAsInForeground(true);
	}

	@Override
	public void onCreateActionBar(ViewGroup container) {
		getLayoutInflater().inflate(R.layout.actionbar_dfu, container, true);
		ImageView backButton = container.findViewById(R.id.back_button);
		backButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns Wi-Fi back on, as the back key does, because update() turned it off.
				setWIFI(true);
				finish();
			}
		});
		TextView title = container.findViewById(R.id.title);
		title.setText(getString(R.string.dfu_title).toUpperCase());
		title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
	}

	@Override
	public void onBackPressed() {
		// The system back path resets the scanner flag and Wi-Fi here. The action-bar back path
		// reaches the same reset through finish().
		ABLEScanner.setStayAsInForeground(false);
		setWIFI(true);

		super.onBackPressed();
	}

	@Override
	public void finish() {
		ABLEScanner.setStayAsInForeground(false);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for SELECT_FILE_REQ is handled. File URIs are read directly,
		// and content URIs are resolved through a loader.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_FILE_REQ) {
				// clear previous data
				mFilePath = null;
				mFileStreamUri = null;

				final Uri uri = data.getData();
				if ("file".equalsIgnoreCase(uri.getScheme())) {
					final String path = uri.getPath();
					final File file = new File(path);

					mFilePath = path;
					updateFileInfo(file.getName(), file.length());
				} else if ("content".equalsIgnoreCase(uri.getScheme())) {
					mFileStreamUri = uri;

					// Read the name and size of the file
					final Bundle extras = data.getExtras();
					// EXTRA_STREAM, when present, replaces the stream URI, but the loader below
					// still queries the original data URI.
					if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
						mFileStreamUri = extras.getParcelable(Intent.EXTRA_STREAM);
					}

					final Bundle bundle = new Bundle();
					bundle.putParcelable(EXTRA_URI, uri);
					// restartLoader rather than initLoader, so a second pick queries again;
					// onLoadFinished clears the spinner set here.
					getLoaderManager().restartLoader(SELECT_FILE_REQ, bundle, this);
					setLoading(true);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so DFU events sent while the screen is
		// stopped are not shown here.
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Drops the scanner listener that updateStep3 added. If the screen pauses during the wait,
		// onDFUDevice no longer reaches startDFU.
		scannerService.removeListener(mListener);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
		// A timeout still pending at stop is cancelled, and its alert is shown at once instead of
		// firing later.
		if (mHandler.hasMessages(MESSAGE_CANT_FIND)) {
			mHandler.removeMessages(MESSAGE_CANT_FIND);
			Utils.showAlert(this, R.string.error, R.string.dfu_cant_find_device);
		}
	}

	private void openFileChooser() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The zip MIME type plus CATEGORY_OPENABLE ask only for files that can be opened as a
		// stream.
		intent.setType("application/zip");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		if (intent.resolveActivity(getPackageManager()) != null) {
			// file browser has been found on the device
			startActivityForResult(intent, SELECT_FILE_REQ);
		} else {
			Utils.showAlert(this, R.string.error, R.string.please_install_file_browser);
		}
	}

	private void updateFileInfo(final String fileName, final long fileSize) {
		// For example, "fw.ZIP" gives "ZIP", which matches and sets mStatusOk true; "fw.hex" gives
		// "hex" and sets it false.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		mStatusOk = extension.matches("(?i)ZIP");

		// Both rows are refreshed from mDevice on every call and are null-checked because each may
		// not be bound yet.
		if (mName != null)
			mName.setValue(mDevice != null ? mDevice.name : "");
		if (mAddr != null)
			mAddr.setValue(mDevice != null ? mDevice.address : "");
	}


	/**
	 * Reports true if any running service has DfuService's class name.
	 */
	private boolean isDfuServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DfuService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	public void update() {
		// Wi-Fi stays off for the whole update. It is turned back on by the DFU callbacks, by
		// either back button, or at once when the device is busy.
		setWIFI(false);

		// If the cached device is currently connected, the update stops at once and Wi-Fi is
		// turned back on.
		if (BLEDeviceCache.containsDeviceByAddress(mDevice.address).isConnected()) {
			setWIFI(true);
			Utils.showAlert(this, R.string.error, "Device is busy");
		} else {
			showMessage("Saving SWM data...");
			// A copy of the device and its inverted flag are kept in static fields so updateStep5
			// can restore them after the firmware update.
			rDevice = new BLEDevice(mDevice);
			inverted = mDevice.inverted;
			updateStep2(true);
		}
	}

	/**
	 * Static state shared by the steps and by any instance of this activity. Each updateStep2
	 * replaces rTimers, and setTimers empties it as it writes.
	 */
	private static BLEDevice rDevice = null;
	private static List<BLETimer> rTimers = null;
	private static boolean inverted = false;


	/**
	 * Reads the timers into rTimers. It moves on to updateStep3 only when the count matches the
	 * device's timersCount.
	 */
	void updateStep2(final boolean retry) {
		final String address = mDevice.address;
		BLECoordinator.getTimers(mDevice, new IGetTimersListener() {
			// Guards against the listener reporting twice, which would otherwise rebuild rTimers
			// and start a second update.
			boolean onFinishCalled = false;

			@Override
			public void onFinish(List<BLETimer> timers) {
				if (onFinishCalled)
					return;
				onFinishCalled = true;

				// Reloads mDevice from the cache so timersCount reflects the device's current
				// state.
				mDevice = BLEDeviceCache.containsDeviceByAddress(address);

				// Keeps the first timer for each nonzero id. For example, ids [0, 3, 3, 5] give
				// rTimers with ids [3, 5], a count of 2.
				HashMap<Integer, Integer> idMap = new HashMap<>();
				rTimers = new ArrayList<>();

				Log.i(TAG, "Timers in: "+ timers);

				if (timers != null && timers.size() > 0)
					for (int i = 0; i < timers.size(); i++) {
						BLETimer timer = timers.get(i);
						if (timer.id != 0 && idMap.get((int)timer.id) == null) {
							rTimers.add(timer);
							idMap.put((int)timer.id, (int)timer.id);
						}
					}

				Log.i(TAG, "Timers out: "+ rTimers);


				if (rTimers.size() != mDevice.timersCount) {
					Log.e(TAG, "rTimers.size() != mDevice.timersCount");
				} else {
					Log.e(TAG, "rTimers.size() == mDevice.timersCount");
				}

				setLoading(false);

				// The update continues only when the deduplicated count equals the device's
				// timersCount. Otherwise the read is retried once after 1000 ms with retry
				// false, and then it gives up with a message.
				if (timers != null && rTimers.size() == mDevice.timersCount) {
					// Names come from d.timersNames indexed by the timer id; a timer with id 5
					// takes timersNames[5].
					BLEDevice d = BLEDeviceCache.containsDeviceByAddress(address);
					if (d != null)
						for (BLETimer t : rTimers)
							t.name = d.timersNames[t.id];
					updateStep3();
				} else  {
					if (retry) {
						setLoading(true);
						// A local handler that shadows the field, so this delayed retry is not
						// touched by removeMessages on mHandler.
						Handler mHandler = new Handler(
								Looper.getMainLooper());
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								updateStep2(false);
							}
						}, 1000);
					}  else
						showMessage("Error saving info, please try again...");
				}
			}

			@Override
			public void onAuthFailed() {
				// On failed authentication, the device is marked as reset and the cache is
				// synchronised. The update stops here with no retry.
				setLoading(false);
				BLEDevice d = BLEDeviceCache.containsDeviceByAddress(address);
				if (d != null) {
					d.setReseted(true);
					BLEDeviceCache.synchronise();
				}
			}
		});
	}

	/**
	 * Only onDFUDevice acts. It removes the listener first, so a second DFU-mode report cannot
	 * start another DFU run.
	 */
	private final ScannerListener mListener = new ScannerListener() {
		@Override
		public void onDevicesOutOfRange(BLEList devices) {

		}

		@Override
		public void onDeviceUpdated(BLEDevice device) {

		}

		@Override
		public void onNewDeviceFound(BLEHolder device) {

		}

		@Override
		public void onDFUDevice(BluetoothDevice btDevice) {
			scannerService.removeListener(mListener);
			startDFU(btDevice);
		}

		@Override
		public void onScanStarted() {

		}
	};

	/**
	 * The timeout is armed before the listener and the DFU command. A successful command re-arms
	 * it, so the 25 s count starts from that point.
	 */
	void updateStep3() {
		showMessage("Updating Velravan FW...");

		mHandler.removeMessages(MESSAGE_CANT_FIND);
		mHandler.sendEmptyMessageDelayed(MESSAGE_CANT_FIND, 25000);

		scannerService.addListener(mListener);

		final String address = mDevice.address;
		BLEDevice device = BLEDeviceCache.containsDeviceByAddress(address);
		// If the device is not cached, only the timeout and the listener stay armed, and the
		// not-found alert eventually fires.
		if (device != null) {
			setLoading(true);
			BLECoordinator.startDFU(device, new IValueListener() {
				@Override
				public void onFinish(boolean isSuccessful) {
					if (isSuccessful) {
						mHandler.removeMessages(MESSAGE_CANT_FIND);
						mHandler.sendEmptyMessageDelayed(MESSAGE_CANT_FIND, 25000);
					}
				}

				@Override
				public void onAuthFailed() {

				}
			});
		}
	}


	/**
	 * Authenticates again after the firmware update. onWriteComplete asks the user to press the
	 * device button and shows the logo, and onComplete hides it and continues.
	 */
	void updateStep4() {
		showMessage("Trying to find device again");
		BLECoordinator.authDevice(mDevice, new IAuthListener() {
			@Override
			public void onComplete(byte[] key) {
				// post runs the visibility change on the UI thread whatever thread the callback
				// arrives on.
				mLogo.post(new Runnable() {
					@Override
					public void run() {
						mLogo.setVisibility(View.GONE);
					}
				});

				// The new key is stored both on the device and in the cache under its address
				// before the cache is synchronised.
				mDevice.setAuthKey(key);
				BLEDeviceCache.putKeyForAddress(key, mDevice.address);
				mDevice.vHolder.add(true);
				mDevice.version = "";
				BLEDeviceCache.synchronise();

				updateStep5();
			}

			@Override
			public void onFail() {

			}

			@Override
			public void onWriteComplete() {
				showMessage("PRESS SWM BUTTON!!!");
				mLogo.post(new Runnable() {
					@Override
					public void run() {
						mLogo.setVisibility(View.VISIBLE);
					}
				});


			}
		});
	}

	void updateStep5() {
		showMessage("Restoring data");

		// With saved timers, the inverted flag is restored at the end of setTimers. Without them,
		// it is restored after setTime.
		if (rTimers != null && !rTimers.isEmpty()) {
			// rTimers itself is passed, so the static list ends up empty once every timer is
			// written.
			setTimers(mDevice.address, rTimers, true);
		} else {
			BLECoordinator.setTime(mDevice, new IValueListener() {
				@Override
				public void onFinish(boolean isSuccessful) {
					// The inverted flag is written only when it was true; a saved false is not
					// sent.
					if (inverted)
						BLECoordinator.setInverted(mDevice, inverted, new IValueListener() {
							@Override
							public void onFinish(boolean isSuccessful) {
								showMessage(isSuccessful ? "inverted status restored" : "Error restoring inverted status");
							}

							@Override
							public void onAuthFailed() {
								showMessage("shit happens....");
							}
						});
				}

				@Override
				public void onAuthFailed() {

				}
			});
		}
	}

	/**
	 * Writes one timer at a time, always the head of the list, and removes it on success. The list
	 * passed in is emptied as it goes. Writes are spaced 1000 ms apart. A failure is retried only
	 * while retry is true, and every follow-up call passes false. Example: fail, retry,
	 * succeed, next fails gives "Error restoring timer".
	 */
	private void setTimers(final String mAddress, final List<BLETimer> timers, final boolean retry) {
		// An empty list ends the chain, and the inverted flag is restored here if it was set.
		if (timers.isEmpty()) {
			if (inverted)
			BLECoordinator.setInverted(mDevice, inverted, new IValueListener() {
				@Override
				public void onFinish(boolean isSuccessful) {
					showMessage(isSuccessful ? "inverted status restored" : "Error restoring inverted status");
				}

				@Override
				public void onAuthFailed() {
					showMessage("shit happens....");
				}
			});
			return;
		}


		final BLETimer timer = timers.get(0);
		// The local mDevice, looked up again by address, shadows the field for this write. The
		// inverted branch above uses the field.
		BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
		BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
			@Override
			public void onFinish(boolean isSuccessful) {
				if (isSuccessful) {
					// The head is removed only on success, so a failed write retries the same
					// timer.
					timers.remove(0);
					Handler mHandler = new Handler(
							Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setTimers(mAddress, timers, false);
						}
					}, 1000);
				} else if (retry) {

					Handler mHandler = new Handler(
							Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setTimers(mAddress, timers, false);
						}
					}, 1000);
				}
				else
					showMessage("Error restoring timer");
			}

			@Override
			public void onAuthFailed() {
				showMessage("Auth error");
			}
		});
	}

	private void startDFU(BluetoothDevice btDevice) {
		Log.i("DFU", "startDFU = " + btDevice);
		// The address and name come from the scanner's DFU-mode report, not from mDevice.
		final String address = btDevice.getAddress();
		final String name = btDevice.getName();

		// Flashes the bundled raw zip resource with bonding not kept and the service notification
		// disabled; the returned controller is kept in ctrl.
		ctrl = new DfuServiceInitiator(address).setDeviceName(name).setKeepBond(false).setZip(R.raw.velravan_ota_v2323).setDisableNotification(true).start(this, DfuService.class);
	}

	/**
	 * Connecting and process-start events cancel the not-found timeout. Completion, abort and
	 * error each cancel the DFU notification and turn Wi-Fi back on after 200 ms.
	 */
	final private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			showMessage("Device connected");

			mHandler.removeMessages(MESSAGE_CANT_FIND);
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			showMessage("DFU Process Starting");
			mHandler.removeMessages(MESSAGE_CANT_FIND);
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			showMessage("Enabling DFU mode");
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			showMessage("Validate Firmware");
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			showMessage("Device disconnecting");

		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			setLoading(false);
			showMessage("DFU Completed");

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
					setWIFI(true);
				}
			}, 200);


			// The controller is aborted after completion. allok is set on the next line so that
			// onDfuAborted stays silent for this run.
			ctrl.abort();
			allok = true;


			// Waits 1500 ms before re-authenticating in updateStep4.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateStep4();
				}
			}, 1500);
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			if (!allok)
				showMessage("DFU Aborted");

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
					setWIFI(true);
				}
			}, 200);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			showMessage(percent + "% Completed");
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			setLoading(false);
			showMessage("DFU Failed: " + message);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);

					setWIFI(true);
				}
			}, 200);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// A null projection asks for all columns, which is why onLoadFinished looks columns up by
		// name.
		final Uri uri = args.getParcelable(EXTRA_URI);
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if (mFile != null)
			mFile.setValue(null);
		mFilePath = null;
		mFileStreamUri = null;
		mStatusOk = false;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// Only the first row is read. With no row, the file state is cleared and an error is
		// shown.
		if (data != null && data.moveToNext()) {
			setLoading(false);
			/*
			 * Here we have to check the column indexes by name as we have requested for all. The order may be different.
			 */
			final String fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			final int fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));
			// The optional "_data" column, when present and non-empty, gives a direct path that
			// sets mFilePath.
			final int dataIndex = data.getColumnIndex("_data");
			if (dataIndex != -1) {
				final String filePath = data.getString(dataIndex);
				if (!TextUtils.isEmpty(filePath))
					mFilePath = filePath;
			}
			updateFileInfo(fileName, fileSize);
		} else {
			onLoaderReset(loader);
			Utils.showAlert(this,  R.string.error, R.string.dfu_file_status_error);
		}
	}

	/**
	 * Uses the application context, so it works from static code. It calls setWifiEnabled only
	 * when the state differs; any state other than ENABLED counts as off, so value true while
	 * ENABLING calls enable again.
	 */
	public static void setWIFI(boolean value){
		WifiManager wifiManager = (WifiManager) Application.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Отключаем или включаем WI-FI
		boolean enabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

		if (enabled != value)
			wifiManager.setWifiEnabled(value);
	}
}

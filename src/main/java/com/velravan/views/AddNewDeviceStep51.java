/*
 * Runs the scan-and-pair step of adding a device. startScan resets the candidate mDevice, starts
 * the scanner service with mListener and arms a 10-second timer; during that window, reported
 * holders are mapped into the candidate by signal strength. When the timer fires, mAction removes
 * the listener and, if an address was captured, calls startAuth, which hands the candidate to
 * BLECoordinator and, on success, stores its key and moves to AddNewDeviceStep6. A receiver
 * registered in onCreateView watches the Bluetooth adapter: switching it off stops the scan and
 * shows an alert, and switching it back on drops that alert and scans again.
 */
package com.velravan.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.Application;
import com.velravan.R;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.IAuthListener;
import com.velravan.model.Utils;
import com.velravan.popover.AddNewDevice;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.utils.SMUtil;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep51 extends AddNewDeviceStep {

  private static final String TAG = "SWM_" + AddNewDeviceStep51.class.getSimpleName();

  private Context context;
  /**
   * Set only when the scan was stopped because the adapter went off; a later STATE_ON restarts the
   * scan only if this is true.
   */
  private boolean stoppedByBLEOff = false;
  /**
   * The Bluetooth-off alert that is currently shown, or null; the receiver creates one only while
   * this is null, so repeated STATE_OFF broadcasts do not stack alerts.
   */
  private AlertDialog dialog = null;

  /**
   * Main-looper handler that carries both the scan timeout and the receiver's work, so those run
   * on the UI thread and may touch views and dialogs.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Candidate built from scan results; startScan replaces it each time, and onComplete sets it to
   * null once pairing succeeds.
   */
  private BLEDevice mDevice;
  /**
   * True from the auth request until onComplete or onFail; while set, the timeout shows no "can't
   * find" message and a tap on the logo shows the press-the-device hint.
   */
  private boolean pairing = false;
  private ImageView mLogo;
  private TextView mText;

  /**
   * Timeout task, posted 10 s after startScan and cancelled by stopScan; it chooses between
   * pairing and reporting that nothing was found.
   */
  private final Runnable mAction = new Runnable() {
    @Override
    public void run() {
      stopScan();
      // A null or empty address means no holder was ever mapped into the candidate during the
      // window.
      if (mDevice.address != null && mDevice.address.length() >= 1) {
        Application.getScannerService().softStop();
        startAuth();
      } else {
        Log.i(TAG, "Device not found");
        // If pairing is already underway, the timeout stays silent so the auth callbacks alone
        // report the outcome.
        if (!pairing) showMessage(R.string.cant_find_device);
      }
    }
  };

  private final ScannerListener mListener = new ScannerListener() {

    @Override
    public void onScanStarted() {
      //do nothing
    }

    @Override
    public void onNewDeviceFound(BLEHolder holder) {
      Log.i(TAG, "Holder.rssi = " + holder.rssi + ", mDevice.rssi = " + mDevice.rssi);
      // The candidate starts at -128, so the first holder reported is taken unless its rssi is
      // below that floor; a later holder replaces it only if its rssi is equal to or above
      // mDevice.rssi at that moment.
      if (holder.rssi >= mDevice.rssi) {
        mDevice.mapFromRealDevice(holder);
        Log.i(TAG, "Mapping from: " + mDevice.address);
      }
      Log.i(TAG, "onNewDevicefound: " + holder.address);
    }

    @Override
    public void onDeviceUpdated(BLEDevice device) {
      // do nothing
    }

    @Override
    public void onDevicesOutOfRange(BLEList list) {
      // do nothing
    }

    @Override
    public void onDFUDevice(BluetoothDevice device) {
      // do nothing
    }
  };

  /**
   * Pauses the step while the adapter is off and resumes it when the adapter comes back on.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      final String action = intent.getAction();

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

        // A broadcast without EXTRA_STATE reads as -1 and matches neither branch, so it is
        // ignored.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
          // The work is posted to mHandler, the same queue that carries the timeout task.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              stopScan();
              stoppedByBLEOff = true;
              if (dialog == null) dialog = showBLEAlert();
              Log.i(TAG, "Otval");
            }
          });
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // Only a scan this receiver stopped is restarted; an adapter switching on at any
              // other time changes nothing.
              if (stoppedByBLEOff) {
                stoppedByBLEOff = false;
                if (dialog != null) {
                  try {
                    // Its dismiss listener closes the whole step, so it is dropped first: the
                    // step scans again.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                  } catch (Exception e) {
                    Log.e(TAG, "", e);
                  }
                  dialog = null;
                }
                startScan();
                Log.i(TAG, "Prival");
              }
            }
          });

        }
      }
    }
  };
  /**
   * True while an error dialog from showMessage is showing, so that the timeout and onFail cannot
   * open a second one; only that dialog's buttons reset it.
   */
  private boolean visible = false;

  public AddNewDeviceStep51(Utils.Type type) {
    super(type);
  }

  @Override
  public View onCreateView(final Context cxt, LayoutInflater inflater, ViewGroup group) {
    // The receiver is registered on the application context rather than cxt, and this same context
    // is used to unregister it in dismiss and onComplete.
    context = Application.getContext();
    View view = inflater.inflate(R.layout.add_device_step_5, group, false);
    // Any failure in the view setup is only printed and the view is still returned, so mLogo and
    // mText may stay null; later code checks them.
    try {
      Typeface typeface;

      mLogo = view.findViewById(R.id.image);
      mLogo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_loading));
      mLogo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (pairing) {
            SMUtil.showToastedAlertDialog(getContext(), R.string.pop_alert_title, R.string.press_device_alert);
          }
        }
      });

      mText = view.findViewById(R.id.text);
      typeface = Typeface.createFromAsset(cxt.getAssets(), "roboto_thin");
      mText.setTypeface(typeface);

    } catch (Exception e) {
      e.printStackTrace();
    }
    if (context != null) {
      try {
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      } catch (Exception e) {
        Log.i(TAG, "", e);
      }
    }
    Log.i(TAG, "Created...");
    return view;
  }

  @Override
  public void onStart(AddNewDevice root) {
    super.onStart(root);
    // Each start of the step opens a fresh 10-second scan window.
    startScan();
  }

  @Override
  public void onStop(AddNewDevice root) {
    super.onStop(root);
    // The scanner service is left running here; only the listener and the timeout are removed.
    stopScan();
  }

  @Override
  public void dismiss() {
    try {
      // If onComplete has already unregistered the receiver, this call throws, and the exception
      // is only logged.
      context.unregisterReceiver(mReceiver);
    } catch (Exception e) {
      Log.i(TAG, "", e);
    }
    super.dismiss();
  }

  @Override
  public ButtonsBlock onCreateButtons(Context ctx) {
    // The step shows no buttons; it advances only through pairing or closes through its dialogs.
    return null;
  }

  @Override
  public float progress() {
    // Progress fraction for this step; it grows along the flow from 0.3 here to 0.36, 0.42 and
    // 0.48 in the next steps.
    return 0.3f;
  }

  /**
   * Запускаем сканирование и ожидание девайса
   */
  private void startScan() {
    pairing = false;
    // A fresh candidate with rssi -128 means any real holder reported in this window can replace
    // it.
    mDevice = new BLEDevice();
    mDevice.rssi = -128;
    Application.getScannerService().softStart();
    Application.getScannerService().addListener(mListener);
    if (mText != null) mText.setText(R.string.wait_while_find);
    if (mLogo != null && mLogo.getContext() != null) {
      mLogo.setImageDrawable(VectorDrawable.getDrawable(mLogo.getContext(), R.drawable.vec_loading));
    }
    // 10000 ms window; mAction then stops the listener and decides whether to pair.
    mHandler.postDelayed(mAction, 10000L);
  }

  /**
   * Останавливаем сканирование и ожидание
   */
  private void stopScan() {
    // Removing the pending timeout keeps a stale mAction from firing after the scan was stopped or
    // restarted.
    mHandler.removeCallbacks(mAction);
    Application.getScannerService().removeListener(mListener);
  }

  /**
   * Начинаем авторизацию девайса
   */
  private void startAuth() {
    // With Bluetooth unavailable, the alert is shown instead of pairing.
    if (!Application.getScannerService().isBLEAvailable()) {
      showBLEAlert();
    } else {
      mDevice.vHolder.add(true);
      // Captured in a final local because onComplete sets mDevice to null and startScan replaces
      // it; the callbacks keep the device actually being paired.
      final BLEDevice device = mDevice;
      if (device != null && device.address != null && device.address.length() > 0) {
        pairing = true;
        Log.i(TAG, "Pairing....");
        BLECoordinator.authDevice(device, new IAuthListener() {
          // Set by onComplete so that an onFail arriving afterwards shows nothing.
          boolean completed = false;

          @Override
          public void onWriteComplete() {
            // Records that the write was acknowledged; onFail uses it to choose between "can't
            // authenticate" and "can't find".
            find = true;
            if (mText != null) mText.setText(R.string.we_device_found);
            if (mLogo != null && getContext() != null) {
              // Before Lollipop a different image resource is shown; later versions load
              // img_press_swm through ContextCompat.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mLogo.setImageResource(R.drawable.img_sm);
              } else {
                mLogo.setImageDrawable(ContextCompat.getDrawable(mLogo.getContext(), R.drawable.img_press_swm));
              }
            }
            Log.i(TAG, "onWriteComplete");
          }

          @Override
          public void onComplete(byte[] key) {
            pairing = false;
            device.setAuthKey(key);
            // The key is cached under the device address as well as being set on the device
            // itself.
            BLEDeviceCache.putKeyForAddress(key, device.address);
            mDevice = null;
            try {
              // The step is being left, so the adapter receiver is released here.
              context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
              Log.i(TAG, "", e);
            }
            completed = true;
            device.vHolder.add(true);
            moveToStep(new AddNewDeviceStep6(getType(), device));
          }

          boolean find = false;

          @Override
          public void onFail() {
            pairing = false;
            if (!completed) {
              // Example: if onWriteComplete ran before the failure, find is true and the "can't
              // authenticate" message is shown; a failure before any write shows "can't find
              // device".
              if (find) {
                showMessage(R.string.cant_auth_device);
              } else {
                showMessage(R.string.cant_find_device);
              }
              Log.i(TAG, "Pairing failed...");
            }
          }
        });
      } else {
        showMessage(R.string.cant_find_device);
      }
    }
  }


  /**
   * Если BLE не доступен - покажем ему предложение настроечке там все включить
   *
   * @return завернутый восвояси алерт
   */
  private AlertDialog showBLEAlert() {
    // Pressing any button closes an AlertDialog, and the dismiss listener below then closes the
    // whole step, so even Settings ends the step after opening Bluetooth settings; only the
    // receiver, which clears that listener first, can remove the alert without ending the step.
    AlertDialog dialog = null;
    Context ctx = getContext();
    if (ctx != null) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
      dialogBuilder.setCancelable(false);
      dialogBuilder.setTitle(R.string.turn_ble_on_title);
      dialogBuilder.setMessage(R.string.turn_ble_on_and_repeat_body);
      dialogBuilder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          startSettings();
        }
      });
      dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dismiss();
        }
      });

      dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dismiss();
        }
      });

      dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          dismiss();
        }
      });

      dialog = dialogBuilder.create();
      Window window = dialog.getWindow();
      if (window != null) {
        window.setDimAmount(0.3f);
      }
      dialog.show();
    }
    // Null when there is no context; in that case no alert is shown.
    return dialog;
  }

  private void startSettings() {
    Intent intentOpenBluetoothSettings = new Intent();
    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is not an
    // Activity.
    intentOpenBluetoothSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
    Application.getSharedContext().startActivity(intentOpenBluetoothSettings);
  }

  /**
   * Показываем ошибки по которым мы не стартанули сканирование
   *
   * @param messageId Id сообщения
   */
  private void showMessage(int messageId) {
    Context ctx = getContext();
    // At most one error dialog at a time: while visible is true, later messages are dropped.
    if (ctx != null && !visible) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
      dialogBuilder.setCancelable(false);
      dialogBuilder.setTitle(R.string.error);
      dialogBuilder.setMessage(messageId);
      dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          visible = false;
          dismiss();
        }
      });
      dialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          visible = false;
          // Try again scans only if the adapter is on; otherwise it closes the step.
          if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            dismiss();
          } else {
            startScan();
          }
        }
      });
      AlertDialog dialog = dialogBuilder.create();
      Window window = dialog.getWindow();
      if (window != null) {
        window.setDimAmount(0.3f);
      }
      dialog.show();

      // Set after show() and cleared by either button, which also clears the guard for the next
      // error.
      visible = true;
    }
  }

}

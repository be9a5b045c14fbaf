/*
 * Creates or edits one timer of a BLE device, returning the saved timer to the caller under the
 * TIMER extra. onCreate decodes the timer passed in the intent and wires four rows: start time,
 * stop time, repeat and label. Each row opens another screen, and onActivityResult folds that
 * screen's answer back into mTimer before refreshUI redraws the rows. Saving works on a copy of
 * mTimer: it encodes the action, repeat flag and day bytes, checks for overlap with the other
 * cached timer, sends the timer through BLECoordinator, and on success updates the shared timer
 * cache. mTimerStartWithOn holds the start action, and the stop action is set to its opposite.
 */
package com.velravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLETimer;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.utils.SMConstants;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;
import com.velravan.views.InfoRow;
import com.velravan.views.TurnSwitch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerInfoActivity extends CommonActivity {
	public static final String TAG = "SWM_" + TimerInfoActivity.class.getSimpleName();
	/**
	 * Intent extra keys. EDIT_MODE true means an existing timer is being edited, false means a new
	 * one is being created.
	 */
	private final static String CLIENT_ADDRESS = "CLIENT_ADDRESS";
	public final static String TIMER = "TIMER";
	private final static String EDIT_MODE = "EDIT_MODE";
	private final static String START_TIMER = "START_TIMER";
	private final static String STOP_TIMER = "STOP_TIMER";

	private InfoRow mStart;
	private InfoRow mStop;
	private InfoRow mRepeat;
	private InfoRow mLabel;
	private BLETimer mTimer;
	private TurnSwitch mSwitch = null;

	/**
	 * True when the start turns the switch on and the stop turns it off. Picker results update it,
	 * and updateTimerObjectForStartStatus writes it into the status bytes.
	 */
	private boolean mTimerStartWithOn = true;
	private boolean mIsEditMode = false;
	/**
	 * Starts as the opposite of edit mode. Deleting the stop time clears it, so the stop row then
	 * reads "Disabled" instead of "Tap to set".
	 */
	private boolean mIsNew;
	private String mAddress;

	/**
	 * Indexed by timer id, so for a new timer onCreate needs an id from 0 to 2 or the array access
	 * throws.
	 */
	public String[] timersNames = {"WH", "Timer #1", "Timer #2"};

	/**
	 * Main-thread handler, used by saveTapped to post its delayed retry.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Builds a fresh BLETimer from the id. The result returns under REQUEST_CREATE_TIMER_CODE.
	 */
	public static void startNewTimer(Activity ctx, String address, byte timerID){
		Intent intent = new Intent(ctx, TimerInfoActivity.class);
		intent.putExtra(CLIENT_ADDRESS, address);
		intent.putExtra(TIMER, new BLETimer(timerID));
		intent.putExtra(EDIT_MODE, false);
		ctx.startActivityForResult(intent, Utils.REQUEST_CREATE_TIMER_CODE);
	}
	/**
	 * Passes the timer in its saved encoding, which onCreate decodes. The result returns under
	 * REQUEST_EDIT_TIMER_CODE.
	 */
	public static void startEditTimer(Activity ctx, String address, BLETimer timer){
		Intent intent = new Intent(ctx, TimerInfoActivity.class);
		intent.putExtra(CLIENT_ADDRESS, address);
		intent.putExtra(TIMER, timer);
		intent.putExtra(EDIT_MODE, true);
		ctx.startActivityForResult(intent, Utils.REQUEST_EDIT_TIMER_CODE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each extra is read in its own try, so a failure leaves that field at its default and the
		// rest of onCreate still runs.
		try {
			mIsEditMode = getIntent().getBooleanExtra(EDIT_MODE, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsNew = !mIsEditMode;

		try {
			mTimer = getIntent().getParcelableExtra(TIMER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mAddress = getIntent().getStringExtra(CLIENT_ADDRESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(mTimer!=null){
			// Undo the encoding saveTapped applies: drop the always-set low bit so bit 0 is the
			// on/off action and bit 1 the repeat flag. Example: a saved 7 becomes 3, meaning ON
			// with repeat.
			mTimer.startST = (byte) (mTimer.startST >> 1);
			mTimer.endST = (byte) (mTimer.endST >> 1);
			// Without the repeat flag (bit 1), both day bytes are cleared to 0. Example: a decoded
			// startST of 1 (ON, no repeat) gives startDT 0.
			if((mTimer.startST & 2)!=2){
				mTimer.startDT = 0;
				mTimer.endDT = 0;
			}
			// For a new timer, the default name is also written into the device cache, because
			// refreshUI reads the label back from there.
			if(mIsNew){
				BLEDeviceCache.getByAddress(mAddress).timersNames[mTimer.id] = timersNames[mTimer.id];
				mTimer.name = timersNames[mTimer.id];
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_info);

		mStart = findViewById(R.id.start_time_at);
		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the picker with the current start time and action. Its answer arrives
				// under REQUEST_START_CODE.
				TimeSetActivity.show(TimerInfoActivity.this, mTimer.startHH, mTimer.startMM, mTimerStartWithOn, Utils.REQUEST_START_CODE, true);
			}
		});
		mStop = findViewById(R.id.stop_time_at);
		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A start field holding -1 (0xFF after masking) means the start is unset, and a
				// stop cannot be chosen before it.
				if ((mTimer.startHH & 0xFF) == 0xFF || (mTimer.startMM & 0xFF) == 0xFF || (mTimer.startST & 0xFF) == 0xFF){
					showAlertDialog("Error","You must first specify \"Timer start\"");
					return;
				}
				// The stop picker is offered the opposite of the start action.
				TimeSetActivity.show(TimerInfoActivity.this, mTimer.endHH, mTimer.endMM, !mTimerStartWithOn, Utils.REQUEST_STOP_CODE, true);
			}
		});
		mRepeat = findViewById(R.id.repeat);
		mRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mTimer != null){
					if ((mTimer.startHH & 0xFF) == 0xFF || (mTimer.startMM & 0xFF) == 0xFF || (mTimer.startST & 0xFF) == 0xFF){
						showAlertDialog("Error","You must first specify \"Timer start\"");
						return;
					}
					// Sends the current start day byte. The chosen value returns in the REPEAT
					// extra under REQUEST_REPEAT_CODE.
					RepeatActivity.showRepeat(TimerInfoActivity.this, mTimer.startDT, 0);
				}
			}
		});
		mLabel = findViewById(R.id.label);
		mLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTimer != null){
					EditTimerNameActivity.startEditTimerName(TimerInfoActivity.this, mAddress, mTimer.id);
				}
			}
		});
		// Derives the start action from the decoded status bytes before the first draw.
		setTimerStartStatus();
		refreshUI();
	}

	@Override public void onStart(){
		super.onStart();
		Log.i(TAG, "onStart()");

	}

	@Override protected void onResume() {
		super.onResume();

	}

	@Override protected void onPause() {
		super.onPause();

	}
	@Override public void onStop(){
		super.onStop();
		Log.i(TAG, "onStop()");
	}
	@Override
	public void onCreateActionBar(ViewGroup view) {
		getLayoutInflater().inflate(R.layout.actionbar_timer_info, view,true);
		ImageView img = view.findViewById(R.id.back_button);
		img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cancel_white, null));
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView title = view.findViewById(R.id.title);
		if (mIsEditMode) {
			title.setText(R.string.timer_info_edit);
		} else {
			title.setText(R.string.timer_info_new);
		}
		title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
		TextView save = view.findViewById(R.id.save);
		save.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveTapped(true);
			}
		});
	}
	/**
	 * Writes the name and value of the start or stop row. If hh, mm or st is -1, it shows a
	 * placeholder. Otherwise it first tries a sunset or sunrise label and falls back to "ON at" or
	 * "OFF at" plus the formatted time, with bit 0 of st choosing ON or OFF.
	 */
	private void mapToField(int hh, int mm, int st, InfoRow field) {
		if ((hh & 0xFF) == 0xFF || (mm & 0xFF) == 0xFF || (st & 0xFF) == 0xFF) {
			// An unset stop reads "Tap to set" while the timer is new, and "Disabled" after
			// editing or after its time is deleted.
			if (field == mStop) {
				if(mIsNew){
					field.setValue("Tap to set");
				} else {
					field.setValue("Disabled");
				}
				field.setName("Timer end");
			} else if (field == mStart) {
				field.setValue("Tap to set");
				field.setName("Timer start");
			}
		} else {

			if (field == mStart) {
				// A true result means the sunset or sunrise text is already written, so the plain
				// time is skipped.
				if(!setDefaultStartVal(new int[]{mTimer.startHH, mTimer.startMM}, mTimer.startST)){
					SpannableString value = Utils.formatTime(this, hh, mm);
					field.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
				}
				field.setName("Turn Switch");
			} else if(field == mStop) {
				if(!setDefaultStopVal(new int[]{mTimer.endHH, mTimer.endMM}, mTimer.endST)){
					SpannableString value = Utils.formatTime(this, hh, mm);
					field.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
				}
				field.setName("Turn Switch");
			} else {
				Log.i(TAG, "Type error");
			}
		}
	}

	/**
	 * Reloads the name from the device cache by id and redraws both time rows. The repeat row
	 * shows "never" only for startDT -1; any other value, including 0, goes to mapRepeatInField.
	 */
	private void refreshUI() {
		if(mTimer != null){
			mTimer.name = BLEDeviceCache.getByAddress(mAddress).timersNames[mTimer.id];
			mLabel.setValue(mTimer.name);
			setDefaultTimer();
			if(mTimer.startDT==-1){
				mRepeat.setValue(getString(R.string.never));
			} else {
				mRepeat.setValue(Utils.mapRepeatInField(mTimer.startDT, this));
			}

		}
	}


	/**
	 * Picker answers are applied only on RESULT_OK, but refreshUI runs after every result, cancels
	 * included.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case Utils.REQUEST_REPEAT_CODE:
					if (mTimer != null && data != null){
						// The same day byte goes into start and end here. saveTapped recomputes
						// endDT through fillBites.
						mTimer.startDT = data.getByteExtra("REPEAT", (byte) 0);
						mTimer.endDT = data.getByteExtra("REPEAT", (byte) 0);
					}
					break;
				case Utils.REQUEST_START_CODE:
					if (mTimer != null && data != null) {
						// Delete sets the start to -1, which mapToField shows as "Tap to set" and
						// saveTapped rejects.
						if(data.hasExtra("TIME_SET_DELETE") && data.getBooleanExtra("TIME_SET_DELETE", false)){
							mTimer.startHH = -1;
							mTimer.startMM = -1;
							mTimer.startST = -1;
						} else {
							// The int extras are narrowed to bytes before the range check. The
							// hour must be 0 to 23 and the minutes 0 to 59, or the old start time
							// is kept.
							byte hour = (byte) data.getIntExtra("TIME_SET_HOURS", -1);
							byte mins = (byte) data.getIntExtra("TIME_SET_MINS", -1);
							boolean turnOn = data.getBooleanExtra("TIME_SET_TURN", false);
							if(hour!= -1 && hour < 24 && hour >= 0){
								if(mins!= -1 && mins < 60 && mins >= 0){
									mTimer.startHH = hour;
									mTimer.startMM = mins;
									mTimer.startST = !turnOn ? (byte) 0 : (byte) 1;
									mTimerStartWithOn = turnOn;
									mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart);
								}
							}
						}
					}
					// updateOnOff then rebuilds both status bytes as 0 or 1 from
					// mTimerStartWithOn, replacing the values written above.
					updateOnOff();
					break;
				case Utils.REQUEST_STOP_CODE:
					if (mTimer != null && data != null) {
						// Delete clears every end field, the day byte included, and clears mIsNew
						// so the stop row reads "Disabled".
						if(data.hasExtra("TIME_SET_DELETE") && data.getBooleanExtra("TIME_SET_DELETE", false)){
							mTimer.endHH = -1;
							mTimer.endMM = -1;
							mTimer.endST = -1;
							mTimer.endDT = -1;
							mIsNew = false;
						} else {
							byte hour = (byte) data.getIntExtra("TIME_SET_HOURS", -1);
							byte mins = (byte) data.getIntExtra("TIME_SET_MINS", -1);
							boolean turnOn = data.getBooleanExtra("TIME_SET_TURN", false);
							if(hour!= -1 && hour < 24 && hour >= 0){
								if(mins!= -1 && mins < 60 && mins >= 0){
									mTimer.endHH = hour;
									mTimer.endMM = mins;
									mTimer.endST = turnOn ? (byte) 1 : (byte) 0;
									// Choosing the stop action fixes the start action as its
									// opposite.
									mTimerStartWithOn = !turnOn;
									mapToField(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop);
									// Compares minutes since midnight. Example: start 22:00 is
									// 1320 and stop 06:30 is 390; 1320 > 390, so the
									// timer_expires_notification dialog appears. An unset start
									// yields -1*60 + -1 = -61 and never triggers it.
									int[] startTime = getCurrentStartTimer();
									int startT = startTime[0]*60 + startTime[1];
									int stopT = hour*60 + mins;
									if(startT > stopT){

										SMUtil.showAlertDialog(this, R.string.title_velravan_notification,
												R.string.timer_expires_notification);

									}
								}
							}
						}
					}
					updateOnOff();
					break;
			}
		}
		refreshUI();
	}

	/**
	 * Puts the repeat day byte in startDT. endDT gets the same byte, or the result of
	 * Utils.shiftByte when Utils.shouldShift holds for end against start. The start status keeps
	 * its action bit, the end status gets the opposite, and mask (0, or 2 for repeat) is ORed into
	 * both. Example: startST 1 with mask 2 gives startST 3 and endST 2.
	 */
	private void fillBites(BLETimer t, byte repeat, byte mask){
		t.startDT = repeat;
		if (Utils.shouldShift(t.endHH, t.endMM, t.startHH, t.startMM)){
			t.endDT = Utils.shiftByte(t.startDT);
		} else {
			t.endDT = t.startDT;
		}
		if ((t.startST & 1) == 1){
			t.startST = (byte) (mask|1);
			t.endST = mask;
		} else {
			t.startST = mask;
			t.endST = (byte) (mask|1);
		}
	}

	/**
	 * The first tap passes retry true, which allows one automatic retry after a failed send.
	 */
	private void saveTapped(boolean retry) {
		if (!checkBleAndShowAlert())
			return;
		BLETimer anotherTimer = null;
		// Finds the other timer for the overlap check. With two or more cached, it takes the first
		// or second, whichever is not this id. With one cached, it takes it only if its id
		// differs.
		List<BLETimer> timers = SharedInstance.getInstance().getCachedTimers();
		if (timers != null){
			if (timers.size() > 1){
				if (mTimer.id == timers.get(0).id){
					anotherTimer = timers.get(1);
				} else {
					anotherTimer = timers.get(0);
				}
			} else if (timers.size() == 1) {
				if(mTimer.id != timers.get(0).id){
					anotherTimer = timers.get(0);
				}
			}
		}

		if(Utils.checkBLE(null) && mTimer == null || mAddress == null || mAddress.length() == 0) {
			Utils.showAlert(this, R.string.error, R.string.cant_save_timer);
		} else if(mTimer.startHH != -1 && mTimer.startMM != -1){
			if(mTimer.startHH == mTimer.endHH && mTimer.startMM == mTimer.endMM){
				Utils.showAlert(this, R.string.error, R.string.timer_setting_start_stop_same);
			}else if (mTimer.startHH == mTimer.endHH && (mTimer.endMM - mTimer.startMM <= 2 && mTimer.endMM - mTimer.startMM >= 0)){
				Utils.showAlert(this, R.string.error, R.string.timer_setting_start_stop_2minutes);
			}else {
				// Encoding works on a copy, so mTimer keeps its decoded values for display and for
				// a later retry.
				BLETimer t = new BLETimer(mTimer);
				byte repeat = t.startDT;
				// Start-only timer: all end fields are set to -1. Without repeat, startDT becomes
				// today's day byte, shifted when Utils.shouldShift says so for the start time, and
				// only the action bit is kept. With repeat, bit 1 is set and the status is cut to
				// two bits. Example: startST 1 becomes (1|2)&3 = 3.
				if (t.endHH == -1 || t.endMM==-1){
					t.endHH = -1;
					t.endMM = -1;
					t.endST = -1;
					t.endDT = -1;
					if (repeat <= 0){
						if (!Utils.shouldShift(t.startHH, t.startMM)) {
							t.startDT = Utils.getCurrentDayByte();
						} else {
							t.startDT = Utils.shiftByte(Utils.getCurrentDayByte());
						}
						t.startST &= 1;
					} else {
						t.startDT = repeat;

						t.startST = (byte) ((t.startST | 2) & 3);
					}
				} else {
					// Without repeat, a start earlier in the day than now uses the shifted current
					// day byte. Example: now 18:00 is 1080 and start 07:00 is 420; 420 < 1080, so
					// it is shifted.
					if (repeat <= 0){
						Calendar curTime = Calendar.getInstance();
						int srt = t.startHH*60+t.startMM;
						int cur = curTime.get(Calendar.HOUR_OF_DAY)*60+curTime.get(Calendar.MINUTE);
						if(srt < cur){
							fillBites(t, Utils.shiftByte(Utils.getCurrentDayByte()), (byte)0);
						}else{
							fillBites(t, Utils.getCurrentDayByte(), (byte)0);
						}
					}else {
						fillBites(t, repeat, (byte)2);
					}
				}
				// Example: a status of 3 becomes 7. An unset end status of -1 stays -1, since
				// (-1<<1)|1 is -1, and onCreate's arithmetic >>1 also keeps it -1.
				t.startST = (byte) ((t.startST << 1) | 1);
				t.endST = (byte) ((t.endST << 1 | 1));

				// If the timer overlaps the other timer, an alert appears and nothing is sent.
				if(anotherTimer!=null && SMUtil.isTimersOverLaping(t, anotherTimer)){
					Utils.showAlert(TimerInfoActivity.this, R.string.error, "Heads up! You are setting a timer that overlaps timer "+anotherTimer.name);
				} else {
					// The auth error text is built before the asynchronous call, which the
					// callback below uses.
					final String authErr = String.format(getString(R.string.auth_error), BLEDeviceCache.getNameForDevice(mAddress));
					setLoading(true);
					BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
					// The callback clears the loading state in every outcome. On success it
					// updates the cache, returns t under TIMER with RESULT_OK, and closes the
					// screen.
					BLECoordinator.setTimer(mDevice, t, new IValueListener() {
						@Override
						public void onAuthFailed() {
							setLoading(false);
							Utils.showAlert(TimerInfoActivity.this, R.string.error, authErr);
						}

						@Override
						public void onFinish(boolean isSuccessful) {
							setLoading(false);
							if (isSuccessful) {
								updateTimerInCache(t);
								Intent intent = new Intent();
								intent.putExtra(TIMER, t);
								setResult(RESULT_OK, intent);
								finish();

							} else if (retry) {
								// One automatic retry after 2000 ms, unless the screen was closed
								// meanwhile. The retry passes false, so a second failure shows the
								// error.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) saveTapped(false);
									}
								}, 2000);
							} else {
								// The final failure message depends on whether the timer was being
								// edited or created.
								int messageId = mIsEditMode ? R.string.cant_save_timer : R.string.cant_create_timer;
								Utils.showAlert(TimerInfoActivity.this, R.string.error, messageId);
							}
						}
					});
				}
			}
		} else {
			Utils.showAlert(this, R.string.error, R.string.timer_setting_validation_message);
		}
	}

	/**
	 * Copies the timer into the cached entry with the same id, or appends a copy if none has that
	 * id. A missing list is created, and the list is stored back in both cases.
	 */
	private void updateTimerInCache(BLETimer timer) {
		List<BLETimer> timers = SharedInstance.getInstance().getCachedTimers();
		if (timers == null) {
			timers = new ArrayList<>();
		}
		for (BLETimer t : timers) {
			if (t.id == timer.id){
				t.copy(timer);
				SharedInstance.getInstance().setCachedTimers(timers);
				return;
			}
		}
		timers.add(new BLETimer(timer));
		SharedInstance.getInstance().setCachedTimers(timers);
	}



	/**
	 * Order matters: the status bytes are rebuilt from the flag first, then the switch and rows
	 * are drawn from them.
	 */
	private void updateOnOff(){
		updateTimerObjectForStartStatus();
		setSwitchStatus();
		refreshUI();
	}

	private void setTimerStartStatus() {
		setTimerStartStatusVal();
		setSwitchStatus();
	}

	private void setTimerStartStatusVal() {
		mTimerStartWithOn = timerCheck(mTimer.startST, mTimer.endST);
	}

	/**
	 * Returns the start action. If a stop is set, start is ON exactly when stop's bit 0 is 0. If
	 * no stop is set, the start's bit 0 decides, and both unset gives true. Example: endST 0 gives
	 * true; endST -1 with startST 0 gives false.
	 */
	private boolean timerCheck(byte startST, byte endST){
		boolean value = false;
		if(endST == -1) {
			if(startST == -1){
				value = true;
			} else {
				value = ((startST & 0x1) == 1) ? true:false;
			}
		} else {
			value = ((endST & 0x1) == 1) ? false:true;
		}
		return value;
	}

	/**
	 * Applies [hour, minute] only when both are in range, takes the action from mTimerStartWithOn,
	 * then redraws the start row.
	 */
	private void updateStartTimer(int[] startTimer) {
		byte hour = (byte) startTimer[0];
		byte mins = (byte) startTimer[1];
		boolean turnOn = mTimerStartWithOn;
		if(hour!= -1 && hour < 24 && hour >= 0){
			if(mins!= -1 && mins < 60 && mins >= 0){
				mTimer.startHH = hour;
				mTimer.startMM = mins;
				mTimer.startST = !turnOn ? (byte) 0 : (byte) 1;
			}
		}
		if(mTimer != null) {
			mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart);
		}
	}

	/**
	 * Same as the start version, but the stop gets the opposite action.
	 */
	private void updateStopTimer(int[] stopTimer) {
		byte hour = (byte) stopTimer[0];
		byte mins = (byte) stopTimer[1];
		boolean turnOn = mTimerStartWithOn ? false : true; // Reverse the status of start timer
		if(hour!= -1 && hour < 24 && hour >= 0){
			if(mins!= -1 && mins < 60 && mins >= 0){
				mTimer.endHH = hour;
				mTimer.endMM = mins;
				mTimer.endST = !turnOn ? (byte) 0 : (byte) 1;
			}
		}
		if(mTimer != null) {
			mapToField(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop);
		}
	}

	/**
	 * Also redraws the start row. Returns [hour, minute], or [-1, -1] when the start is out of
	 * range or unset.
	 */
	private int[] getCurrentStartTimer() {
		int[] startTimer = new int[2];
		if(mTimer != null) {
			mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart);

			if (mTimer.startHH >= 0 && mTimer.startHH < 24 && mTimer.startHH >= 0) {
				if (mTimer.startMM >= 0 && mTimer.startMM < 60 && mTimer.startMM >= 0) {
					startTimer[0] = mTimer.startHH;
					startTimer[1] = mTimer.startMM;
					return startTimer;
				}
			}
		}
		startTimer[0] = -1;
		startTimer[1] = -1;
		return startTimer;
	}

	/**
	 * Also redraws the stop row. Returns [hour, minute], or [-1, -1] when the stop is out of range
	 * or unset.
	 */
	private int[] getCurrentStopTimer() {
		int[] stopTimer = new int[2];
		if(mTimer != null) {
			mapToField(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop);
			if (mTimer.endHH >= 0 && mTimer.endHH < 24 && mTimer.endHH >= 0) {
				if (mTimer.endMM >= 0 && mTimer.endMM < 60 && mTimer.endMM >= 0) {
					stopTimer[0] = mTimer.endHH;
					stopTimer[1] = mTimer.endMM;
					return stopTimer;
				}
			}

		}
		stopTimer[0] = -1;
		stopTimer[1] = -1;
		return stopTimer;
	}

	/**
	 * Both status bytes become plain 0 or 1, dropping the repeat bit and any -1.
	 */
	private void updateTimerObjectForStartStatus() {
		boolean turnOn = mTimerStartWithOn;
		mTimer.startST = turnOn ? (byte) 1 : (byte) 0;
		mTimer.endST = turnOn ? (byte) 0 : (byte) 1; // Reverse the status of start timer
	}

	/**
	 * Mirrors mTimerStartWithOn onto the switch when one is attached.
	 */
	private void setSwitchStatus() {
		if(mSwitch != null) {
			if (mTimerStartWithOn) {
				mSwitch.setOn(true);
			} else {
				mSwitch.setOn(false);
			}
		}
	}

	private void setDefaultTimer() {
		if (mTimer != null){
			setDefaultTime(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart, START_TIMER);
			setDefaultTime(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop, STOP_TIMER);
		}
	}

	/**
	 * The hh, mm and st arguments are not read. The row is drawn from mTimer's start or end
	 * fields, chosen by timerType.
	 */
	private void setDefaultTime(byte hh, byte mm, byte st, InfoRow field, String timerType) {

		if(timerType.equals(START_TIMER)) {
			if(mTimer != null) {
				mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, field);
			}
		} else {
			if(mTimer != null) {
				mapToField(mTimer.endHH, mTimer.endMM, mTimer.endST, field);
			}
		}
	}

	/**
	 * Returns the sunset time from SMUtil, or WELCOME_START_TIME when that is null.
	 */
	private int[] getStartTimeDefaultVal() {

		int[] onVal = SMUtil.getOfficialSunsetTime();

		if(onVal == null){
			onVal = SMConstants.WELCOME_START_TIME;
		}

		return onVal;
	}

	/**
	 * Returns the sunrise time from SMUtil, or WELCOME_STOP_TIME when that is null.
	 */
	private int[] getStopTimeDefaultVal() {

		int[] offVal = SMUtil.getOfficialSunriseTime();

		if(offVal == null){
			offVal = SMConstants.WELCOME_STOP_TIME;
		}

		return offVal;
	}

	/**
	 * If the start matches the sunset default it is labelled sunset; otherwise a match with the
	 * sunrise default is labelled sunrise. Example: a start equal to the sunset time with st 1
	 * shows "ON at " plus the sunset label and time. Returns whether it wrote the row.
	 */
	private Boolean setDefaultStartVal(int[] start, int st){
		int[] defaultTime = getStartTimeDefaultVal();
		if(start[0]==defaultTime[0] && start[1]==defaultTime[1]){
			String value = getString(R.string.sunset)+" ("+Utils.formatTime(this, start[0], start[1])+")";
			mStart.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
			return true;
		} else {
			defaultTime = getStopTimeDefaultVal();
			if(start[0]==defaultTime[0] && start[1]==defaultTime[1]){
				String value = getString(R.string.sunrise)+" ("+Utils.formatTime(this, start[0], start[1])+")";
				mStart.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
				return true;
			}
		}

		return false;
	}

	/**
	 * Mirror of setDefaultStartVal for the stop row, checking sunrise first and then sunset.
	 */
	private Boolean setDefaultStopVal(int[] stop, int st){

		int[] defaultTime = getStopTimeDefaultVal();
		if(stop[0]==defaultTime[0] && stop[1]==defaultTime[1]){
			String value = getString(R.string.sunrise)+" ("+Utils.formatTime(this, stop[0], stop[1])+")";
			mStop.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
			return true;
		} else {
			defaultTime = getStartTimeDefaultVal();
			if(stop[0]==defaultTime[0] && stop[1]==defaultTime[1]){
				String value = getString(R.string.sunset)+" ("+Utils.formatTime(this, stop[0], stop[1])+")";
				mStop.setValue(TextUtils.concat((st & 0x1) == 1 ? "ON at " : "OFF at ", value));
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the start to the sunset default or the stop to the sunrise default, with actions from
	 * mTimerStartWithOn, and redraws that row. Any other type does nothing.
	 */
	private void resetTimer(String type) {

		if(type.equals(START_TIMER)) {
			int[] startTimer = getStartTimeDefaultVal();
			byte hour = (byte) startTimer[0];
			byte mins = (byte) startTimer[1];
			boolean turnOn = mTimerStartWithOn;
			if (mTimer != null) {
				mTimer.startHH = hour;
				mTimer.startMM = mins;
				mTimer.startST = !turnOn ? (byte) 0 : (byte) 1;
			}
			if (mTimer != null) {
				mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart);
			}
		} else if(type.equals(STOP_TIMER)) {
			int[] stopTimer = getStopTimeDefaultVal();
			byte hour = (byte) stopTimer[0];
			byte mins = (byte) stopTimer[1];
			boolean turnOn = mTimerStartWithOn ? false : true; // Reverse the status of start timer
			if(mTimer != null) {
				mTimer.endHH = hour;
				mTimer.endMM = mins;
				mTimer.endST = !turnOn ? (byte) 0 : (byte) 1;
			}
			if(mTimer != null) {
				mapToField(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop);
			}
		}

	}

	private void resetTimersToDefault() {
		resetTimer(START_TIMER);
		resetTimer(STOP_TIMER);
	}

	/**
	 * Shows a dialog with one OK button that only dismisses it.
	 */
	public void showAlertDialog(String title, String message) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

		builderSingle.setTitle(title);
		builderSingle.setMessage(message );

		builderSingle.setPositiveButton(android.R.string.ok, null);

		builderSingle.show();
	}
}

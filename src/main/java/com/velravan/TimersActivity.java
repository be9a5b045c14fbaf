/*
 * Shows and edits the timers of one BLE device, at most two of them, each identified by a byte id.
 * The timers and device address arrive as intent extras built by showTimers, are parsed into
 * mTimers in onCreate, and are drawn by reloadTimers as TimerCell rows reused by position. Tapping
 * a row either opens TimerInfoActivity (edit mode) or flips the timer's activation bits and sends
 * it over BLE with retries. Created or edited timers come back through onActivityResult, deletions
 * go through BLECoordinator, and each change in count is broadcast by notifySize.
 */
package com.velravan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLETimer;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.utils.SharedInstance;
import com.velravan.views.BlurView;
import com.velravan.views.InfoRow;
import com.velravan.views.TimerCell;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimersActivity extends CommonActivity {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "SWM_" + TimersActivity.class.getSimpleName();

    /**
     * Private extra keys, so only showTimers builds the intent that onCreate reads.
     */
    private static final String ADDRESS = "ADDRESS";
    private static final String TIMERS = "TIMERS";
    /**
     * Public keys for the count-changed broadcast, so receivers outside this class can read its
     * action and extras.
     */
    public static final String TIMERS_COUNT = "com.velravan.TIMERS_COUNT";
    public static final String DEVICE_ADDR = "com.velravan.DEVICE_ADDR";
    public static final String TIMERS_COUNT_CHANGED = "com.velravan.TIMERS_COUNT_CHANGED";

    /**
     * Returns false and starts nothing when any argument is null. The timers travel as one Gson
     * JSON string, which onCreate turns back into objects with a TypeToken.
     */
    public static boolean showTimers(Context ctx, List<BLETimer> timers, String address) {
        boolean res = false;
        if (timers != null && ctx != null && address != null) {
            Log.i(TAG, "Creating intent");
            Intent intent = new Intent(ctx, TimersActivity.class);
            intent.putExtra(TIMERS, (new Gson()).toJson(timers));
            intent.putExtra(ADDRESS, address);
            Log.i(TAG, "Starting activity");
            ctx.startActivity(intent);
            res = true;
        }
        return res;
    }

    /**
     * Action bar views, assigned in onCreateActionBar and then used by reloadTimers to block
     * adding once two timers exist.
     */
    private BlurView addTimerContainer;
    private String mAddress = null;
    /**
     * True while rows show their edit state. A row tap then opens the editor instead of toggling
     * the timer.
     */
    private boolean mIsEdit = false;
    /**
     * Bound to the main looper, so the delayed delete retry runs on the UI thread and may touch
     * views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept sorted by id in reloadTimers, and row i of timer_block shows the timer at index i.
     */
    private final ArrayList<BLETimer> mTimers = new ArrayList<>();
    private ImageView addTimer;
    private InfoRow addTimerRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timers);

        addTimerRow = findViewById(R.id.add_timer_row);
        addTimerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTimerTapped();
            }
        });

        Log.i(TAG, "Trying to get Timers list");
        // A missing, empty or unparsable TIMERS extra only leaves mTimers empty. The exception is
        // logged and the screen still opens.
        try {
            String json = getIntent().getStringExtra(TIMERS);
            if (json != null && json.length() > 0) {
                Type type = new TypeToken<ArrayList<BLETimer>>() {
                }.getType();
                ArrayList<BLETimer> list = new Gson().fromJson(json, type);
                // A JSON "null" or empty array parses to null or an empty list, and both are
                // skipped.
                if (list != null && list.size() > 0)
                    mTimers.addAll(list);
            }
            Log.i(TAG, "JSON Timers: \n" + json);
        } catch (Exception e) {
            Log.e(TAG, "getStringExtra(TIMERS)");
            e.printStackTrace();
        }

        Log.i(TAG, "Trying to get Device address");
        try {
            mAddress = getIntent().getStringExtra(ADDRESS);
        } catch (Exception e) {
            Log.e(TAG, "getStringExtra(ADDRESS)");
            e.printStackTrace();
        }

        Button edit = findViewById(R.id.edit);
        if (edit != null) {
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editTapped(edit);
                }
            });
        }

        // reloadTimers dereferences addTimerContainer, addTimer and addTimerRow, so
        // onCreateActionBar and the findViewById above must already have assigned them.
        reloadTimers();
    }

    @Override
    public void onCreateActionBar(ViewGroup view) {
        getLayoutInflater().inflate(R.layout.actionbar_timers, view, true);
        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.list_of_timers);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));

        addTimer = view.findViewById(R.id.add_timer);
        addTimer.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.add_white, null));
        addTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewTimerTapped();
            }
        });

        addTimerContainer = view.findViewById(R.id.add_timer_container);
        // Starts unblurred. reloadTimers later switches the blur on or off from the timer count.
        addTimerContainer.setBlur(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == Utils.REQUEST_CREATE_TIMER_CODE && resultCode == RESULT_OK) {
                BLETimer timer = data.getParcelableExtra("TIMER");
                if (timer != null) {
                    mTimers.add(timer);
                    reloadTimers();
                    notifySize();
                }
            } else if (requestCode == Utils.REQUEST_EDIT_TIMER_CODE && resultCode == RESULT_OK) {
                BLETimer temp = data.getParcelableExtra("TIMER");
                if (temp != null && mTimers.size() > 0) {
                    for (BLETimer timer : mTimers) {
                        // Ids are matched rather than object identity, because the returned timer
                        // is a new instance unparcelled from the result intent.
                        if (timer.id == temp.id) {
                            timer.copy(temp);
                        }
                    }
                    reloadTimers();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts mTimers by id, then binds each timer to the row at the same index, creating rows only
     * past the current child count. After that it sets the edit button and the add controls from
     * the new size.
     */
    private void reloadTimers() {
        int w = LinearLayout.LayoutParams.MATCH_PARENT;
        int h = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);

        final LinearLayout block = findViewById(R.id.timer_block);

        // Sort by ID
        Collections.sort(mTimers, new Comparator<BLETimer>() {
            @Override
            public int compare(BLETimer t1, BLETimer t2) {
                return t1.id > t2.id ? 1 : -1;
            }
        });

        int size = mTimers.size();
        int count = block.getChildCount();
        for (int i = 0; i < size; i++) {
            final BLETimer timer = mTimers.get(i);
            TimerCell cell1;
            if (i >= count) {
                cell1 = new TimerCell(this);
            } else {
                cell1 = (TimerCell) block.getChildAt(i);
            }
            final TimerCell cell = cell1;
            cell.setTimer(timer);
            cell.setEdit(mIsEdit);
            // Only the last row gets zero separator padding. With two timers, row 0 gets
            // info_row_sep_padding and row 1 gets 0.
            cell.setSeparatorPadding(i == size - 1 ? 0 : (int) cell.getResources().getDimension(R.dimen.info_row_sep_padding));
            // Listeners are set again on every reload, because a reused cell may now show a
            // different timer.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timerTapped(timer, cell);
                }
            });
            cell.setDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showAlertQuestion(TimersActivity.this, R.string.q_delete_timer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteTimer(timer, true);
                        }
                    });

                }
            });

            // Only newly created cells are added; reused ones are already children of block.
            if (i >= count) {
                block.addView(cell, param);
            }
        }
        for (int i = size; i < count; i++) {
            block.removeViewAt(i);
        }

        // Reload editButton
        Button edit = findViewById(R.id.edit);
        // With no timers, edit mode is forced off and the button is hidden, so a later first timer
        // appears in normal mode.
        if (size == 0) {
            mIsEdit = false;
            if (edit != null) {
                edit.setVisibility(View.GONE);
                edit.setText(R.string.edit_timer);
            }
        } else {
            if (edit != null) {
                edit.setVisibility(View.VISIBLE);
                edit.setText(mIsEdit ? R.string.done_timer : R.string.edit_timer);
            }
        }

        // Max count of timers is 2
        if (size >= 2) {
            addTimerContainer.setBlur(true);
            addTimerRow.setVisibility(View.GONE);
            addTimer.setClickable(false);
        } else {
            addTimerContainer.setBlur(false);
            addTimerRow.setVisibility(View.VISIBLE);
            addTimer.setClickable(true);
        }

    }

    /**
     * getFreeID returns a negative byte when no id is left, which here means the list is full.
     */
    private void addNewTimerTapped() {
        byte id = getFreeID();
        if (id < 0) {
            Utils.showAlert(this, R.string.error, R.string.max_timer);
        } else {
            TimerInfoActivity.startNewTimer(this, mAddress, id);
        }
    }

    /**
     * Without edit mode, a tap toggles the timer on the device. The cell's checked state changes
     * only after a successful write, so the row never shows a state the device rejected.
     */
    private void timerTapped(final BLETimer timer, final TimerCell cell) {
        if (mIsEdit) {
            // Edit cell
            TimerInfoActivity.startEditTimer(this, mAddress, timer);
        } else {
            if (cell == null) return;
            // Sends nothing when checkBleAndShowAlert returns false.
            if (checkBleAndShowAlert()) {
                // First change timer activation
                final boolean newValue = !cell.isChecked();
                // Only bit 0 of startST and endST carries activation, and -1 is left untouched.
                // Example: startST 6 becomes 7 when enabling, and 7 becomes 6 when disabling.
                if (timer.startST != -1 && newValue) {
                    // Start +
                    timer.startST |= 1;
                } else if (timer.startST != -1 && !newValue) {
                    // Negation
                    timer.startST &= ~1;
                }
                if (timer.endST != -1 && newValue) {
                    // Stop +
                    timer.endST |= 1;
                } else if (timer.endST != -1 && !newValue) {
                    // Negation
                    timer.endST &= ~1;
                }
                // The write is tried up to four times in nested listeners: this call plus three
                // retries inside the onFinish failure branches. Loading is cleared on auth
                // failure, on success, or after the last result.
                setLoading(true);
                // Built once up front, so every nested auth-failure handler shows the same device
                // name.
                final String authErr =  String.format(getString(R.string.auth_error), BLEDeviceCache.getNameForDevice(mAddress));
                BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
                BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
                    @Override
                    public void onAuthFailed() {
                        setLoading(false);
                        Utils.showAlert(TimersActivity.this, R.string.error, authErr);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            setLoading(false);
                            cell.setChecked(newValue);
                        } else {
                            // Retry to setTimer
                            BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
                            BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
                                @Override
                                public void onAuthFailed() {
                                    setLoading(false);
                                    // On the second and fourth attempts, an auth failure also
                                    // marks the cached device as reset and persists it with
                                    // synchronise. The first and third attempts only show the
                                    // alert.
                                    BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
                                    if (d != null) {
                                        d.setReseted(true);
                                        BLEDeviceCache.synchronise();
                                    }
                                    Utils.showAlert(TimersActivity.this, R.string.error, authErr);
                                }

                                @Override
                                public void onFinish(boolean success) {
                                    setLoading(false);
                                    if (success) {
                                        cell.setChecked(newValue);
                                    } else {
                                        // Retry to setTimer
                                        BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
                                        BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
                                            @Override
                                            public void onAuthFailed() {
                                                setLoading(false);
                                                Utils.showAlert(TimersActivity.this, R.string.error, authErr);
                                            }

                                            @Override
                                            public void onFinish(boolean success) {
                                                if (success) {
                                                    setLoading(false);
                                                    cell.setChecked(newValue);
                                                } else {
                                                    // Retry to setTimer
                                                    BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
                                                    BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
                                                        @Override
                                                        public void onAuthFailed() {
                                                            setLoading(false);
                                                            BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
                                                            if (d != null) {
                                                                d.setReseted(true);
                                                                BLEDeviceCache.synchronise();
                                                            }
                                                            Utils.showAlert(TimersActivity.this, R.string.error, authErr);
                                                        }

                                                        @Override
                                                        public void onFinish(boolean success) {
                                                            setLoading(false);
                                                            if (success) {
                                                                cell.setChecked(newValue);
                                                            } else {
                                                                // Shown only after all four writes have failed
                                                                // without an auth failure.
                                                                Utils.showAlert(TimersActivity.this, R.string.error, R.string.cant_change_timer);
                                                            }
                                                        }

                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

            }
        }
    }

    private void updateTimerInCache(BLETimer timer) {
        List<BLETimer> timers = SharedInstance.getInstance().getCachedTimers();
        for (BLETimer t : timers) {
            if (t.id == timer.id) {
                t.copy(timer);
                SharedInstance.getInstance().setCachedTimers(timers);
                break;
            }
        }
    }

    /**
     * The break is needed: removing inside a for-each and then advancing the iterator would throw
     * ConcurrentModificationException. Only the first entry with a matching id is removed.
     */
    private void deleteTimerInCache(BLETimer timer) {
        List<BLETimer> timers = SharedInstance.getInstance().getCachedTimers();
        for (BLETimer t : timers) {
            if (t.id == timer.id) {
                timers.remove(t);
                SharedInstance.getInstance().setCachedTimers(timers);
                break;
            }
        }
    }

    /**
     * Only ids 1 and 2 are ever handed out. Examples: empty list gives 1; one timer with id 1
     * gives 2; one timer with id 2 gives 1; two timers give -1, cast to byte -1.
     */
    public byte getFreeID() {
        int i = -1;
        try {
            if (mTimers == null || mTimers.size() >= 2)
                i = -1;
            else
            if (mTimers.size() == 0)
                i = 1;
            else if (mTimers.size() == 1 && mTimers.get(0).id == 1)
                i = 2;
            else
                i = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (byte) i;
    }

    /**
     * Updates existing cells in place instead of calling reloadTimers, so rows are neither
     * re-sorted nor rebound.
     */
    private void editTapped(Button button) {
        mIsEdit = !mIsEdit;
        button.setText(mIsEdit ? R.string.done_timer : R.string.edit_timer);

        LinearLayout block = findViewById(R.id.timer_block);
        if (block != null) {
            int count = block.getChildCount();
            for (int i = 0; i < count; i++) {
                TimerCell cell = (TimerCell) block.getChildAt(i);
                cell.setEdit(mIsEdit);
            }
        }
    }

    /**
     * The retry flag allows at most two attempts. A failed first call schedules one more after
     * 1000 ms with retry false, and the second failure shows an alert.
     */
    private void deleteTimer(final BLETimer timer, final boolean retry) {
        if (checkBleAndShowAlert()) {
            // A null timer or a missing address fails at once with the delete error, without any
            // BLE call.
            if (timer == null || mAddress == null || mAddress.length() == 0) {
                Utils.showAlert(TimersActivity.this, R.string.error, R.string.cant_delete_timer);
            } else {
                setLoading(true);
                final String authErr =  String.format(getString(R.string.auth_error), BLEDeviceCache.getNameForDevice(mAddress));
                BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);
                BLECoordinator.deleteTimer(mDevice, timer, new IValueListener() {

                    @Override
                    public void onAuthFailed() {
                        setLoading(false);
                        // An auth failure marks the cached device as reset and persists it. No
                        // retry follows.
                        BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
                        if (d != null) {
                            d.setReseted(true);
                            BLEDeviceCache.synchronise();
                        }
                        Utils.showAlert(TimersActivity.this, R.string.error, authErr);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        setLoading(false);
                        if (success) {
                            // Matches by id and removes the timer from both the shared cache and
                            // mTimers. It then redraws and broadcasts the new count, and the break
                            // stops the loop after the removed index.
                            for (int i = 0; i < mTimers.size(); i++) {
                                BLETimer temp = mTimers.get(i);
                                if (temp.id != timer.id) continue;
                                // Remove the deleted timer from cache and list
                                deleteTimerInCache(temp);
                                mTimers.remove(i);
                                reloadTimers();
                                notifySize();
                                break;
                            }
                            // After a successful delete, the device's name for this timer id is
                            // set back to its default and saved, whether or not a local entry
                            // matched.
                            BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
                            d.setDefaultTimerName(timer.id);
                            BLEDeviceCache.synchronise();
                        } else {
                            if (retry) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteTimer(timer, false);
                                    }
                                }, 1000);
                            } else {
                                Utils.showAlert(TimersActivity.this, R.string.error, R.string.cant_delete_timer);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the current list size and device address so other screens can update their timer count
     * for this device. It is called after each add and delete, but not after edits.
     */
    private void notifySize() {
        Intent intent = new Intent(TIMERS_COUNT_CHANGED);
        intent.putExtra(TIMERS_COUNT, mTimers.size());
        intent.putExtra(DEVICE_ADDR, mAddress);
        sendBroadcast(intent);
    }
}

/*
 * Drives the device settings screen and the screens it opens against one paired SimSwitch: name,
 * icon, repeat days, timer label, info, the timers list and the debug screen. Each test then
 * checks the switch's own state and the BLEDeviceCache. pair() places and pairs a fresh switch
 * before each test, and forget() removes its cache entry afterwards. Robolectric records started
 * activities but does not launch them, so child() builds each child from the parent's pending
 * start-for-result request and back() feeds the child's result back; for each child these two
 * calls must come in that order. Waits go through SimSwitch.run with a time budget in milliseconds
 * and, where given, a condition whose outcome is asserted.
 */
package com.velravan;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLETimer;
import com.velravan.sim.SimSwitch;
import com.velravan.utils.SharedInstance;
import com.velravan.views.InfoRow;
import com.velravan.views.TimerCell;
import com.velravan.views.TimerInfoCell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * The paired switch; tests read and preset its timers, inverted flag and key directly.
     */
    SimSwitch sw;
    BLEDevice dev;
    /**
     * A plain activity that acts as the parent for screens started through the static entry
     * points.
     */
    Activity host;

    /**
     * Earlier switches are forgotten before installing, so only this test's switch is known; 3 s
     * of run time passes after pairing, before the host activity exists.
     */
    @Before
    public void pair() {
        SimSwitch.forgetDevices(); // other classes' switches
        SimSwitch.install();
        sw = SimSwitch.place("C0:FF:EE:00:06:01");
        dev = sw.pairWithApp("Porch");
        SimSwitch.run(3000);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only this test's address is removed from the cache; devices added by hand in a test are not
     * touched here.
     */
    @After
    public void forget() {
        BLEDeviceCache.deleteDevice(dev.address);
    }

    /**
     * setup() runs create, start and resume, so the returned activity is already shown.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Opens the screen the activity started for a result. */
    static <T extends Activity> T child(Activity parent, Class<T> c) {
        // Peeks rather than takes, so the same pending request is still there for back() to
        // consume.
        ShadowActivity.IntentForResult r = shadowOf(parent).peekNextStartedActivityForResult();
        // Fails at once if the parent started a different screen than the test expects.
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        return open(c, r.intent);
    }

    /** Hands the finished child's result back to the parent. */
    static void back(Activity parent, Activity child) {
        // back() does not finish the child, so a child that only returns on finish, like the
        // repeat screen, must be finished by the test first.
        assertTrue(child.isFinishing());
        // This consumes the request that child() only peeked, so the next child() call sees the
        // next request.
        ShadowActivity.IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Both name screens take input through Done on the name field and finish only when the name is
     * accepted.
     */
    static void type(Activity a, String text) {
        EditText field = a.findViewById(R.id.name);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The latest dialog must be a support-library AlertDialog or the cast fails.
     */
    static void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * showDevice leaves an entry in the plain started-activity queue that is consumed here, and
     * the settings screen is built from the for-result request; it then gets 4 s of run time
     * before the test touches it.
     */
    NewDeviceActivity settings() {
        NewDeviceActivity.showDevice(host, dev);
        shadowOf(host).getNextStartedActivity();
        NewDeviceActivity a = open(NewDeviceActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
        SimSwitch.run(4000);
        return a;
    }

    /** Sets a time in the cell's TimeSetDialog. */
    static void time(View cell, int row, int hh, int mm) {
        cell.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TimePicker p = d.findViewById(R.id.timePicker);
        p.setHour((hh + 1) % 24); // a pick, even when the picker already shows hh:mm
        p.setHour(hh);
        p.setMinute(mm);
        d.findViewById(R.id.set).performClick();
    }

    @Test
    public void saveWritesNameIconAndReverse() {
        NewDeviceActivity a = settings();
        a.findViewById(R.id.row_name).performClick();
        EditNameActivity name = child(a, EditNameActivity.class);
        type(name, "Hall light");
        back(a, name);
        a.findViewById(R.id.row_icon).performClick();
        SelectIconActivity icon = child(a, SelectIconActivity.class);
        ((ViewGroup) icon.findViewById(R.id.list_of_types)).getChildAt(2).performClick();
        back(a, icon);
        // Tapping the reverse row only changes the screen; the inverted setting reaches the switch
        // after Save.
        a.findViewById(R.id.row_reverse).performClick();
        a.findViewById(R.id.saveBtn).performClick();
        BLEDevice d = BLEDeviceCache.getByAddress(dev.address);
        // Waits up to 15 s for the cached device to report inverted; the switch's own flag is
        // checked after that.
        assertTrue(SimSwitch.run(15000, () -> d.inverted));
        assertFalse(d.enabled); // reversing switches nothing on
        assertTrue(sw.inverted);
        assertEquals("Hall light", d.name);
        assertEquals(2, d.iconNumber);
    }

    @Test
    public void timerCellIsSavedToTheSwitch() {
        NewDeviceActivity a = settings();
        // The cell for timer slot 1, whose bytes are expected in sw.timers[1].
        View cell = a.findViewById(R.id.timer_1_cell);
        time(cell, R.id.start_time_at, 18, 30);
        time(cell, R.id.stop_time_at, 22, 15);
        cell.findViewById(R.id.repeat).performClick();
        RepeatActivity repeat = child(a, RepeatActivity.class);
        ViewGroup days = repeat.findViewById(R.id.days);
        // Day rows 0 and 2 give the day mask 1 | 4 = 5, which appears in both day bytes below.
        days.getChildAt(0).performClick();
        days.getChildAt(2).performClick();
        // Finishing the repeat screen is what lets back() hand its days to the settings screen.
        repeat.finish();
        back(a, repeat);
        cell.findViewById(R.id.label).performClick();
        EditTimerNameActivity label = child(a, EditTimerNameActivity.class);
        type(label, "Evening");
        back(a, label);
        ((InfoRow) cell.findViewById(R.id.timer_switch)).setChecked(true);
        a.findViewById(R.id.saveBtn).performClick();
        // Slot 1's first byte leaves 0xFF only once the save has written it.
        SimSwitch.run(20000, () -> sw.timers[1][0] != (byte) 0xFF);
        // 18:30 on, 22:15 off, Monday and Wednesday, repeating and enabled
        assertArrayEquals(new byte[]{18, 30, 5, 7, 22, 15, 5, 5}, sw.timers[1]);
        BLEDevice d = BLEDeviceCache.getByAddress(dev.address);
        // The cached timer count follows the switch's advertising, so up to 30 s is allowed for it
        // to reach 1.
        assertTrue(SimSwitch.run(30000, () -> d.timersCount == 1));
        assertEquals("Evening", d.timersNames[1]);
    }

    @Test
    public void overlappingTimersAreNotSaved() {
        NewDeviceActivity a = settings();
        View c1 = a.findViewById(R.id.timer_1_cell), c2 = a.findViewById(R.id.timer_2_cell);
        c2.findViewById(R.id.timer_header).performClick();
        // 18:00 to 22:00 and 20:00 to 23:00 share 20:00 to 22:00, so Save must refuse both.
        time(c1, R.id.start_time_at, 18, 0);
        time(c1, R.id.stop_time_at, 22, 0);
        time(c2, R.id.start_time_at, 20, 0);
        time(c2, R.id.stop_time_at, 23, 0);
        a.findViewById(R.id.saveBtn).performClick();
        SimSwitch.run(5000);
        // Both slots keep 0xFF in their first byte: neither timer was written, not even the one
        // set first.
        assertEquals((byte) 0xFF, sw.timers[1][0]);
        assertEquals((byte) 0xFF, sw.timers[2][0]);
    }

    @Test
    public void timersReadFromTheSwitchKeepWhatIsNotEdited() {
        System.arraycopy(new byte[]{22, 0, 0x7F, 5, -1, -1, -1, -1}, 0, sw.timers[1], 0, 8); // off at 22:00 daily
        System.arraycopy(new byte[]{6, 0, 0x7F, 5, 8, 0, 0x7F, 7}, 0, sw.timers[2], 0, 8); // off at 6:00, on at 8:00 daily
        assertTrue(SimSwitch.run(60000, () -> BLEDeviceCache.getByAddress(dev.address).timersCount == 2)); // advertised
        NewDeviceActivity a = settings();
        TimerInfoCell c1 = a.findViewById(R.id.timer_1_cell), c2 = a.findViewById(R.id.timer_2_cell);
        // Cells filled from the switch start unchanged; only an edit marks them changed.
        assertFalse(c1.isChanged() || c2.isChanged());
        c1.findViewById(R.id.start_time_at).performClick(); // Set without a pick: the ON time stays disabled
        ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
        // Only the OFF minute changes, 22:00 to 22:15, while the disabled ON half keeps its -1
        // bytes.
        time(c1, R.id.stop_time_at, 22, 15);
        c2.setRepeat(0x1F); // as the Repeat screen hands back weekdays
        a.findViewById(R.id.saveBtn).performClick();
        // The expected arrays show that untouched fields survive the save: slot 1 keeps days 0x7F,
        // and slot 2 keeps its times and status bytes and only takes the new days.
        SimSwitch.run(20000, () -> sw.timers[1][1] == 15 && sw.timers[2][2] == 0x1F);
        assertArrayEquals(new byte[]{22, 15, 0x7F, 5, -1, -1, -1, -1}, sw.timers[1]);
        assertArrayEquals(new byte[]{6, 0, 0x1F, 5, 8, 0, 0x1F, 7}, sw.timers[2]);
    }

    @Test
    public void repeatingTimersOverlappingOnTheClockAreNotSaved() {
        NewDeviceActivity a = settings();
        TimerInfoCell c1 = a.findViewById(R.id.timer_1_cell), c2 = a.findViewById(R.id.timer_2_cell);
        c2.findViewById(R.id.timer_header).performClick();
        Calendar now = Calendar.getInstance();
        // timer 2 began 3 minutes ago, timer 1 begins in 3 minutes
        int m = Math.min(Math.max(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 3, 0), 1430);
        time(c2, R.id.start_time_at, m / 60, m % 60);
        time(c2, R.id.stop_time_at, (m + 6) / 60, (m + 6) % 60);
        time(c1, R.id.start_time_at, (m + 3) / 60, (m + 3) % 60);
        time(c1, R.id.stop_time_at, (m + 9) / 60, (m + 9) % 60);
        // With both on the same weekdays, the clock overlap from 10:00 to 10:03 in the example
        // must block the save.
        c1.setRepeat(0x1F);
        c2.setRepeat(0x1F);
        a.findViewById(R.id.saveBtn).performClick();
        SimSwitch.run(5000);
        assertEquals((byte) 0xFF, sw.timers[1][0]);
        assertEquals((byte) 0xFF, sw.timers[2][0]);
    }

    @Test
    public void shortAndUsedNamesAreRefused() {
        // A second known device holding Kitchen, so the duplicate check has a name to hit.
        BLEDevice other = new BLEDevice();
        other.address = "C0:FF:EE:00:06:02";
        other.name = "Kitchen";
        BLEDeviceCache.addDevice(other);
        // startNameSelection reports whether it started the screen, and it must for the paired
        // address.
        assertTrue(EditNameActivity.startNameSelection(host, dev.address, null));
        EditNameActivity name = child(host, EditNameActivity.class);
        // Refused as too short even though the padded text has four characters, so the screen
        // stays open.
        type(name, " ab ");
        assertFalse(name.isFinishing());
        // Matches Kitchen ignoring case, so it is refused and the field gets the next free
        // numbered form.
        type(name, "kitchen");
        assertFalse(name.isFinishing());
        assertEquals("kitchen 1", ((EditText) name.findViewById(R.id.name)).getText().toString());
        // The device's own current name is accepted and comes back under the NAME extra.
        type(name, "Porch");
        assertEquals("Porch", shadowOf(name).getResultIntent().getStringExtra("NAME"));

        EditTimerNameActivity.startEditTimerName(host, dev.address, 2);
        EditTimerNameActivity timer = child(host, EditTimerNameActivity.class);
        // A refused label keeps the screen open and leaves the slot's cached name at Timer #2.
        type(timer, "timer #1");
        assertFalse(timer.isFinishing());
        assertEquals("Timer #2", BLEDeviceCache.getByAddress(dev.address).timersNames[2]);
    }

    @Test
    public void infoShowsVersionsAndFactoryResetRemovesTheSwitch() {
        NewDeviceActivity a = settings();
        a.findViewById(R.id.row_info).performClick();
        // The info screen request does not follow the tap at once, so the test waits up to 10 s
        // for it.
        SimSwitch.run(10000, () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        DeviceInfoActivity info = child(a, DeviceInfoActivity.class);
        assertEquals("SMv2.32.3", ((InfoRow) info.findViewById(R.id.row_version)).getValue());
        assertEquals("2.6.5", ((InfoRow) info.findViewById(R.id.row_app_version)).getValue());
        // Factory reset asks for confirmation first; ok() confirms.
        info.findViewById(R.id.row_reset).performClick();
        ok();
        SimSwitch.run(15000, info::isFinishing);
        // The reset clears the switch's key and removes the device from the cache; back() then
        // hands the finished info screen's result to settings, which closes too.
        assertFalse(sw.isKeySet());
        assertNull(BLEDeviceCache.getByAddress(dev.address));
        back(a, info);
        assertTrue(a.isFinishing());
    }

    @Test
    public void infoRowTappedWithBluetoothOffOpensTheInfoOnceBluetoothIsOn() {
        NewDeviceActivity a = settings();
        // With the adapter off the tap only shows the dialog closed by ok(); the second tap, after
        // enable(), must still lead to the info screen.
        BluetoothAdapter.getDefaultAdapter().disable();
        a.findViewById(R.id.row_info).performClick();
        ok(); // Bluetooth is off
        BluetoothAdapter.getDefaultAdapter().enable();
        a.findViewById(R.id.row_info).performClick();
        assertTrue(SimSwitch.run(10000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
    }

    @Test
    public void deleteRemovesTheSwitchFromTheList() {
        NewDeviceActivity a = settings();
        // Delete asks first; after confirming, the cache entry is gone and the settings screen
        // finishes within 1 s.
        a.findViewById(R.id.delete).performClick();
        ok();
        SimSwitch.run(1000);
        assertNull(BLEDeviceCache.getByAddress(dev.address));
        assertTrue(a.isFinishing());
    }

    /** Sets a time in TimeSetActivity, opened by the row of the TimerInfoActivity. */
    static void timeSet(TimerInfoActivity info, int row, int hh, int mm) {
        info.findViewById(row).performClick();
        TimeSetActivity set = child(info, TimeSetActivity.class);
        set.onTimeSet(null, hh, mm);
        set.findViewById(R.id.set).performClick();
        back(info, set);
    }

    @Test
    public void timersScreenListsAddsEditsSwitchesAndDeletes() {
        // Slot 2's bytes, copied field by field into the BLETimer below, so the list and the
        // switch agree at the start.
        byte[] evening = {18, 0, 0x7F, 7, 22, 0, 0x7F, 5};
        System.arraycopy(evening, 0, sw.timers[2], 0, 8);
        BLETimer listed = new BLETimer((byte) 2);
        listed.startHH = 18; listed.startMM = 0; listed.startDT = 0x7F; listed.startST = 7;
        listed.endHH = 22; listed.endMM = 0; listed.endDT = 0x7F; listed.endST = 5;
        ArrayList<BLETimer> timers = new ArrayList<>(Collections.singletonList(listed));
        SharedInstance.getInstance().setCachedTimers(timers); // as the device's settings screen caches them
        TimersActivity.showTimers(host, timers, dev.address);
        TimersActivity t = open(TimersActivity.class, shadowOf(host).getNextStartedActivity());
        ViewGroup block = t.findViewById(R.id.timer_block);
        // One row for the single cached timer.
        assertEquals(1, block.getChildCount());

        // In edit mode the row's delete button shows; once confirmed, slot 2 returns to 0xFF and
        // the row goes.
        t.findViewById(R.id.edit).performClick();
        block.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ok();
        SimSwitch.run(15000, () -> block.getChildCount() == 0);
        assertEquals((byte) 0xFF, sw.timers[2][0]);

        // The new timer is expected in slot 1, per the assertion after Save.
        t.findViewById(R.id.add_timer_row).performClick();
        TimerInfoActivity info = child(t, TimerInfoActivity.class);
        timeSet(info, R.id.start_time_at, 7, 0);
        timeSet(info, R.id.stop_time_at, 8, 0);
        info.findViewById(R.id.repeat).performClick();
        RepeatActivity repeat = child(info, RepeatActivity.class);
        ((ViewGroup) repeat.findViewById(R.id.days)).getChildAt(1).performClick();
        repeat.finish();
        back(info, repeat);
        info.findViewById(R.id.save).performClick();
        SimSwitch.run(15000, info::isFinishing);
        // 07:00 on, 08:00 off, Tuesdays, repeating and enabled
        assertArrayEquals(new byte[]{7, 0, 2, 7, 8, 0, 2, 5}, sw.timers[1]);
        back(t, info);
        assertEquals(1, block.getChildCount());

        t.findViewById(R.id.edit).performClick();
        // A tap on the row in edit mode opens it; only the ON time changes, to 06:30.
        block.getChildAt(0).performClick();
        info = child(t, TimerInfoActivity.class);
        timeSet(info, R.id.start_time_at, 6, 30);
        info.findViewById(R.id.save).performClick();
        SimSwitch.run(15000, info::isFinishing);
        assertArrayEquals(new byte[]{6, 30, 2, 7, 8, 0, 2, 5}, sw.timers[1]);
        back(t, info);

        // This time the same clicks switch the timer off instead: the row unchecks and both status
        // bytes lose bit 0, 7 to 6 and 5 to 4.
        t.findViewById(R.id.edit).performClick();
        block.getChildAt(0).performClick();
        TimerCell cell = (TimerCell) block.getChildAt(0);
        assertTrue(SimSwitch.run(15000, () -> !cell.isChecked()));
        assertArrayEquals(new byte[]{6, 30, 2, 6, 8, 0, 2, 4}, sw.timers[1]);
    }

    @Test
    public void debugScreenReadsTheTimersAndResetsBluetooth() {
        // A daily timer in slot 1, so the read list has an entry with startHH=18.
        System.arraycopy(new byte[]{18, 0, 0x7F, 7, 22, 0, 0x7F, 5}, 0, sw.timers[1], 0, 8);
        DebugActivity.startDebugActivity(host);
        DebugActivity d = open(DebugActivity.class, shadowOf(host).getNextStartedActivity());
        SimSwitch.run(5000);
        // On this screen saveBtn starts the timer read shown in the container.
        d.findViewById(R.id.saveBtn).performClick();
        ViewGroup list = d.findViewById(R.id.debug_container);
        int i = 0;
        while (!(list.getChildAt(i) instanceof LinearLayout)) i++;
        ViewGroup timers = (ViewGroup) list.getChildAt(i);
        SimSwitch.run(15000, () -> timers.getChildCount() > 0);
        assertTrue(((TextView) timers.getChildAt(0)).getText().toString().contains("startHH=18"));
        int shown = list.getChildCount();
        // The Bluetooth reset must leave the adapter enabled.
        d.findViewById(R.id.ble_reset_button).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(shown - 1, list.getChildCount()); // shown again without the timers
    }
}

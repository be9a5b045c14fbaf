/*
 * Checks whether a chosen clock time falls inside a period covered by a list of BLETimer records,
 * and builds outgoing BLETimer records. The public isOverlaping overloads turn each BLETimer into
 * a private Timer of minutes, flags and repeat masks; the private overload lays it out as minute
 * intervals over today and tomorrow (0 to 2880) and tests the target minute against them. Day bits
 * come from indexing daybits through cDay with the current Calendar day. setupTimer copies a
 * timer, collapses an end-only or start-only timer into a start-only form, fills day bytes through
 * Utils, and shifts the status bytes left to add the on/off bit.
 */
package com.velravan.utils;

import com.velravan.model.BLETimer;
import com.velravan.model.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerUtils {

    /**
     * One entry per day index 0 to 6 from cDay; the chosen entry is ANDed with a timer's repeat
     * mask.
     */
    private static byte[] daybits = {(byte) 0x1, (byte) 0x2, (byte) 0x4, (byte) 0x08, (byte) 0x10, (byte) 0x20, (byte) 0x40, (byte) 0x1};
    private static byte[] daybits2 = {(byte) 0x40, (byte) 0x1, (byte) 0x2, (byte) 0x4, (byte) 0x08, (byte) 0x10, (byte) 0x20, (byte) 0x40};
    /**
     * Maps Calendar.DAY_OF_WEEK minus one to the day index used with daybits.
     */
    private static int cDay[] = new int[]{0x6, 0x0, 0x1, 0x2, 0x3, 0x4, 0x5};

    /**
     * Tests whether the next occurrence of whHour:whMinute lands in any timer's active period.
     * whDuration is the minutes from now, wrapped into one day: now 23:00 and target 01:00 give 60
     * - 1380 = -1320, plus 1440 = 120.
     */
    public static boolean isOverlaping(int whHour, int whMinute, ArrayList<BLETimer> timers) {
        Calendar c = Calendar.getInstance();
        int curTime = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int dayOfWeek = cDay[c.get(Calendar.DAY_OF_WEEK) - 1];
        int nextDayOfWeek = (dayOfWeek + 1) % 7;
        int whTime = whHour * 60 + whMinute;
        int whDuration = whTime - curTime;
        if (whDuration < 0) whDuration += 24 * 60;
        for (BLETimer t : timers) {
            // Timers whose four time fields are all -1 are skipped.
            if (t.endMM == -1 && t.endHH == -1 && t.startMM == -1 && t.startHH == -1) {
                continue;
            } else if (t.endMM != -1 && t.endHH != -1 && (t.endST & 0x2) == 0) {
                Timer timer = new Timer();
                if ((t.endST & 0x2) == 0) {
                    timer.firstTimerValue = t.startHH * 60 + t.startMM;
                    timer.firstEnabled = (t.startST & 0x1) > 0;
                    timer.firstTimerDirection = (t.startST & 0x2) > 0;
                    timer.firstRepeatMask = t.startDT;
                    timer.secondTimerValue = t.endHH * 60 + t.endMM;
                    timer.secondEnabled = (t.endST & 0x1) > 0;
                    timer.secondTimerDirection = (t.endST & 0x2) > 0;
                    timer.secondRepeatMask = t.endDT;
                } else {
                    timer.secondTimerValue = t.startHH * 60 + t.startMM;
                    timer.secondEnabled = (t.startST & 0x1) > 0;
                    timer.secondTimerDirection = (t.startST & 0x2) > 0;
                    timer.secondRepeatMask = t.startDT;
                    timer.firstTimerValue = t.endHH * 60 + t.endMM;
                    timer.firstEnabled = (t.endST & 0x1) > 0;
                    timer.firstTimerDirection = (t.endST & 0x2) > 0;
                    timer.firstRepeatMask = t.endDT;
                }
                // Today's and tomorrow's daybits entries let the private overload test repeat
                // masks against both days.
                if (isOverlaping(timer, curTime, whDuration, daybits[dayOfWeek], daybits[nextDayOfWeek])) {
                    return true;
                }
            } else {
                if (t.startMM != -1 && t.startHH != -1) {
                    Timer timer = new Timer();
                    // With firstRepeatMask left at 0, only the second value shapes the intervals:
                    // a start at 07:00 repeating today and tomorrow gives [0, 420) and [1440,
                    // 1860).
                    timer.secondTimerValue = t.startHH * 60 + t.startMM;
                    timer.secondEnabled = (t.startST & 0x1) > 0;
                    timer.secondTimerDirection = (t.startST & 0x2) > 0;
                    timer.secondRepeatMask = t.startDT;
                    if (isOverlaping(timer, curTime, whDuration, daybits[dayOfWeek], daybits[nextDayOfWeek])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same timer walk as the hour/minute overload, but curTime and the offset whDuration come from
     * the caller, and a negative offset is wrapped by one day.
     */
    public static boolean isOverlaping(int test, int curTime, int whDuration, ArrayList<BLETimer> timers) {
        Calendar c = Calendar.getInstance();
        int dayOfWeek = cDay[c.get(Calendar.DAY_OF_WEEK) - 1];
        int nextDayOfWeek = (dayOfWeek + 1) % 7;
        if (whDuration < 0) whDuration += 24 * 60;
        for (BLETimer t : timers) {
            if (t.endMM == -1 && t.endHH == -1 && t.startMM == -1 && t.startHH == -1) {
                continue;
            } else if (t.endMM != -1 && t.endHH != -1 && (t.endST & 0x2) == 0) {
                Timer timer = new Timer();
                if ((t.endST & 0x2) == 0) {
                    timer.firstTimerValue = t.startHH * 60 + t.startMM;
                    timer.firstEnabled = (t.startST & 0x1) > 0;
                    timer.firstTimerDirection = (t.startST & 0x2) > 0;
                    timer.firstRepeatMask = t.startDT;
                    timer.secondTimerValue = t.endHH * 60 + t.endMM;
                    timer.secondEnabled = (t.endST & 0x1) > 0;
                    timer.secondTimerDirection = (t.endST & 0x2) > 0;
                    timer.secondRepeatMask = t.endDT;
                } else {
                    timer.secondTimerValue = t.startHH * 60 + t.startMM;
                    timer.secondEnabled = (t.startST & 0x1) > 0;
                    timer.secondTimerDirection = (t.startST & 0x2) > 0;
                    timer.secondRepeatMask = t.startDT;
                    timer.firstTimerValue = t.endHH * 60 + t.endMM;
                    timer.firstEnabled = (t.endST & 0x1) > 0;
                    timer.firstTimerDirection = (t.endST & 0x2) > 0;
                    timer.firstRepeatMask = t.endDT;
                }
                // Same per-timer check as the other overload, with today's and tomorrow's day
                // bits.
                if (isOverlaping(timer, curTime, whDuration, daybits[dayOfWeek], daybits[nextDayOfWeek])) {
                    return true;
                }
            } else {
                if (t.startMM != -1 && t.startHH != -1) {
                    Timer timer = new Timer();
                    timer.secondTimerValue = t.startHH * 60 + t.startMM;
                    timer.secondEnabled = (t.startST & 0x1) > 0;
                    timer.secondTimerDirection = (t.startST & 0x2) > 0;
                    timer.secondRepeatMask = t.startDT;
                    if (isOverlaping(timer, curTime, whDuration, daybits[dayOfWeek], daybits[nextDayOfWeek])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lays the timer out as half-open minute intervals, 0 to 1440 for today and 1440 to 2880 for
     * tomorrow, and reports whether curTime + whDuration falls in one. firstTimerValue is the on
     * time and secondTimerValue the off time; onTime > offTime marks a period crossing midnight.
     */
    private static boolean isOverlaping(Timer timer, int curTime, int whDuration, byte dayOfWeekMask, byte nextDayOfWeekMask) {
        int offTime = timer.secondTimerValue;
        int onTime = timer.firstTimerValue;
        boolean endsToday = (timer.secondRepeatMask & dayOfWeekMask) > 0;
        boolean endsTomorrow = (timer.secondRepeatMask & nextDayOfWeekMask) > 0;
        boolean startsToday = (timer.firstRepeatMask & dayOfWeekMask) > 0;
        boolean startsTomorrow = (timer.firstRepeatMask & nextDayOfWeekMask) > 0;
        // Ending today forces startsToday, so the morning part [0, offTime) of a period begun
        // earlier is still produced.
        if (endsToday) startsToday = true;
        // Continuing into tomorrow needs a period that crosses midnight, starts today and has
        // tomorrow in its off mask.
        boolean continuesTomorrow = onTime > offTime && startsToday && endsTomorrow;
        List<Interval> intervals = new ArrayList<>();
        if (startsToday) {
            // For example, on at 22:00 (1320) and off at 06:00 (360), with both day masks covering
            // today and tomorrow, gives [0, 360), [1320, 1440) and [1440, 1800).
            if (onTime > offTime) {
                if (endsToday) {
                    Interval interval = new Interval();
                    interval.begin = 0;
                    interval.end = offTime;
                    intervals.add(interval);
                }
                if (continuesTomorrow) {
                    Interval interval = new Interval();
                    interval.begin = onTime;
                    interval.end = 24 * 60;
                    intervals.add(interval);
                }
            } else {
                // The interval begins at onTime only if the on mask itself includes today; when
                // startsToday came from endsToday alone it begins at midnight.
                if (endsToday || continuesTomorrow) {
                    Interval interval = new Interval();
                    if ((timer.firstRepeatMask & dayOfWeekMask) > 0) {
                        interval.begin = onTime;
                    } else {
                        interval.begin = 0;
                    }
                    interval.end = continuesTomorrow ? 24 * 60 : offTime;
                    intervals.add(interval);
                }
            }
        }
        if (endsTomorrow) {
            // A midnight-crossing period continues from 1440; otherwise tomorrow's interval begins
            // at onTime + 1440 if the on mask includes tomorrow, else at 1440, and ends at offTime
            // + 1440.
            if (onTime > offTime && continuesTomorrow) {
                Interval interval = new Interval();
                interval.begin = 24 * 60;
                interval.end = offTime + 24 * 60;
                intervals.add(interval);
            } else {
                Interval interval = new Interval();
                if (startsTomorrow) {
                    interval.begin = onTime + 24 * 60;
                } else {
                    interval.begin = 24 * 60;
                }
                interval.end = offTime + 24 * 60;
                intervals.add(interval);
            }
        }
        // whTime exceeds 1440 when the target is tomorrow, e.g. 1380 + 120 = 1500 lies in [1440,
        // 1800); the end is exclusive, so the exact off minute does not count.
        int whTime = curTime + whDuration;
        for (Interval i : intervals) {
            if (whTime >= i.begin && whTime < i.end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Today's daybits entry, picked through cDay.
     */
    private static byte dayOfWeek() {
        Calendar c = Calendar.getInstance();
        return daybits[cDay[c.get(Calendar.DAY_OF_WEEK) - 1]];
    }

    /**
     * The following day's entry, wrapping index 6 to 0.
     */
    private static byte nextDayOfWeek() {
        Calendar c = Calendar.getInstance();
        return daybits[(cDay[c.get(Calendar.DAY_OF_WEEK) - 1] + 1) % 7];
    }

    /**
     * Sets startDT to repeat and endDT to the same byte, or to Utils.shiftByte of it when
     * Utils.shouldShift holds for the end and start times. Bit 0x1 of the incoming startST decides
     * which status byte also gets 0x1: startST if set, else endST. Both get mask: 0x02 when
     * setupTimer has a non-zero repeat byte, 0 otherwise.
     */
    private static void fillBites(BLETimer t, byte repeat, byte mask) {
        t.startDT = repeat;
        if (Utils.shouldShift(t.endHH, t.endMM, t.startHH, t.startMM))
            t.endDT = Utils.shiftByte(t.startDT);
        else t.endDT = t.startDT;
        if ((t.startST & 0x1) == 0x1) {
            t.startST = (byte) (mask | 0x1);
            t.endST = mask;
        } else {
            t.startST = mask;
            t.endST = (byte) (mask | 0x1);
        }
    }

    /**
     * Builds a new BLETimer and only reads timerIn. With no end time it becomes start-only; with
     * no start time the end fields move into the start fields and the end is cleared to -1; with
     * both, fillBites fills the bytes. In the first two cases a non-zero repeat keeps the days and
     * sets bit 0x2, while zero repeat takes today's day byte or its shifted form from Utils and
     * keeps only bit 0x1.
     */
    public static BLETimer setupTimer(BLETimer timerIn, boolean isOn) {
        BLETimer timerOut = new BLETimer(timerIn.id);
        timerOut.name = timerIn.name;
        timerOut.startHH = timerIn.startHH;
        timerOut.startMM = timerIn.startMM;
        timerOut.endHH = timerIn.endHH;
        timerOut.endMM = timerIn.endMM;
        timerOut.startST = timerIn.startST;
        timerOut.endST = timerIn.endST;
        timerOut.endDT = timerIn.endDT;
        byte repeat = timerIn.startDT;
        if (timerIn.endHH == -1 || timerIn.endMM == -1) {
            timerOut.endHH = -1;
            timerOut.endMM = -1;
            timerOut.endST = -1;
            timerOut.endDT = -1;
            if (repeat != 0) {
                timerOut.startDT = repeat;
                // Keeps only the low two bits with 0x2 set: startST 0x1 becomes 0x3 and 0x4
                // becomes 0x2.
                timerOut.startST = (byte) ((timerOut.startST | 0x2) & 0x3);
            } else {
                if (!Utils.shouldShift(timerIn.startHH, timerIn.startMM))
                    timerOut.startDT = Utils.getCurrentDayByte();
                else timerOut.startDT = Utils.shiftByte(Utils.getCurrentDayByte());
                timerOut.startST = (byte) (timerIn.startST & 0x1);
            }
        } else {
            if (timerOut.startHH == -1 || timerOut.startMM == -1) {
                timerOut.startHH = timerOut.endHH;
                timerOut.startMM = timerOut.endMM;
                timerOut.startST = timerOut.endST;
                timerOut.startDT = timerOut.endDT;
                repeat = timerOut.endDT;
                timerOut.endHH = -1;
                timerOut.endMM = -1;
                timerOut.endST = -1;
                timerOut.endDT = -1;
                if (repeat > 0) {
                    timerOut.startDT = repeat;
                    timerOut.startST = (byte) ((timerOut.startST | 0x2) & 0x3);
                } else {
                    if(!Utils.shouldShift(timerOut.startHH, timerOut.startMM)) timerOut.startDT = Utils.getCurrentDayByte();
                    else timerOut.startDT = Utils.shiftByte(Utils.getCurrentDayByte());
                    timerOut.startST &= 0x1;
                }

            } else {
                // With no repeat days, a start at or before the current minute takes the shifted
                // day byte: start 08:00 at 09:30 gives 480 <= 570.
                if (repeat == 0) {
                    Calendar c = Calendar.getInstance();
                    int srt = (timerIn.startHH) * 60 + timerIn.startMM;
                    int cur = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                    if (srt <= cur) {
                        fillBites(timerOut, Utils.shiftByte(Utils.getCurrentDayByte()), (byte) 0x0);
                    } else {
                        fillBites(timerOut, Utils.getCurrentDayByte(), (byte) 0x0);
                    }
                } else {
                    fillBites(timerOut, repeat, (byte) 0x02);
                }
            }

        }
        // The shift moves existing bits up one place so bit 0x1 carries isOn: startST 0x3 becomes
        // 0x7 when on and 0x6 when off; an endST of -1 stays -1 when on and becomes -2 when off.
        if (isOn) {
            timerOut.startST = (byte) (timerOut.startST << 0x1 | 0x1);
            timerOut.endST = (byte) (timerOut.endST << 0x1 | 0x1);
        } else {
            timerOut.startST <<= 0x1;
            timerOut.endST <<= 0x1;
        }
        return timerOut;
    }

    /**
     * One BLETimer in minutes since midnight, first as the on edge and second as the off edge; the
     * private isOverlaping reads only the times and repeat masks.
     */
    private static class Timer {
        boolean firstEnabled = false, secondEnabled = false;
        int firstTimerValue = 0, secondTimerValue = 0;
        boolean firstTimerDirection = false, secondTimerDirection = false;
        byte firstRepeatMask = 0x0, secondRepeatMask = 0x0;
    }

    /**
     * Half-open range [begin, end) on the two-day scale 0 to 2880.
     */
    private static class Interval {
        int begin, end;
    }
}

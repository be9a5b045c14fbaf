/*
 * Holds one timer as signed bytes: a start and an end, each with an hour, a minute and two further
 * bytes (DT and ST), plus a name and an id. Hour, minute and ST use -1 to mean unset, while DT
 * starts at 0. Instances move between Android components as Parcels: writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order, and CREATOR sends unparceling
 * to that constructor. The copy constructor and copy() duplicate every field, and equals compares
 * every field except id.
 */
package com.velravan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BLETimer implements Parcelable {
    public byte id;

    /**
     * -1 marks an unset value, and the validity checks below test against it.
     */
    public byte startHH = -1;
    public byte startMM = -1;
    public byte startDT = 0;
    public byte startST = -1;

    public byte endHH = -1;
    public byte endMM = -1;
    public byte endDT = 0;
    public byte endST = -1;

    public String name;

    public BLETimer(byte timerID) {
        id = timerID;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would shift every later value into the wrong field.
     */
    private BLETimer(Parcel in) {
        id = in.readByte();
        startHH = in.readByte();
        startMM = in.readByte();
        startDT = in.readByte();
        startST = in.readByte();
        endHH = in.readByte();
        endMM = in.readByte();
        endDT = in.readByte();
        endST = in.readByte();

        name = in.readString();
    }

    /**
     * A null argument leaves the defaults in place: id 0, hour, minute and ST at -1, DT at 0 and a
     * null name.
     */
    public BLETimer(BLETimer timer) {
        if (timer != null) {
            id = timer.id;
            startHH = timer.startHH;
            startMM = timer.startMM;
            startDT = timer.startDT;
            startST = timer.startST;
            endHH = timer.endHH;
            endMM = timer.endMM;
            endDT = timer.endDT;
            endST = timer.endST;
            name = timer.name;
        }
    }

    @Override
    public String toString() {
        // Id 0 prints as a named label instead of a number. DT and ST are masked with 0xFF and
        // zero-padded to eight binary digits, so 5 prints as 00000101 and -1 as 11111111.
        return "BLETimer{" +
                (id == 0 ? "WelcomeHomeTimer" : ("Timer #" + id)) +
                "\n    name = " + name +
                "\n    startHH=" + startHH +
                "\n    startMM=" + startMM +
                "\n    startDT=" + String.format("%8s", Integer.toBinaryString(startDT & 0xFF)).replace(' ', '0') +
                "\n    startST=" + String.format("%8s", Integer.toBinaryString(startST & 0xFF)).replace(' ', '0') +
                "\n    endHH=" + endHH +
                "\n    endMM=" + endMM +
                "\n    endDT=" + String.format("%8s", Integer.toBinaryString(endDT & 0xFF)).replace(' ', '0') +
                "\n    endST=" + String.format("%8s", Integer.toBinaryString(endST & 0xFF)).replace(' ', '0') +
                '}';
    }

    /**
     * Overwrites every field, including id, and shares the same name reference; a null argument
     * leaves this timer unchanged.
     */
    public void copy(BLETimer timer) {
        if (timer != null) {
            id = timer.id;
            startHH = timer.startHH;
            startMM = timer.startMM;
            startDT = timer.startDT;
            startST = timer.startST;
            endHH = timer.endHH;
            endMM = timer.endMM;
            endDT = timer.endDT;
            endST = timer.endST;
            name = timer.name;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeByte(id);

        out.writeByte(startHH);
        out.writeByte(startMM);
        out.writeByte(startDT);
        out.writeByte(startST);

        out.writeByte(endHH);
        out.writeByte(endMM);
        out.writeByte(endDT);
        out.writeByte(endST);

        out.writeString(name);
    }

    public static final Parcelable.Creator<BLETimer> CREATOR = new Parcelable.Creator<BLETimer>() {
        public BLETimer createFromParcel(Parcel in) {
            return new BLETimer(in);
        }

        public BLETimer[] newArray(int size) {
            return new BLETimer[size];
        }
    };

    /**
     * A DT byte tells nothing here: it begins at 0 in a new timer and reads -1 from an unset slot.
     */
    public boolean isStartValid() {
        return startHH != -1 || startMM != -1 || startST != -1;
    }
    /**
     * True when any of endHH, endMM or endST is set, in the same way as isStartValid.
     */
    public boolean isEndValid() {
        return endHH != -1 || endMM != -1 || endST != -1;
    }
    /**
     * Stricter than the two checks above, because one side needs both its hour and its minute. For
     * example, startHH 8 with startMM -1 and no end time gives false.
     */
    public boolean isValid() {
        return ((startHH != -1 && startMM != -1)  || (endHH != -1 && endMM != -1));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BLETimer bleTimer = (BLETimer) o;

        // id is left out, so two timers in different slots with the same times and name compare
        // equal.
        if (startHH != bleTimer.startHH
                || startMM != bleTimer.startMM
                || startDT != bleTimer.startDT
                || startST != bleTimer.startST
                || endHH != bleTimer.endHH
                || endMM != bleTimer.endMM
                || endDT != bleTimer.endDT
                || endST != bleTimer.endST)
            return false;

        // Names match when both are null or when they are equal by String.equals.
        return !(name != null ? !name.equals(bleTimer.name) : bleTimer.name != null);
    }


}

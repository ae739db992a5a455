/*
 * Requests mode 01 PID 20 and reads the reply as a bitmap of PIDs 21 to 40. fillBuffer replaces
 * the base parsing with one buffer entry per hex digit. performCalculations pads each digit at
 * indices 4 to 11 to four bits and turns chosen set bits into PID strings, which getSupportedPIDs
 * hands back. It needs fillBuffer to have run on a reply of at least twelve hex digits once
 * whitespace is removed.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.SystemOfUnits;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

import java.util.ArrayList;

public class SupportedPids20To40 extends ObdCommand implements SystemOfUnits {

    /**
     * Replaced by a new list on every performCalculations call, and null until the first one.
     */
    private ArrayList<String> pidsList;


    public SupportedPids20To40() {
        super("01 20");
    }

    public SupportedPids20To40(SupportedPids20To40 other) {
        super(other);
    }


    public String getFormattedResult() {
        return "";
    }


    public int getMetricSpeed() {
        return 0;
    }

    public float getImperialSpeed() {
        return this.getImperialUnit();
    }

    @Override
    public float getImperialUnit() {
        return 0;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.SUPPORTED_PIDS20TO40.getValue();
    }


    @Override
    protected void fillBuffer() {
        //Remove spaces from rawData
        rawData = rawData.replaceAll("\\s", "");
        // Clearing first keeps digits from an earlier reply out of the indices read in
        // performCalculations.
        buffer.clear();

        // read string one hex char at a time

        int begin = 0;
        int end = 1;


        // Each pass decodes one hex character into 0 to 15, so "41 20 06" becomes 4,1,2,0,0,6. A
        // non-hex character makes Integer.decode throw NumberFormatException.
        while (end <= rawData.length()) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
            begin = end;
            end += 1;
        }
    }

    /**
     * Left-pads to four characters so charAt(0) is the highest bit of a digit: 5 gives "101" and
     * then "0101", and 0 gives "0000".
     */
    private String convertToFourDigitBinary(String bin) {
        switch (bin.length()) {
            case 1:
                bin = "000" + bin;
                break;
            case 2:
                bin = "00" + bin;
                break;
            case 3:
                bin = "0" + bin;
                break;
        }

        return bin;
    }


    @Override
    protected void performCalculations() {
        pidsList = new ArrayList<String>();


        // Digits 0 to 3 are not read. Digit 4 holds the bits for PIDs 21 to 24, highest bit first,
        // and each later digit holds the next four PIDs.
        String bin = Integer.toBinaryString(buffer.get(4));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(5));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(6));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(7));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
            // Digit 7 covers PIDs 2D to 30, so its second bit is 2E. A digit of 6 pads to "0110"
            // and adds both 012E and 012F.
            pidsList.add("012E");
        }

        if (bin.charAt(2) == '1') {
            pidsList.add("012F");
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(8));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
            // Digit 8 covers PIDs 31 to 34, so its second and third bits are 32 and 33.
            pidsList.add("0132");
        }

        if (bin.charAt(2) == '1') {
            pidsList.add("0133");
        }

        if (bin.charAt(3) == '1') {
        }

        bin = Integer.toBinaryString(buffer.get(9));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(10));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
            // Digit 10 covers PIDs 39 to 3C, and its last bit is 3C.
            pidsList.add("013C");
        }


        bin = Integer.toBinaryString(buffer.get(11));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
            // Digit 11 covers PIDs 3D to 40, and its third bit is 3F.
            pidsList.add("013F");
        }

        if (bin.charAt(3) == '1') {
        }

    }


    /**
     * Returns the field's list object itself, so a caller's edits stay visible until the next
     * calculation replaces it.
     */
    public ArrayList<String> getSupportedPIDs() {
        return pidsList;
    }
}

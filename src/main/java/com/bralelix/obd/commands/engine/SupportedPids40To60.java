/*
 * Requests mode 01 PID 40 and reads the reply as a bitmap of PIDs 41 to 60. fillBuffer stores one
 * buffer entry per hex digit instead of per byte. performCalculations pads the digits at indices 4
 * to 11 to four bits each and records chosen set bits as PID strings for getSupportedPIDs.
 * fillBuffer must have run first, on a reply of at least twelve hex digits without whitespace.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.SystemOfUnits;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

import java.util.ArrayList;

public class SupportedPids40To60 extends ObdCommand implements SystemOfUnits {

    /**
     * Null until performCalculations first runs, and replaced by a fresh list on each run.
     */
    private ArrayList<String> pidsList;


    public SupportedPids40To60() {
        super("01 40");
    }

    public SupportedPids40To60(SupportedPids40To60 other) {
        super(other);
    }


    public String getFormattedResult() {
        return "";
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
        return AvailableCommandNames.SUPPORTED_PIDS40TO60.getValue();
    }


    @Override
    protected void fillBuffer() {
        //Remove spaces from rawData
        rawData = rawData.replaceAll("\\s", "");
        // Emptying the buffer first stops digits of a previous reply from shifting the indices
        // read later.
        buffer.clear();

        // read string one hex char at a time

        int begin = 0;
        int end = 1;


        // One hex character per pass becomes a value from 0 to 15, so "41 40 C0" gives
        // 4,1,4,0,12,0. Non-hex input makes Integer.decode throw NumberFormatException.
        while (end <= rawData.length()) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
            begin = end;
            end += 1;
        }
    }

    /**
     * Pads a binary string on the left to four characters, keeping the highest bit at charAt(0): 3
     * gives "11" and then "0011".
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


        // The first four digits are skipped. Digit 4 carries PIDs 41 to 44, highest bit first, and
        // each following digit carries the next four.
        String bin = Integer.toBinaryString(buffer.get(4));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
            // Second and third bits of digit 4 are PIDs 42 and 43, so a digit of 6, padded to
            // "0110", adds both.
            pidsList.add("0142");
        }

        if (bin.charAt(2) == '1') {
            pidsList.add("0143");
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(5));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
            // Digit 5 covers PIDs 45 to 48, and its first two bits are 45 and 46.
            pidsList.add("0145");
        }

        if (bin.charAt(1) == '1') {
            pidsList.add("0146");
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
            // Digit 6 covers PIDs 49 to 4C, and its last bit is 4C.
            pidsList.add("014C");
        }


        bin = Integer.toBinaryString(buffer.get(7));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
            // Digit 7 covers PIDs 4D to 50, so its first two bits are 4D and 4E. A digit of 12,
            // padded to "1100", adds both.
            pidsList.add("014D");
        }

        if (bin.charAt(1) == '1') {
            pidsList.add("014E");
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(8));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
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
            // Digit 10 covers PIDs 59 to 5C, and its second bit is 5A.
            pidsList.add("015A");
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }


        bin = Integer.toBinaryString(buffer.get(11));
        bin = convertToFourDigitBinary(bin);

        if (bin.charAt(0) == '1') {
        }

        if (bin.charAt(1) == '1') {
        }

        if (bin.charAt(2) == '1') {
        }

        if (bin.charAt(3) == '1') {
        }

    }


    /**
     * Hands out the list field itself, so edits by a caller show up for others until the next
     * calculation.
     */
    public ArrayList<String> getSupportedPIDs() {
        return pidsList;
    }
}

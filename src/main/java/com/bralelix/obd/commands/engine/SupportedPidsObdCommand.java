/*
 * Requests mode 01 PID 00 and replaces the base reading of the reply with its own line handling.
 * readRawData collects characters up to the '>' prompt, logs the full reply, counts its lines into
 * numEcus and keeps one line in rawData. getNumEcus exposes that count, and the formatted result
 * is an empty string.
 */
package com.bralelix.obd.commands.engine;

import android.util.Log;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.SystemOfUnits;
import com.bralelix.obd.commands.enums.AvailableCommandNames;
import com.bralelix.obd.files.FileLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SupportedPidsObdCommand extends ObdCommand implements SystemOfUnits {

    private ArrayList<String> pidsList;
    private int numEcus;


    public SupportedPidsObdCommand() {
        super("01 00");
    }

    public SupportedPidsObdCommand(SupportedPidsObdCommand other) {
        super(other);
    }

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
    protected void readRawData(InputStream in) throws IOException {
        byte b;
        StringBuilder res = new StringBuilder();

        // read until '>' arrives or the end of the stream is reached
        char c;
        // Each byte is cast to a char, treating the reply as single-byte text. The loop stops at
        // '>' or at end of stream, and the '>' is not kept.
        while (true) {
            int read = in.read();
            if (read == -1) {
                break;
            }
            b = (byte) read;
            c = (char) b;
            if (c == '>') {
                break;
            }
            res.append(c);
        }

        // trim drops leading and trailing carriage returns, so blank lines at either end are not
        // counted below.
        rawData = res.toString().trim();

        Log.d("service_obd", "Full RawData ==> " + rawData);
        FileLog.writeFile("[OBD General] ==> Full RawData ==> " + rawData);

        String[] splitRawData = rawData.split("\r");
        // Counts every \r-separated line, the first one included; for "A\rSEARCHING...\rB" it is
        // 3.
        numEcus = splitRawData.length;

        Log.d("ObdGeneral", "General PID split: " + numEcus);
        FileLog.writeFile("[OBD General] -.-.-.- Num ECUS -.-.-.- " + numEcus);

        if(splitRawData[1].equals("SEARCHING...")){
            Log.d("test", "searching mode...");
            rawData = splitRawData[2];
        }else{
            rawData = splitRawData[1];
        }

        //check if have more than 1 line of response: If have, only take the last line
        rawData = rawData.substring(rawData.lastIndexOf(13) + 1);
    }

    @Override
    protected void performCalculations() {

    }

    public ArrayList<String> getSupportedPIDs() {
        return pidsList;
    }


    @Override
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
        return AvailableCommandNames.SUPPORTED_PIDS.getValue();
    }

    @Override
    protected void fillBuffer() {

    }

    public int getNumEcus(){
        return numEcus;
    }
}

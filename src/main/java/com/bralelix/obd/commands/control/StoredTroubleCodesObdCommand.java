package com.bralelix.obd.commands.control;

import android.util.Log;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;
import com.bralelix.obd.files.FileLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mode 03, stored codes. Parses the reply string directly instead of the byte buffer; found codes
 * go to codes, one per line, and to dtcList.
 */
public class StoredTroubleCodesObdCommand extends ObdCommand {

    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private StringBuffer codes = null;
    private int howManyTroubleCodes = 0;
    private ArrayList<String> dtcList;



    /**
     * <p>Constructor for TroubleCodes.</p>
     */
    public StoredTroubleCodesObdCommand() {
        super("03");
        codes = new StringBuffer();
        dtcList = new ArrayList<>();
    }

    /**
     * <p>Constructor for TroubleCodes.</p>
     *
     * @param howManyTroubleCodes a int.
     */
    public StoredTroubleCodesObdCommand(int howManyTroubleCodes) {
        super("03");
        codes = new StringBuffer();
        this.howManyTroubleCodes = howManyTroubleCodes;
        dtcList = new ArrayList<>();
    }

    /**
     * <p>Constructor for TroubleCodes.</p>
     *
     * @param other a {StoredTroubleCodes} object.
     */
    public StoredTroubleCodesObdCommand(StoredTroubleCodesObdCommand other) {
        // codes and dtcList start empty rather than being copied.
        super(other);
        codes = new StringBuffer();
        dtcList = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fillBuffer() {
        /*
         * do nothing, we override this method to avoid errors from checking the
         * command but really the fact that there were troubles is the data
         * that's needed
         */
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {

        // get this out of the way...
        String workingData = getResult().replaceAll("[\r\n]", ""); //remove all return

        // BODY contain the data received and will be used
        int begin = 6;
        int i;
        // Pads to at least 16 characters so the fixed offsets below stay in range for short
        // replies, e.g. "03430201330220" becomes "0343020133022000".
        for(i=workingData.length(); i<16; i++) {
            workingData += "0";
        }

        FileLog.writeFile("[OBD General] ==> DTC Working Data " + workingData);

        Log.d("jofjof", "==?=?=?=?=?=? WORKING DATA " + workingData );

        //if the return of DTC is
        // 0343004300000000  NO DTC
        if (!workingData.equals("0343004300000000")) { //avoid error or empty DTC
            //pattern of a response without any DTC
            String p4300 = "^03(4300)*(0)*$";
            // Matches the echoed "03" followed only by "4300" groups and zeros: a reply with no
            // stored codes.
            Pattern p = Pattern.compile(p4300);
            Matcher m = p.matcher(workingData);

            //if the response is not an empty DTC list
            if (!m.find()) {

                // Characters 2 and 3 hold the reply mode; "43" answers mode 03, and anything else
                // leaves the lists empty.
                String returnCode = "" + workingData.charAt(2) + workingData.charAt(3);
                //if a valid return code is returned
                if (returnCode.equals("43")) {
                    try {
                        //this iteration will be 1 or 2 time based in the number of DTC errors stored
                        for (int n = 0; begin < workingData.length(); begin += 0, n++) {
                            if (begin == 14) {
                                break;
                            }

                            for (int j = 0; j < 1; j++) {
                                String dtc = "";

                                // The hex digit lands in the high nibble: bits 7-6 pick the letter
                                // and bits 5-4 the second character, e.g. 'D' gives 0xD0, so "U1".
                                byte b = hexStringToByteArray(workingData.charAt(begin));
                                int ch1 = ((b & 0xC0) >> 6); //the two most significant bits select the letter
                                int ch2 = ((b & 0x30) >> 4);

                                dtc += dtcLetters[ch1];
                                dtc += hexArray[ch2];
                                begin++;
                                dtc += workingData.substring(begin, begin + 3);

                                // P0000 ends parsing; codes read before it are kept.
                                if (dtc.equals("P0000"))//no more codes
                                {
                                    return;
                                }

                                codes.append(dtc);
                                codes.append('\n');
                                dtcList.add(dtc);
                                begin += 3; //the next DTC in message must be starting in this position
                            }
                        }
                    } catch (Exception e) {
                        // A failure mid-parse keeps whatever codes were added before it.
                        FileLog.writeFile("ERROR GETTING STORED DTC");
                    }
                }
            }
        }

    }

    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * <p>formatResult.</p>
     *
     * @return a {@link String} object.
     */
    public String formatResult() {
        return codes.toString();
    }

    /**
     * <p>Getter for the field <code>dtcList</code>.</p>
     *
     * @return a {@link ArrayList} object.
     */
    public ArrayList<String> getDtcList(){
        return dtcList;
    }


    @Override
    protected void readRawData(InputStream in) throws IOException {
        //This reads the raw data from the command and greatly depends on the underlying protocol
        StringBuilder res = new StringBuilder();

        // read until '>' arrives OR end of stream reached
        char c;
        while (true) {
            byte b = (byte) in.read();
            if (b == -1) { // -1 if the end of the stream is reached
                break;
            }
            c = (char) b;
            // The '>' prompt ends the reply; spaces are dropped so hex pairs run together, while
            // CR/LF stay until performCalculations strips them.
            if (c == '>') // read until '>' arrives
            {
                break;
            }
            if(c != ' ') {
                res.append(c);
            }

        }

        Log.d("service_obd", "Full RawData Stored Trouble Codes Pending After Process ==> " + rawData);
        FileLog.writeFile("Full RawData Stored Trouble Codes Pending After Process ==> " + rawData);

        rawData = res.toString().trim();

        Log.d("service_obd", "Full RawData Stored Trouble Codes Pending After Process ==> " + rawData);
        FileLog.writeFile("Full RawData Stored Trouble Codes Pending After Process ==> " + rawData);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.STORED_DTC.getValue();
    }

}

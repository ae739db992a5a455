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
 * Mode 07, pending codes, parsed like the stored-code command but with echo "07" and reply mode
 * "47".
 */
public class TroubleCodesObdCommand extends ObdCommand {

    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private StringBuffer codes = null;
    private int howManyTroubleCodes = 0;
    private ArrayList<String> dtcList;



    /**
     * <p>Constructor for TroubleCodes.</p>
     */
    public TroubleCodesObdCommand() {
        super("07");
        codes = new StringBuffer();
        dtcList = new ArrayList<>();
    }

    /**
     * <p>Constructor for TroubleCodes.</p>
     *
     * @param howManyTroubleCodes a int.
     */
    public TroubleCodesObdCommand(int howManyTroubleCodes) {
        super("07");
        codes = new StringBuffer();
        this.howManyTroubleCodes = howManyTroubleCodes;
        dtcList = new ArrayList<>();
    }

    /**
     * <p>Constructor for TroubleCodes.</p>
     *
     * @param other a {TroubleCodes} object.
     */
    public TroubleCodesObdCommand(TroubleCodesObdCommand other) {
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
        Log.d("GeneralOBD", "Pending DTCS: WorkingData:" + workingData );
        FileLog.writeFile("Pending DTCS: WorkingData:" + workingData);
        // This exact reply means no pending codes; the lists stay empty.
        if(workingData.equals("0747004700"))
        {
            return;
        }

        //pattern of a response without any pending DTC
        String p4300 = "^07(4700)*(0)*$";
        Pattern p = Pattern.compile(p4300);
        Matcher m = p.matcher(workingData);
        // Echo "07" followed only by "4700" groups and zeros also means none; this check runs on
        // the unpadded data.
        if(m.find())
        {
            return;
        }
        int i;
        // Pads to 16 characters so reads up to offset 13 stay in range, e.g. "07470101330" becomes
        // "0747010133000000".
        for(i=workingData.length(); i<16; i++) {
            workingData += "0";
        }

        FileLog.writeFile("[OBD General] ==> DTC Working Data " + workingData);

            //if a valid return code is returned
            String returnCode = "" + workingData.charAt(2) + workingData.charAt(3);
            // Anything other than "47" at characters 2 and 3 leaves the lists empty.
            if (returnCode.equals("47")) {
                try {
                    //this iteration will be 1 or 2 time based in the number of DTC errors stored
                    for (int n = 0; begin < workingData.length(); begin += 0, n++) {
                    // Offsets 6-9 and 10-13 hold the codes, so at most two are read; the first
                    // character of each goes through the nibble split below.
                    if (begin == 14) {
                                break;
                            }

                            for (int j = 0; j < 1; j++) {
                                String dtc = "";

                                // '4' gives 0x40: bits 7-6 = 1 picks 'C' and bits 5-4 = 0 gives
                                // "C0", then three characters follow.
                                byte b = hexStringToByteArray(workingData.charAt(begin));
                                int ch1 = ((b & 0xC0) >> 6); //the two most significant bits select the letter
                                int ch2 = ((b & 0x30) >> 4);

                                dtc += dtcLetters[ch1];
                                dtc += hexArray[ch2];
                                begin++;
                                dtc += workingData.substring(begin, begin + 3);

                                // P0000 ends parsing; earlier codes stay.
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
                    // Codes added before a failure are kept.
                    FileLog.writeFile("PROBLEM GETTING THE PENDING DTCS");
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
            if (c == '>') // read until '>' arrives
            {
                break;
            }
            // Spaces are dropped so hex pairs run together; CR/LF are removed later in
            // performCalculations.
            if(c != ' ') {
                res.append(c);
            }

        }
        rawData = res.toString().trim();

        Log.d("service_obd", "Full RawData Trouble Codes Pending After Process ==> " + rawData);
        FileLog.writeFile("Full RawData Trouble Codes Pending After Process ==> " + rawData);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /**
     * <p>Getter for the field <code>dtcList</code>.</p>
     *
     * @return a {@link ArrayList} object.
     */
    public ArrayList<String> getDtcList(){
        // Returns the list itself, so it reflects later additions.
        return dtcList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.TROUBLE_CODES.getValue();
    }
}

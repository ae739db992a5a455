/*
 * Requests the VIN with mode 09 PID 02, reads the adapter's reply up to the '>' prompt, and
 * decodes its hex byte tokens into characters. fillBuffer is empty, so all decoding happens in
 * performCalculations from the raw text returned by getResult. The reply layout is chosen by the
 * shared ObdProtocol.protocol_number, so processProtocol must have run beforehand. When no usable
 * VIN is found, vin holds a localized message instead.
 */
package com.bralelix.obd.commands.control;

import android.util.Log;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.ObdProtocol;
import com.bralelix.obd.commands.enums.AvailableCommandNames;
import com.bralelix.obd.files.FileLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class VinObdCommand extends ObdCommand {

    /**
     * Null until performCalculations runs; after that, it holds either the decoded VIN or noVin.
     */
    private String vin = null;
    private String noVin;

    /**
     * Default ctor.
     */
    public VinObdCommand() {
        super("09 02");
    }

    /**
     * <p>Constructor for VinObdCommand.</p>
     *
     * @param other a {VinObdCommand} object.
     */
    public VinObdCommand(VinObdCommand other) {
        super(other);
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
            // Spaces and carriage returns are kept, because performCalculations splits the reply
            // into lines on \r and into byte tokens on spaces.
            res.append(c);
        }

        rawData = res.toString().trim();
        Log.d("VINDATA", "Full RawData ==> " + rawData);

        FileLog.writeFile("Full RawData VIN ==> " + rawData);
        Log.d("VINDATA", "Full RawData After substring==> "+rawData);
        FileLog.writeFile("Full RawData After substring VIN ==> "+rawData);
    }

    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        // The message is Spanish when the default locale language is "es" and English otherwise.
        if(Locale.getDefault().getLanguage().equals("es"))
        {
            noVin = "Número de bastidor no soportado";
        }
        else{
            noVin = "No VIN supported";
        }
        int i;
        ArrayList<Integer> common_chars = new ArrayList<>();
        StringBuilder vehicalVin = new StringBuilder();

        String workingData = getResult();
        Log.d("GeneralOBD", "VIN: WorkingData:" + workingData );
        FileLog.writeFile(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        FileLog.writeFile("VIN: WorkingData:" + workingData);
        FileLog.writeFile(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // Each element is one line of the reply, and its tokens are separated by single spaces.
        String [] split = workingData.split("\r");

        // For protocol numbers 6 and up, every line is read the same way: its first token is
        // dropped and the remaining tokens are hex bytes.
        if(ObdProtocol.protocol_number >= 6)
        {
            Log.d("test", "Split number "+split.length );
            FileLog.writeFile("Split number "+split.length);
            // Fewer than four lines is treated as no VIN.
            if(split.length < 4)
            {
                vin = noVin;
                return;
            }
            for(i = 0; i<split.length; i++)
            {
                String [] split_2 = split[i].split(" ");
                for(int j = 1; j<split_2.length; j++)
                {
                    // Integer.decode turns "0x41" into 65, which becomes 'A'. A token that is not
                    // hex throws NumberFormatException out of this method.
                    common_chars.add(Integer.decode("0x"+split_2[j]));
                }
            }
            for (int utf : common_chars) {
                vehicalVin.append((char) utf);
            }
            vin = vehicalVin.toString();
            // Only the last 17 characters are kept, so any extra leading bytes are dropped.
            if(vin.length() > 17)
            {
                vin = vin.substring(vin.length()-17);
            }
            // A result made entirely of 0xFF characters or entirely of '0' characters counts as no
            // VIN.
            if(vin.equals("\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF") || vin.equals("00000000000000000")){
                vin = noVin;
            }
            if(vin.length() < 3){
                vin = noVin;
            }
            Log.e("vin", "vin 6 result "+vin);
            FileLog.writeFile("VIN: result:" + vin);
        }
        else
        {
            FileLog.writeFile("-.-.-.- Split for vin is: "+split.length);
            Log.e("vin", "split length "+split.length);
            // Other protocols need at least three elements, and the first element is skipped
            // entirely.
            if(split.length <= 2)
            {
                vin = noVin;
                return;
            }
            for(i=1; i<split.length; i++)
            {

                    String [] split_2 = split[i].split(" ");
                    // The second element gives only its last token, the third gives tokens from
                    // index 3 on, and later ones give all but their first token. For example, a
                    // third element "49 02 01 31 47 31" contributes "1G1".
                    if(i == 1) {
                        common_chars.add(Integer.decode("0x"+split_2[split_2.length - 1]));
                    }
                    else if(i == 2)
                    {
                        for(int j = 3; j<split_2.length; j++)
                        {
                            common_chars.add(Integer.decode("0x"+split_2[j]));
                        }
                    }
                    else if(i>=3)
                    {
                        for(int j = 1; j<split_2.length; j++)
                        {
                            common_chars.add(Integer.decode("0x"+split_2[j]));
                        }
                    }

            }
            for (int utf : common_chars) {
                vehicalVin.append((char) utf);
            }
            // Unlike the branch above, this result is neither cut to 17 characters nor checked for
            // a minimum length.
            vin = vehicalVin.toString();
            if(vin.equals("\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF\u00FF") || vin.equals("00000000000000000")){
                vin = noVin;
            }
            Log.e("vin", "vin result "+vin);
            FileLog.writeFile("VIN: result:" + vin);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        // Null if performCalculations has not run yet.
        return vin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fillBuffer() {
    }

    /**
     * <p>Getter for the field <code>vin</code>.</p>
     *
     * @return a {@link String} object.
     */
    public String getVin(){
        return vin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.VIN_CODE.getValue();
    }
}

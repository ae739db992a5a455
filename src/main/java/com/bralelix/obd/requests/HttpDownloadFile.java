/*
 * Downloads a URL to a local file in two steps. doInBackground streams the body into a file with a
 * .tmp suffix and returns the final path. onPostExecute, on the UI thread, then renames the
 * temporary file to that path and makes it readable. Because the body goes to a temporary name
 * first, a download that fails midway never writes to the final path.
 */
package com.bralelix.obd.requests;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloadFile extends AsyncTask<String, Void, String> {
    private final static String EXTENSION_TMP = ".tmp";

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(String... f_url) {
        // Arguments must be exactly the URL, the directory and the file name; any other count
        // returns null and nothing is written.
        if (f_url != null && f_url.length == 3) {
            String linkServer = f_url[0];
            String dirLocalFileComplete = f_url[1];
            String pathCompleteLocalFile = f_url[2];
            String pathCompleteLocalFileTmp= f_url[2] + EXTENSION_TMP;

            try {
                URL url = new URL(linkServer);
                URLConnection conn = url.openConnection();
                //Checks if temporal file exists
                File tmpFile = new File(dirLocalFileComplete, pathCompleteLocalFileTmp);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                InputStream input = conn.getInputStream();
                OutputStream output = new FileOutputStream(tmpFile);
                byte data[] = new byte[4096];

                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                input.close();
                output.close();
            } catch (IOException e) {
                Log.e("audio", String.valueOf(e.getMessage()));
                return null;
            }

            // The returned path is directory + separator + name, so adding .tmp in onPostExecute
            // names the file written above; e.g. "/data/x" and "a.mp3" give "/data/x/a.mp3" and
            // "/data/x/a.mp3.tmp".
            return dirLocalFileComplete + File.separator + pathCompleteLocalFile;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            File tempFile = new File(path + EXTENSION_TMP);
            if (tempFile.exists()) {
                File destFile = new File(path);
                tempFile.renameTo(destFile);
                destFile.setReadable(true);
            }
        }
    }
}

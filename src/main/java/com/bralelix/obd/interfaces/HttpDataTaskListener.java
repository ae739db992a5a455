/*
 * Callbacks that report an HttpTask's success or failure along with a message string.
 */
package com.bralelix.obd.interfaces;

import com.bralelix.obd.requests.HttpTask;

public interface HttpDataTaskListener {
    void onHttpTaskDataComplete(HttpTask task, String outMsg);
    void onHttpTaskDataError(HttpTask task, String outMsg);
}

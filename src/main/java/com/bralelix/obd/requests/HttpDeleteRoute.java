/*
 * Reports the outcome of a route deletion request to the listener without reading the response
 * body. setId and getId only store and return a value, which can be read from the task passed to
 * the listener.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.interfaces.HttpDataTaskListener;

public class HttpDeleteRoute extends HttpTask {

    private HttpDataTaskListener listener;
    private String id;


    /**
     *
     * @param listener the HTTP task listener
     */
    public HttpDeleteRoute(HttpDataTaskListener listener, String method) {
        super(method);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            if (httpParser.hasError()) {
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    listener.onHttpTaskDataError(this, getErrorMsgForParams());
                } else if (httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
                    listener.onHttpTaskDataError(this,httpParser.getResponse());
                }
                else {
                    listener.onHttpTaskDataError(this, null);
                }
            } else {
                // Any response the parser accepts counts as success; the body is not inspected.
                listener.onHttpTaskDataComplete(this, null);
            }

        }else {
            // Unlike the other error paths, a false result is reported with the fixed text "result
            // is false".
            listener.onHttpTaskDataError(this, "result is false");
        }

    }




    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

}

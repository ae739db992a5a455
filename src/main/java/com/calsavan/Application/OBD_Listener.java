/*
 * Callbacks for a connection's outcome, version on success, received JSON objects, write results,
 * and connection loss.
 */
package com.calsavan.Application;

import org.json.JSONObject;

public interface OBD_Listener {
	public void onConnectFailed();
	public void onSuccess(String sVer);
	public void onRecv(JSONObject JObj);
	public void onWriteFailed();
	public void onWriteRecv(String sData);
	public void onConnectLost();
}

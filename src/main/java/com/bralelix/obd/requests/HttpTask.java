/*
 * Base for the server requests: an AsyncTask that builds a GET, POST, PUT or DELETE with Apache
 * HttpClient from the method string, sends it off the UI thread, and wraps the response in an
 * HttpParser. doInBackground returns false on any send failure and true once the parser was built.
 * The subclasses shown override onPostExecute and read httpParser only when that flag is true.
 * setContext, if used, must be called before execute, since the context is handed to the parser
 * during the background send.
 */
package com.bralelix.obd.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bralelix.obd.files.FileLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Clase para recoger los datos del app y hacer la peticion al servidor
 */
public class HttpTask extends
		AsyncTask<List<NameValuePair>, Integer, Boolean> { //Android will call doInBackground function

	private Context context;
	private DefaultHttpClient httpClient;
	/**
	 * Compared with "post", "put" and "delete"; any other value is sent as GET.
	 */
	private String method;
	private HttpGet httpGet;
	private HttpPost httpPost;
	private HttpPut httpPut;
	private HttpDelete httpDelete;
	protected HttpResponse httpResponse;
	/**
	 * Stays unset when the send fails before a response is read.
	 */
	protected HttpParser httpParser;
	private boolean showLogs;

	public HttpTask(String method) {
		super();
		this.method = method;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	// Sends the request in the background; params[0] holds the URL, params[1] the request parameters
	@Override
	protected Boolean doInBackground(List<NameValuePair>... params) {
		// params must hold at least two lists: the value of the first pair in params[0] is the
		// URL, and params[1] holds the request fields.
		return sendData(params);
	}

	// Sends the information to the server and keeps the response for the parser
	private Boolean sendData(List<NameValuePair>... params) {
		this.showLogs = false;
		this.httpClient = new DefaultHttpClient();

		// Separating the parameters ---> url params
		List<NameValuePair> urlParams = params[0];
		List<NameValuePair> contentParams = params[1];
		
		// Extra file logging is turned on only when the fields contain obd_link equal to "1" or
		// "3".
		for (int i = 0; i < contentParams.size(); i++) {
			if(contentParams.get(i).getName().equals("obd_link") && ( 
					contentParams.get(i).getValue().equals("1") || 
					contentParams.get(i).getValue().equals("3")) ){				
					this.showLogs = true;
			}						
		}

		// We need to know if it's post, put, delete or get
		if (this.method.equals("post")) {
			if(this.showLogs){
				Log.e("app","Route will be sent as a POST");
				FileLog.writeFile("Route will be sent as a POST");
			}
			this.httpPost = new HttpPost(urlParams.get(0).getValue()); // Prepare the URL
		} else if (this.method.equals("put")) {
			this.httpPut = new HttpPut(urlParams.get(0).getValue()); // Prepare the URL
		} else if(this.method.equals("delete")){
			String url = urlParams.get(0).getValue();
			// DELETE and GET carry the fields in the query string, form-encoded: fields a=1 and
			// b="x y" give url?a=1&b=x+y. POST and PUT send them in the body instead.
			url += "?" + URLEncodedUtils.format(contentParams, "utf-8");
			this.httpDelete = new HttpDelete(url);
		}else {
			String url = urlParams.get(0).getValue();
			url += "?" + URLEncodedUtils.format(contentParams, "utf-8");
			this.httpGet = new HttpGet(url); //Prepare the URL
		}
		// When the request data is prepared we can send it
		if(this.showLogs){
			FileLog.writeFile("Params prepared to send in the request data");
		}
		try {
			if (this.method.equals("post")) {
				// The body is form-encoded as UTF-8, the same encoding the query string uses for
				// GET and DELETE.
				this.httpPost.setEntity(new UrlEncodedFormEntity(contentParams,
						"UTF-8"));
				if(this.showLogs){
					FileLog.writeFile("POST sending");
				}
				this.httpResponse = this.httpClient.execute(this.httpPost); // Send the data
				if(this.showLogs){
					FileLog.writeFile("POST sent");
				}
				
			} else if (this.method.equals("put")) {
				this.httpPut.setEntity(new UrlEncodedFormEntity(contentParams,
						"UTF-8"));
				this.httpResponse = this.httpClient.execute(this.httpPut); // Send the data
			}else if(this.method.equals("delete")){
				this.httpResponse = this.httpClient.execute(this.httpDelete); // Send the data
			} else {
				if(this.showLogs){
					FileLog.writeFile("GET sending");
				}
				this.httpResponse = this.httpClient.execute(this.httpGet); // Send the data
				if(this.showLogs){
					FileLog.writeFile("GET sent");
				}
			}
			
			Log.e("oo", "oo "+this.httpResponse.getStatusLine().getStatusCode());
			// Read the response
			if(this.showLogs){
				FileLog.writeFile("Status: "+ this.httpResponse.getStatusLine().getStatusCode());
			}
			// Building the parser reads the response; it sits inside the try, so its failures also
			// end in false.
			this.httpParser = new HttpParser(this.httpResponse, this.context);
			if(this.showLogs){
				FileLog.writeFile("Response:"+ this.httpParser.getResponse());
			}
			
		} catch (ClientProtocolException e) {
			// This handler comes before the IOException handler because ClientProtocolException is
			// a subclass of it. Every handler logs to file and Logcat, returns false, and leaves
			// httpParser unset.
			FileLog.writeFile("Error sending request ClientProtocolExpection");
			FileLog.writeFile("Message: "+e.getMessage());
			FileLog.writeFile("Stack: "+Log.getStackTraceString(e));
			Log.e("app",String.valueOf(e.getMessage()));
			return false;
		} catch (IOException e) {
			FileLog.writeFile("Error sending request IOException");
			FileLog.writeFile("Message: "+e.getMessage());
			FileLog.writeFile("Stack: "+Log.getStackTraceString(e));
			Log.e("app",String.valueOf(e.getMessage()));
			return false;
		} catch (Exception e) {
			FileLog.writeFile("Error sending request General");
			FileLog.writeFile("Message: "+e.getMessage());
			FileLog.writeFile("Stack: "+Log.getStackTraceString(e));
			Log.e("app",String.valueOf(e.getMessage()));
			return false;
		}
		
		if(this.showLogs){
			FileLog.writeFile("Ruta OK... Going to parser");
		}
		
		return true;
	}

	protected String getErrorMsgForParams() {
		// Spanish text is returned only when the device's default language is "es"; every other
		// language gets English.
		if(Locale.getDefault().getLanguage().equals("es")){
			return "Ha habido un error con alguno de los parametros en la petición.";
		}else{
			return "There was an error with some parameters of the request";
		}
	}
}

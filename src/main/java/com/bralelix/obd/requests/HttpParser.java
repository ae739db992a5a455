/*
 * Classifies a finished HttpResponse once, in the constructor, into an error flag, an error code
 * and a response string that the request tasks read back. Status 200 gives no error with the body
 * as text, and 422 gives a parameter error that carries the body. 401 gives a login error with a
 * localized message and logs out the stored user, and any other status gives a generic error. For
 * every status other than 200, a numeric code in a JSON body can then replace the message and, for
 * code 1, force a logout.
 */
package com.bralelix.obd.requests;

import android.content.Context;
import android.util.Log;

import com.bralelix.obd.static_classes.LogOutUser;
import com.bralelix.obd.storage.DatabaseStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class HttpParser
{
	/**
	 * The codes are only compared, never shown. ERROR_UNKNOWN stays the code after a readable 200,
	 * where hasError is false and the code goes unchecked.
	 */
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NOT_OK = 2;
    public static final int ERROR_LOGIN = 3;
    public static final int ERROR_PARAMS = 4;

	// Atributos
	private boolean error = true;
	private int errorCode = ERROR_UNKNOWN;
    /**
     * Holds the body text for 200 and 422, or a localized message after a 401 or a recognized
     * code; otherwise it is null.
     */
    private String response;

   	/**
	 * Instantiates a new HTTP parser.
	 *
	 * @param httpResponse the HTTP response
	 */
	public HttpParser(HttpResponse httpResponse, Context context) {
        if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            error = false;
            response = this.responseToString(httpResponse);

            // A 200 whose body cannot be read is turned back into an error with ERROR_NOT_OK.
            if(response == null) {
                Log.d("request", "Response null, giving error");
                error = true;
                errorCode = ERROR_NOT_OK;
            }
        }else if(httpResponse.getStatusLine().getStatusCode() == 422)
        {
            errorCode = ERROR_PARAMS;
            response = this.responseToString(httpResponse);

        }
        else if(httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
            errorCode = ERROR_LOGIN;
            if(Locale.getDefault().getLanguage().equals("es")) {
                response = "El email o la contraseña introducida no son correctos";
            }
            else{
                response = "The email or the password are not correct";
            }

            // A 401 clears the stored login flag and API key and stops services before any caller
            // sees the result.
            DatabaseStorage myDb = new DatabaseStorage(context);
            myDb.updateConfigParameter("isuserlogged",0);
            myDb.updateConfigParameter("api_key","");
            LogOutUser.removeServices(context);
        }
        else {
            errorCode = ERROR_NOT_OK;
        }

        // For any status other than 200, a numeric "code" in the body can replace the message set
        // above. A 422 body has already been read into response, and can be read only once.
        if(httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)
            checkIfCodeInResponse(errorCode == ERROR_PARAMS ? response : responseToString(httpResponse),context);


	}


    /**
     * Returns without change when the body is null, is not JSON, or has a code that is not an
     * integer. Codes 0 to 4 pick a localized message, and other values leave response as it was.
     * On a 422, a recognized code replaces the raw body, so callers that parse getResponse as JSON
     * get the message text instead. Example: a 500 with {"code":1} ends as ERROR_LOGIN with the
     * user logged out.
     */
    private void checkIfCodeInResponse(String myResponse, Context context){
        int myCode = -1;

        try {
            JSONObject jObject = new JSONObject(myResponse);

            if (jObject.has("code")){
                myCode= jObject.getInt("code");
            }
        }catch(Exception e) {
            return;
        }

        if (myCode != -1) {

            // Only code 1 changes errorCode or stored state; codes 0, 2, 3 and 4 change only the
            // message.
            if (myCode == 0) {

                if(Locale.getDefault().getLanguage().equals("es")){
                    response = "La petición no ha podido realizarse porque falta algún dato";
                } else {
                    response = "The request is missing some parameter";
                }

            } else if (myCode == 1) {

                if(Locale.getDefault().getLanguage().equals("es")) {
                    response = "El email o la contraseña introducida no son correctos";
                }
                else{
                    response = "The email or the password are not correct";
                }

                DatabaseStorage myDb = new DatabaseStorage(context);
                myDb.updateConfigParameter("isuserlogged",0);
                myDb.updateConfigParameter("api_key","");
                LogOutUser.removeServices(context);
                errorCode = ERROR_LOGIN;

            } else if (myCode == 2) {

                if(Locale.getDefault().getLanguage().equals("es")){
                    response = "El uuid no existe en la base de datos. Necesita reinstalar la aplicación para superar este problema";
                } else {
                    response = "The uuid doesn't exist in the database. You need to reinstall the application.";
                }

            }
            else if (myCode == 3) {

                if(Locale.getDefault().getLanguage().equals("es")){
                    response = "El periodo de 10 días ha pasado y no se ha verificado este email. Para usar esta cuenta, necesita verificarlo";
                } else {
                    response = "The ten days period is over. You need to verify this email before you can access with this account";
                }

            }
            else if (myCode == 4) {

                if (Locale.getDefault().getLanguage().equals("es")) {
                    response = "Ha habido un problema con la clave de seguridad. Por favor, espere unos segundos y vuelva a intentarlo";
                } else {
                    response = "There was an error with the security code. Please wait a few seconds and try again";
                }
            }
        }
    }

    /**
     * Joins the lines with no separator, so newlines in the body are dropped; returns null if the
     * entity is missing or reading fails.
     */
    private String responseToString(HttpResponse response)
    {
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // Consuming Response
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

        } catch (Exception e) {
            Log.d("app", String.valueOf(e.getMessage()));
            return null;
        }

        return sb.toString();
    }

    public boolean hasError()
	{
		return error;
	}

    public String getResponse()  { return response; }

	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

}

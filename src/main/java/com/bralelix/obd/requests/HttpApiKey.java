/*
 * Handles the response of a request that returns an API key. Once the inherited task finishes,
 * onPostExecute sorts the outcome into either an error or a completion report to the listener.
 * parse reads api_key, confirmed_at and created_at from the object found under keyValue, and
 * parseError turns a failing body into a single user message. The raw body is kept so
 * getMatFromResponse can later read license_plate from that same object. The getters hold parsed
 * values only after onPostExecute has run.
 */
package com.bralelix.obd.requests;

import android.util.Log;

import com.bralelix.obd.interfaces.HttpDataTaskListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiKey extends HttpTask {

    private HttpDataTaskListener listener;
    private String apikey;
    /**
     * Name of the top-level JSON member whose object holds the key fields; both parse and
     * getMatFromResponse look under it.
     */
    private String keyValue;
    private String confirmed_at;
    private String created_at;
    private String error;
    /**
     * Last body handed to parse; getMatFromResponse parses it again, so it stays null until a
     * successful response has reached parse.
     */
    private String responseSaved;

    /**
     * Instantiates a new API key request task.
     *
     * @param listener the HTTP task listener
     * @param keyValue the key of the JSON object holding the data in the response
     */
    public HttpApiKey(HttpDataTaskListener listener, String keyValue, String method) {
        super(method);
        this.listener = listener;
        this.keyValue = keyValue;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The dates are set to empty before any outcome is handled, so on every error path the
        // getters return empty strings rather than null.
        created_at = "";
        confirmed_at = "";

        if (result) {
            if (httpParser.hasError()) {
                // Only a parameter error has its body turned into a message here; other parser
                // errors pass the parser's response text straight on, which may be a prepared
                // message or null.
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    error = parseError(httpParser.getResponse());
                    listener.onHttpTaskDataError(this, error);
                } else {
                    listener.onHttpTaskDataError(this,httpParser.getResponse());
                }
            } else {
                // Completion is reported only when a key was found. Otherwise parse has reported
                // the error.
                if (parse(httpParser.getResponse()) != null)
                    listener.onHttpTaskDataComplete(this, null);
            }
        }else {
            // A false result is reported with a null message, and httpParser is not consulted.
            listener.onHttpTaskDataError(this, null);
        }
    }

    /**
     * Parse.
     *
     * @param response the response
     */
    private String parse(String response) {
        String msg = null;

        responseSaved = response;

        try {
            JSONObject jObject = new JSONObject(response);
                    // Throws when keyValue is absent, which sends the whole body to parseError
                    // through the catch below.
                    jObject = jObject.getJSONObject(keyValue);
            apikey = null;
            apikey = jObject.getString("api_key");
            confirmed_at = jObject.getString("confirmed_at");
            created_at = jObject.getString("created_at");
            // The key is returned as well as stored, so a non-null result tells onPostExecute the
            // parse worked; if confirmed_at or created_at is missing, the catch runs with apikey
            // already set and msg still null.
            msg = jObject.getString("api_key");

        } catch (Exception e) {
            // The listener is told of the failure here, because onPostExecute makes no call of its
            // own when parse returns null.
            listener.onHttpTaskDataError(this, parseError(response));
        }
        return msg;
    }

    /**
     * Tries messages in order: an email array, then a password member, then a plate-specific or
     * generic text chosen by locale. Example: {"email":["is taken"]} gives "Error: Email is
     * taken". A body that is not JSON at all returns null, because the second constructor throws a
     * JSONException while jsonRespRegister is still null.
     */
    private String parseError(String response) {
        String msgError = null;
        JSONObject jsonRespRegister = null;
        try {
            jsonRespRegister = new JSONObject(response);

            Log.e("app","json: "+jsonRespRegister);
            msgError = jsonRespRegister.getString("email");
            msgError = fomartJsonString(msgError);
            // The array's first element replaces the stripped text from the line above; if email
            // is a plain string this throws, and the password branch runs instead.
            msgError = jsonRespRegister.getJSONArray("email").get(0).toString();
            if(msgError == null){}else{ msgError="Error: Email "+msgError;}
            return msgError;
        } catch (Exception e) {
            try {
                jsonRespRegister = new JSONObject(response);
                // password is read as text, so an array such as ["too short"] is stripped by
                // fomartJsonString, giving "Error: Password too short".
                msgError = jsonRespRegister.getString("password");
                msgError = fomartJsonString(msgError);
                if(msgError == null){}else{ msgError="Error: Password "+msgError;}

                return msgError;
            } catch (JSONException e1) {
                if(jsonRespRegister == null){
                    return null;
                }
                else{
                    // Reached when the body is JSON but has no password member; the dotted name is
                    // looked up as a single literal key.
                    if(jsonRespRegister.has("profile.license_plate")){
                        if(Locale.getDefault().getLanguage().equals("es")){
                            return "La matrícula no es válida";
                        }
                        else{
                            return "The number plate is not valid";
                        }
                    }
                    else {
                        if (Locale.getDefault().getLanguage().equals("es")) {
                            return "Error en alguno de los parametros introducidos.";
                        } else {
                            return "Error in some of the parameters passed";
                        }
                    }

                }
            } catch (Exception e1) {
                // Handles any exception other than JSONException from the password branch and
                // returns a generic processing message.
                if(Locale.getDefault().getLanguage().equals("es")) {
                    return "Error al procesar la respuesta del servidor";
                }
                else{
                    return  "Error while processing the response from the server";
                }
            }

        }

    }

    public String getApiKey(){
        return apikey;
    }

    public String getConfirmedAt(){
        return confirmed_at;
    }

    public String getCreatedAt(){
        return created_at;
    }

    /**
     * Reads license_plate under keyValue from the saved body. It returns null when the member is
     * missing or no body was saved, and in that case the parseError result is discarded.
     */
    public String getMatFromResponse(){
        String mat= null;

        try {
            JSONObject jObject = new JSONObject(responseSaved);
            jObject = jObject.getJSONObject(keyValue);
            mat = jObject.getString("license_plate");
        }
        catch (Exception e) {
            parseError(responseSaved);
        }

        return mat;
    }

    /**
     * Removes the [" and "] pairs, which fully unwraps a one-element string array; with more
     * elements the inner quotes and commas stay, e.g. ["a","b"] becomes a","b.
     */
    private String fomartJsonString(String jsonString){
        jsonString = jsonString.replace("[\"", "");
        jsonString = jsonString.replace("\"]", "");
        return  jsonString;
    }

}

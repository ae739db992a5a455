/*
 * Turns a customer-profile response into a CustomerProfile model and reports the outcome to the
 * listener. onPostExecute routes parser errors by code and, on success, calls parse. parse
 * requires a customer_profile object and then fills each field on its own, using a default
 * whenever a member is missing or has the wrong type. After completion is reported, the caller
 * reads the model through getCustomerProfile.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.CustomerProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCustomerProfile extends HttpTask {

    private HttpDataTaskListener listener;
    /**
     * Null until parse finds customer_profile; each parse replaces it with a fresh object.
     */
    private CustomerProfile customer;

    private String error;

    /**
     *
     * @param listener the HTTP task listener
     */
    public HttpCustomerProfile(HttpDataTaskListener listener, String method) {
        super(method);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            if (httpParser.hasError()) {
                // Parameter errors use the inherited getErrorMsgForParams, login errors pass on
                // the parser's prepared message, and every other code is reported with null.
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    listener.onHttpTaskDataError(this, getErrorMsgForParams());
                } else if (httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
                    listener.onHttpTaskDataError(this,httpParser.getResponse());
                }
                else {
                    listener.onHttpTaskDataError(this, null);
                }
            } else {

                // parse reports its own failure, so completion is sent only when it returns a
                // non-null value.
                if (parse(httpParser.getResponse()) != null)
                    listener.onHttpTaskDataComplete(this, null);
            }
        }else {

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

        try {

            JSONObject jObject = new JSONObject(response);
            // A missing customer_profile is the only lookup that fails the whole parse; its
            // JSONException goes to the outer catch.
            jObject = jObject.getJSONObject("customer_profile");
            customer = new CustomerProfile();

            // Each member is read inside its own try, so one bad value cannot stop the rest;
            // numeric members fall back to 0 and text members to null.
            try{
                customer.setId(jObject.getInt("id"));
            } catch (Exception e) {
                customer.setId(0);
            }

            try{
                customer.setEmail(jObject.getString("email"));
            } catch (Exception e) {
                customer.setEmail(null);
            }

            try{
                customer.setName(jObject.getString("name"));
            } catch (Exception e) {
                customer.setName(null);
            }

            try{
                customer.setLastname(jObject.getString("lastname"));
            } catch (Exception e) {
                customer.setLastname(null);
            }

            try{
                customer.setVehicleTypeId(jObject.getInt("vehicle_type_id"));
            } catch (Exception e) {
                customer.setVehicleTypeId(0);
            }

            try{
                customer.setCarMakeId(jObject.getInt("car_make_id"));
            } catch (Exception e) {
                customer.setCarMakeId(0);
            }

            try{
                customer.setCarModelId(jObject.getInt("car_model_id"));
            } catch (Exception e) {
                customer.setCarModelId(0);
            }

            try{
                customer.setLicensePlate(jObject.getString("license_plate"));
            } catch (Exception e) {
                customer.setLicensePlate(null);
            }

            try{
                customer.setFuel(jObject.getInt("fuel"));
            } catch (Exception e) {
                customer.setFuel(0);
            }

            try{
                customer.setCurrentKilometers(jObject.getInt("current_kilometers"));
            } catch (Exception e) {
                customer.setCurrentKilometers(0);
            }

            try{
                customer.setAnnualKilometers(jObject.getInt("annual_kilometers"));
            } catch (Exception e) {
                customer.setAnnualKilometers(0);
            }

            try{
                customer.setPartnerId(jObject.getInt("partner_id"));
            } catch (Exception e) {
                customer.setPartnerId(0);
            }

            try{
                customer.setTermsVersionId(jObject.getInt("terms_version_id"));
            } catch (Exception e) {
                customer.setTermsVersionId(0);
            }

            // The two date members fall back to an empty string instead of null, unlike the other
            // text members.
            try{
                customer.setConfirmed_at(jObject.getString("confirmed_at"));
            } catch (Exception e) {
                customer.setConfirmed_at("");
            }

            try{
                customer.setCreated_at(jObject.getString("created_at"));
            } catch (Exception e) {
                customer.setCreated_at("");
            }

            // Any non-null value means success to onPostExecute; the text itself is never read.
            msg = "OK";
        } catch (JSONException e) {
            GlobalData.printConsole("JSON error en customer profile");
            GlobalData.printConsole(e.toString());
            listener.onHttpTaskDataError(this, null);
        }
        return msg;
    }

    public CustomerProfile getCustomerProfile(){
        return customer;
    }

}

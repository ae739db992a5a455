/*
 * Static helpers that send analytics to Mixpanel. Each method fetches the shared MixpanelAPI
 * instance for one fixed token, writes events or people-profile properties, then calls flush so
 * the data is queued for upload at once rather than batched. Timestamps are local device time
 * formatted as yyyy-MM-dd'T'HH:mm:ss. Methods that call identify tie the properties written after
 * them to the given email.
 */
package com.bralelix.obd.mixpanel;

import android.content.Context;

import com.bralelix.obd.models.Track;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixpanelHelper {

    /**
     * Every method passes this same token to MixpanelAPI.getInstance, so all data goes to one
     * project.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Adds one to the rutas_drivepro_android counter and stamps fecha_ultima_ruta with the current
     * time; the Track argument is not read here.
     */
    public static void addNewRouteToUser(Context paramContext, Track paramTrack){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);

        // The pattern has no zone field and SimpleDateFormat uses the device's default zone, so
        // the stored text is local time with no offset.
        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date fecha = new Date();
        String fechaCortaComoCadena = formateador.format(fecha);
        mMixpanel.getPeople().increment("rutas_drivepro_android", 1);
        mMixpanel.getPeople().set("fecha_ultima_ruta", fechaCortaComoCadena);
        mMixpanel.flush();
    }

    /**
     * Sends a named event with no properties (null) and flushes.
     */
    public static void addNewEvent(Context paramContext, String paramEvent){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);
        mMixpanel.track(paramEvent, null);
        mMixpanel.flush();
    }

    public static void registerNewuser(Context paramContext, String paramUserEmail){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);
        // identify must run before the set calls so that $email and $name land on this user's
        // profile; both are set to the email.
        mMixpanel.getPeople().identify(paramUserEmail);
        mMixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
        mMixpanel.getPeople().set("$email", paramUserEmail);
        mMixpanel.getPeople().set("$name", paramUserEmail);
        mMixpanel.flush();
    }

    /**
     * Records the current time as ultimo_login on every call; primer_login is written only when
     * isFirstExecution is true.
     */
    public static void createLoginForUser(Context paramContext, boolean isFirstExecution){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);


        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date fecha = new Date();
        String fechaCortaComoCadena = formateador.format(fecha);
        mMixpanel.getPeople().set("ultimo_login", fechaCortaComoCadena);
        if (isFirstExecution){
            // setOnce leaves an existing primer_login untouched, so a repeated first-execution
            // flag cannot move the first-login date.
            mMixpanel.getPeople().setOnce("primer_login", fechaCortaComoCadena);
        }
        mMixpanel.flush();
    }

    public static void addPropertyToUser(Context paramContext, String paramProperty, String paramValue){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);
        mMixpanel.getPeople().set(paramProperty, paramValue);
        mMixpanel.flush();
    }

    /**
     * Copies the strings into a JSONArray in list order and sets it as a single people property; a
     * null list throws from the for loop.
     */
    public static void addListPropertyToUser(Context paramContext, String paramProperty, ArrayList<String> paramList){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);
        JSONArray jNeeds = new JSONArray();
        for (String myString: paramList) {
            jNeeds.put(myString);
        }
        JSONObject jsonMainObject = new JSONObject();
        try {
            jsonMainObject.put(paramProperty, jNeeds);
        } catch (Exception e){
            return;
        }
        mMixpanel.getPeople().set(jsonMainObject);
        mMixpanel.flush();
    }

    /**
     * Null or empty lists return before any Mixpanel call; otherwise the list is stored through
     * addListPropertyToUser and fecha_ultimo_dtc_error is stamped, with one flush after each step.
     */
    public static void addListDTCs(Context paramContext, String paramProperty, ArrayList<String> paramList){
        if (paramList == null || paramList.size() == 0){
            return;
        }
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);

        addListPropertyToUser(paramContext, paramProperty, paramList);

        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date fecha = new Date();
        String fechaCortaComoCadena = formateador.format(fecha);
        mMixpanel.getPeople().set("fecha_ultimo_dtc_error", fechaCortaComoCadena);

        mMixpanel.flush();
    }

    /**
     * Identifies the profile by email first, then stores the message as posible_accidente on it.
     */
    public static void addAccidentToUser(Context paramContext, String paramUserEmail, String paramMessage){
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(paramContext, MIXPANEL_TOKEN);
        mMixpanel.getPeople().identify(paramUserEmail);
        mMixpanel.getPeople().set("posible_accidente", paramMessage);
        mMixpanel.flush();
    }


}

package com.bralelix.obd.requests;

import android.location.Location;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Workshop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase hereda de <code>HttpTask</code>
 * y obtiene el listado de talleres de la api.
 *
 */
public class HttpWorkshop extends HttpTask {
	private HttpDataTaskListener listener;	
	private Location locationUser;
	private ArrayList<Workshop> listWorkshop;
	private String error;

	/**
	 * 
	 * @param listener : HttpDataTaskListener
	 * @param method : post or get
	 * @param locationUser : para guardar y poner las distancias
	 */
	public HttpWorkshop(HttpDataTaskListener listener,String method,Location locationUser) {
		// The method string is handed to HttpTask unchanged; the constructor does not check it.
		super(method);
		this.listener=listener;
		this.locationUser=locationUser;
	}
	/*
	 * Callback después de ejecutar la petición
	 * notifica al listener si fue correcta o hubo un error
	 */
	@Override
	protected void onPostExecute(Boolean result){
		super.onPostExecute(result);
		// A false result means the request itself failed, so the listener gets a null message.
		if(result){			
			if(httpParser.hasError()){
				// 4 = error de parametros
				if(httpParser.getErrorCode() == HttpParser.ERROR_PARAMS)
					listener.onHttpTaskDataError(HttpWorkshop.this,getErrorMsgForParams());
				// 3 = se devuelve la respuesta como mensaje de error
				else if(httpParser.getErrorCode() == HttpParser.ERROR_LOGIN)
					listener.onHttpTaskDataError(HttpWorkshop.this,httpParser.getResponse());
				else
					listener.onHttpTaskDataError(HttpWorkshop.this,null);
			}else{
				// parse ya notifica el error si el json no es válido
				if(parse(httpParser.getResponse()) != null)
					listener.onHttpTaskDataComplete(HttpWorkshop.this,null);					
			}
						
		}else{
			listener.onHttpTaskDataError(HttpWorkshop.this,null);
		}
	}
	/**
	 * Parsea el json para obtener la lista de talleres
	 * @param json respuesta de la api
	 * @return "OK" o null si hubo un error
	 */
	private String parse(String json){		
		// The list is replaced before parsing, so after a failed parse getListWorkshop returns
		// only the entries read before the error, never the previous result.
		listWorkshop= new ArrayList<Workshop>();
		try {
			JSONObject jWorkshopResponse = new JSONObject(json);
			JSONArray jWorkshops = jWorkshopResponse.getJSONArray("garages");	
			Workshop workshop = null;
			JSONObject jWorkshop = null;
			listWorkshop = new ArrayList<Workshop>();		
			for (int i = 0; i < jWorkshops.length(); i++) {
				workshop = new Workshop();
				jWorkshop = jWorkshops.getJSONObject(i);					
				// A missing name, address or coordinate throws JSONException and aborts the whole
				// list.
				workshop.setName(jWorkshop.getString("name"));
				workshop.setAddress(jWorkshop.getString("address"));
				//Si el usuario desea consultar los talleres sin proporcionar su ubicación,
				//se usará "??" en vez de un número.
				if(locationUser==null){
					workshop.setDistance("??");
				}
				else{
					// The provider name is left empty because only the coordinates are used, for
					// distanceTo.
					Location locationWorkshop=new Location("");
					locationWorkshop.setLatitude(jWorkshop.getDouble("latitude"));
					locationWorkshop.setLongitude(jWorkshop.getDouble("longitude"));
					float distance=locationUser.distanceTo(locationWorkshop);
					// Distances of zero or less are shown as a plain "0", without a decimal.
					if(distance<=0){
						workshop.setDistance("0");
					}
					else{
						//Se convierte a kilometros
						distance=(float)(distance/1000.0d);
						// The distance is in metres from distanceTo. For example, 2345 m becomes
						// 2.345 km and is shown as "2.3". The default locale is used, so the
						// separator may be a comma.
						workshop.setDistance(String.format("%.1f",distance));
					}
				}
				listWorkshop.add(workshop);
				
			}
			return "OK";
		}catch(JSONException e){
			GlobalData.printConsole("JSON error");
			GlobalData.printConsole(e.toString());
			// The error is reported here, so onPostExecute must not report it again when this
			// returns null.
			listener.onHttpTaskDataError(HttpWorkshop.this,null);
			return null;
		}

	}	
	
	
	
	/**
	 * Obtiene la lista de talleres
	 * @return lista de talleres
	 */
	public ArrayList<Workshop> getListWorkshop() {
		return listWorkshop;
	}
	
	
	
}

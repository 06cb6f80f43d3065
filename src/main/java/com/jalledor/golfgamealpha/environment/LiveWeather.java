package com.jalledor.golfgamealpha.environment;

import android.os.AsyncTask;
import android.util.JsonReader;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*
 * this class is responsible for retrieving wind data for a given
 * coordinate from OpenWeatherMap, and returning a vector of wind pointing
 * in the direction of the breeze traveling
 */

public class LiveWeather extends AsyncTask<Void,Void,Void> {

	public static final String OWM_API_KEY = "YOUR_OWM_API_KEY";
	
	public static final double MAX_WIND_MPS = 6D;
	public static final int DEFAULT_TIMEOUT_MILLIS = 5000;
	
	private LatLng coords;
	private List<Receiver> listeners;
	private int timeoutMillis;
	
	public LiveWeather (LatLng coords) {
		this(coords, DEFAULT_TIMEOUT_MILLIS);
	}
	
	public LiveWeather (LatLng coords, int timeoutMillis) {
		this.coords = coords;
		this.timeoutMillis = timeoutMillis;
		listeners = new ArrayList<Receiver>();
	}
	
	public void addReceiver (Receiver rcv) {
		listeners.add(rcv);
	}
	
	private Data getCurrentWeather () throws Exception {
		String weatherURL = "http://" + System.getProperty("owm.host", "api.openweathermap.org") + "/data/2.5/weather?appid=" + 
							OWM_API_KEY + "&lat=" + coords.latitude + "&lon=" + coords.longitude;
		// The key is masked before logging.
		Tools.logD("[weather url] " + weatherURL.replace(OWM_API_KEY, "***"));
		URL url = new URL(weatherURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);
		try {
			conn.connect();
			// HttpURLConnection returns -1 when the reply is not valid HTTP.
			if (conn.getResponseCode() == -1) {
				throw new IOException("invalid response code");
			}
			InputStream is = conn.getInputStream();
			JsonReader jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
			try {
				return parseWeatherJSON(jr);
			} finally {
				jr.close();
			}
		} finally {
			conn.disconnect();
		}
	}
	
	private Data parseWeatherJSON (JsonReader jr) {
		double windSpeed = 0.0, windDeg = 0.0;
		try {
			jr.beginObject();
			boolean hasSpd = false, hasDeg = false;
			while (jr.hasNext()) {
				String name = jr.nextName();
				if (name.equals("wind")) {
					jr.beginObject();
					while (jr.hasNext()) {
						name = jr.nextName();
						if (name.equals("speed")) {
							// Speed is clamped to MAX_WIND_MPS (6 m/s).
							windSpeed = Math.min(jr.nextDouble(),MAX_WIND_MPS);
							hasSpd = true;
						} else if (name.equals("deg")) {
							windDeg = jr.nextDouble();
							hasDeg = true;
						} else jr.skipValue();
					}
					jr.endObject();
				} else jr.skipValue();
			}
			jr.endObject();
			// Both speed and deg are required; otherwise this returns null, the same as any parse
			// error.
			if (!(hasSpd && hasDeg))
				throw new Exception("JSON content did not contain wind " +
						"speed and direction!");
		} catch (Exception e) {
			Tools.logE("error reading JSON content: " + e.getMessage());
			return null;
		}
		if (windSpeed < 0D) {
			/* negative wind speeds are rejected */
			return null;
		}
		
		Physics.Vector windVec = new Physics.Vector(0D, windSpeed, 0D);
		// OpenWeatherMap deg is where the wind comes from. Adding π makes the vector point where
		// it travels, e.g. 90° becomes π/2+π rad. A zero vector is left unrotated.
		if (windVec.magnitude() > 1e-07)
			windVec = windVec.rotateZEoN(windDeg*0.017453292519943295+Math.PI);
		Tools.logD("[LW] created wind vector " + windVec.toString());
		return new Data(windVec);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		Data weatherDat = null;
		try {
			weatherDat = getCurrentWeather();
		} catch (Exception e) {
			Tools.logE("couldn't get OWM data: " + e.getMessage());
		}
		// Every receiver is called, with null on failure.
		for (Receiver rcv : listeners) {
			rcv.receiveWeather(weatherDat);
		}
		return null;
	}
	
	public void retrieveWeather () {
		/* run on a different thread, as it takes time to connect */
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/*
	 * This class describes the data that LiveWeather results are parsed into
	 */

	public static class Data {
		
		public Physics.Vector windMPS;
		
		public Data (Physics.Vector windMPS) {
			this.windMPS = windMPS;
		}
	}
	
	/*
	 * This interface is implemented by intended receivers of LiveWeather
	 * results. The callback is executed on a background thread and gets
	 * null when no weather could be retrieved.
	 */

	public static interface Receiver {
		
		public void receiveWeather (Data weatherDat);
		
	}
	
}

/*
 * Reads the device location and reports it to the server. startLocationUpdates stores and sends
 * the last known GPS or network position, then registers for GPS updates; each later fix in
 * onLocationChanged is stored in UserSession and sent the same way as request 202. The response
 * data is saved as the user profile, and stopLocationUpdates unregisters and allows tracking to
 * start again.
 */
package work.mintalk.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import webapi.WebApiClient;
import work.mintalk.cm.common.ChatApplication;

public class LocationTracker implements LocationListener, WebApiClient.ResultListener {
    private Context context;
    private LocationManager locationManager;

    protected WebApiClient apiClient;
    private boolean tracking;

    /**
     * Builds the client with this object as its listener; tracking does not start until
     * startLocationUpdates is called.
     */
    LocationTracker(Context context){
        tracking = false;
        locationManager = null;
        apiClient = null;
        this.context = context;
        this.apiClient = new WebApiClient(context, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);

    }

    /**
     * Checks only fine location, while startLocationUpdates requires both fine and coarse.
     */
    public boolean hasLocationPermission(){
    	return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
    			== PackageManager.PERMISSION_GRANTED);
    }
    
    public boolean isTracking(){ return tracking; }
    
    public void startLocationUpdates(){
    	try{
			// Runs only while locationManager is null, so repeated calls while it is set do
			// nothing. If a permission is missing, the manager stays set with tracking false until
			// stopLocationUpdates clears it.
			if(null == locationManager){
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// GPSが有効かどうか
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					// With GPS disabled it resets and returns, leaving the manager null so a later
					// call can try again.
					stopLocationUpdates(); return;
				}
				if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(null == location){
						// Falls back to the network provider's last fix. If both are null, nothing
						// is sent, but updates are still registered.
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					if (null != location) {
						// 現在地の設定をサーバに送る
						model.UserSession.latitude = location.getLatitude();
						model.UserSession.longitude = location.getLongitude();
						Bundle params = new Bundle();
						params.putString("gps_latitude", String.valueOf(model.UserSession.latitude));
						params.putString("gps_longitude", String.valueOf(model.UserSession.longitude));
						apiClient.sendWithLoading(202, params, false, false);
					}
					// Each update is delivered to onLocationChanged.
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// 最小 1000 [ms]、5 [m] の間隔で更新
						// このメソッドで、perm for location = 確認済みです。
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 1000, 5, this);
						tracking = true;
					}
				}
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Can be called when not tracking; it then only clears the flag.
     */
    public void stopLocationUpdates(){
    	try{
	    	if(null != locationManager){
	    			locationManager.removeUpdates(this);
	    			locationManager = null;
	    	}
	    	tracking = false;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Each fix overwrites the stored coordinates and sends them as request 202.
	 */
	@Override
	public void onLocationChanged(Location location) {
		try{
			// 検出時の処理
			model.UserSession.latitude = location.getLatitude();
			model.UserSession.longitude = location.getLongitude();
			Bundle params = new Bundle();
			params.putString("gps_latitude", String.valueOf(model.UserSession.latitude));
			params.putString("gps_longitude", String.valueOf(model.UserSession.longitude));
			apiClient.sendWithLoading(202, params, false, false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// ignore
	}

	@Override
	public void onProviderEnabled(String provider) {
		// ignore
	}

	@Override
	public void onProviderDisabled(String provider) {
		// ignore
	}

	/**
	 * Only request 202 is handled; its response data is saved as the profile.
	 */
	@Override
	public void onResult(int requestId, int result, String message, JSONObject data) {
		try {
			switch (requestId){
				case 202:
					model.UserSession.saveProfile(data);
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
			Log.e("CHAT", "[Exception] onWebApiSuccess.");
		}
	}
	
	/**
	 * Failures are only logged.
	 */
	@Override
	public void onFailure(int requestId, int error, String message) {
		Log.e("CHAT", "[Exception] onWebApiError.");
	}
}

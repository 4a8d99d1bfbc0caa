/*
 * Holds the latest network location fix from a single Baidu LocationClient and hands it out as a
 * "latitude,longitude" string and an address. getPositionMgr creates the one instance and binds
 * the client on first use. requestLocation starts the client and asks for a fix.
 * MyLocationListener stores the result and stops the client when a network fix arrives, so
 * getPosition stays null until the first such fix.
 */
package com.tormevex.rtool.dushu;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class PositionMgr {

	private static PositionMgr positionMgr;
	private PositionMgr(){}
	private LocationClient client;
	private String addrInfo, position;


	/**
	 * Synchronized so only one instance is created. The Context of the first call builds the
	 * client, and Contexts passed later are ignored.
	 */
	public static synchronized PositionMgr getPositionMgr(Context c) {
		if(positionMgr == null) {
			positionMgr = new PositionMgr();
            positionMgr.bindPosition(c);
		}
		return positionMgr;
	}

    public String getPosition() {
        return position;
    }


    /**
	 * 获取地址信息
	 * */
	public String getAddrInfo() {
		return addrInfo;
	}

	/**
	 * Starts the client when it is stopped (it stops after each network fix). The result arrives
	 * asynchronously in MyLocationListener, not as a return value.
	 */
	public void requestLocation() {
        if(!client.isStarted()) {
            client.start();
        }
		client.requestLocation();
	}

	public void bindPosition(Context c) {
		MyLocationListener ml = new MyLocationListener();
		client = new LocationClient(c);
		client.registerLocationListener( ml );
		setLocationOption();
	}

	/**
	 * Address output is enabled (addrType "all" and isNeedAddress) so getAddrStr has text;
	 * coordinates come in gcj02.
	 */
	public void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");//返回的定位结果包含地址信息
		option.setCoorType("gcj02");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);//打开gps
        // After start, fixes repeat every 5000 ms until a network fix stops the client.
        option.setScanSpan(5000);
        client.setLocOption(option);
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		//异步返回的定位结果
		public void onReceiveLocation(BDLocation location) {

			if (null != location) {
                // GPS fixes are read but not stored; only network fixes set position and addrInfo.
                // Example: latitude 31.2 and longitude 121.5 give "31.2,121.5".
                if (location.getLocType() == BDLocation.TypeGpsLocation){
                    location.getSpeed();
                    location.getSatelliteNumber();
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                    addrInfo = location.getAddrStr();
                    position = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                    Log.w("position", addrInfo + ":" + position);
                    // The fix is kept; the next requestLocation starts the client again.
                    client.stop();
                }

			}
		}

        public void onReceivePoi(BDLocation poiLocation) {
            if (poiLocation == null){
                return ;
            }
            poiLocation.getTime();
            poiLocation.getLocType();
            poiLocation.getLatitude();
            poiLocation.getLongitude();
            poiLocation.getRadius();

            if (poiLocation.getLocType() == BDLocation.TypeGpsLocation){
                poiLocation.getSpeed();
                poiLocation.getSatelliteNumber();
            } else if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation){
                poiLocation.getAddrStr();
            }
        }
    }

	
}

// Stands in for the Baidu location SDK's location result.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude, longitude;
    private final String addrStr;
    private final int locType;
    private final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

    BDLocation(double latitude, double longitude, String addrStr, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.locType = locType;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getAddrStr() { return addrStr; }
    public int getLocType() { return locType; }
    public String getTime() { return time; }
    /**
     * Radius, speed and satellite count are fixed here, not measured from a real fix as in Baidu's
     * SDK.
     */
    public float getRadius() { return locType == TypeGpsLocation ? 10f : 100f; }
    public float getSpeed() { return 0f; }
    public int getSatelliteNumber() { return locType == TypeGpsLocation ? 4 : 0; }
}

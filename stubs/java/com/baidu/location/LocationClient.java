// Stands in for the Baidu location client: reports the location of the setting rtool.location
// ("lat,lng,address") to its listeners on the main thread as a network fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    static final String DEFAULT_LOCATION = "39.9087,116.3975,北京市东城区东长安街";

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started, pending;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Each start or requestLocation gives one report, and scan span is ignored. Baidu's client
     * instead repeats reports at the set scan span while started.
     */
    public void start() {
        started = true;
        report();
    }

    public void stop() {
        started = false;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        report();
        return 0;
    }

    private void report() {
        if (pending) {
            return;
        }
        pending = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                pending = false;
                String[] parts = System.getProperty("rtool.location", DEFAULT_LOCATION).split(",", 3);
                BDLocation location = new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                        option.needAddress && parts.length > 2 ? parts[2] : null, BDLocation.TypeNetWorkLocation);
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }
}

package com.welvavex;

import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.util.ExceptionHandler;

import java.lang.reflect.Field;

/** The app's singletons live as long as its process; Robolectric makes a new application for every test. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        clear(TripManager.class, "instance");
        clear(ExceptionHandler.class, "mInstance");
        clear(LocationManager.class, "activeLocationManager");
        OnlineTripManager.setInstance(null);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

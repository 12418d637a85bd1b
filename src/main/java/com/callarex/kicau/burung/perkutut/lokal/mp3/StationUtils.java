package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;

/**
 * The app is a single station: the one id is 0 and its name is the app's name.
 */
final class StationUtils {
    /** The id of the app's only station. */
    static final int STATION_ID = 0;

    private StationUtils() {
    }

    static int getStationId(Context context) {
        return STATION_ID;
    }

    /** The name shared text uses for the station: the app's name. */
    static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }
}

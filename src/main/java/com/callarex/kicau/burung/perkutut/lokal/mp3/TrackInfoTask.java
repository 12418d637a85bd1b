package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.os.AsyncTask;

/**
 * The common type of the background tasks that gather what the track info dialog shows, so the
 * screen can hold whichever one is running and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

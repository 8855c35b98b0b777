package com.ellelor.minionfunnyringtones;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so the activities can hold and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}

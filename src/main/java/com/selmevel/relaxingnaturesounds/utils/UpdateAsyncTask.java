package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

/**
 * Clears Glide's disk cache off the main thread after the version changed.
 */
public class UpdateAsyncTask extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... contexts) {
        Glide.get(contexts[0]).clearDiskCache();
        return null;
    }
}

/*
 * Stores the Application in a static field at start, initializes tracking with its context, and
 * exposes it through getContext.
 */
package com.ixvorix.investorrelationscore;

import android.app.Application;
import android.content.Context;

import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;

public class IRApplication extends Application {

    private static IRApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        IRTrackingHelper.initialize(instance.getApplicationContext());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }
}

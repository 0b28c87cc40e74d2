/*
 * Gives ConnectivityChecker the application context when the application is created.
 */
package com.cyritix.christianmusicringtones;

import android.app.Application;

public class RingtoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
    }
}

package io.ext.medinvention.dafangcam.app;

import android.app.Application;
import android.content.Context;

/**
 * The application, registered in the manifest. Keeps its context for the classes that have none
 * of their own, such as Logger and RemoteLoader.
 */
public class DafangApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

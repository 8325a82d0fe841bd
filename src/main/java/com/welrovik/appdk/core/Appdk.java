/*
 * Holds the SDK's process-wide state in a single enum instance: the application, its id from
 * manifest meta-data, the Retrofit API, the event handler, the current token, the tracked activity
 * and the session type. start must run first; it reads the id and, only when one is present,
 * registers lifecycle callbacks, builds the API and creates and starts the EventHandler. The
 * callbacks restart the handler when an activity is created with none tracked, and, while resume
 * tracking is on, when the activity class last paused resumes again, which also marks the session
 * as RESTORE.
 */
package com.welrovik.appdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrovik.appdk.core.models.AppdkToken;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public enum Appdk {

    INSTANCE;

    private Application application;
    private String applicationId;
    private Retrofit retrofit;
    private AppdkApi appdkApi;
    private EventHandler eventHandler;
    private AppdkToken appdkToken;
    private Activity activity;
    private boolean trackResume;

    private Constants.SessionType sessionType = Constants.SessionType.LAUNCH;

    public static String TAG = "log:APPDK";

    Appdk() {
        trackResume = true;
    }

    /**
     * All three timeouts are ten minutes, so a stalled request can wait that long before failing.
     */
    private OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .build();
    }

    /**
     * When the manifest carries no appdk_application_id nothing is set up, and getAppdkApi keeps
     * throwing.
     */
    public void start(Application application) {
        this.application = application;
        applicationId = getApplicationId();
        if(this.applicationId != null) {
            this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            initRetrofit();
            initModules();
            eventHandler.start();
        }
    }

    private void initModules() {
        eventHandler = new EventHandler(this);
    }

    private void initRetrofit() {
        retrofit = new Retrofit.Builder()
                .client(getHttpClient())
                .baseUrl(System.getProperty("appdk.base.url", "https://api.tracker.example/v2/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        appdkApi = retrofit.create(AppdkApi.class);
    }

    public Activity getActivity() {
        return activity;
    }

    public AppdkApi getAppdkApi() {
        if(appdkApi == null) {
            throw new IllegalStateException("Must call start firstly");
        }else {
            return appdkApi;
        }
    }

    public AppdkToken getAppdkToken() {
        return appdkToken;
    }

    public void setAppdkToken(AppdkToken appdkToken) {
        this.appdkToken = appdkToken;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Needs application set by start; until the field is assigned, each call reads the meta-data
     * again and returns null when the package has no meta-data or the key is absent.
     */
    public String getApplicationId() {
        if(applicationId == null) {
            try {
                ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData == null) {
                    return null;
                }
                return appInfo.metaData.getString("appdk_application_id");
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return applicationId;
    }

    public Constants.SessionType getSessionType() {
        return sessionType;
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        private String aName;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // No tracked activity means this is the first creation or the last tracked one was
            // destroyed; the handler restarts only once a token has been stored.
            if (Appdk.this.activity == null) {
                if (appdkToken != null && eventHandler != null) {
                    eventHandler.start();
                }
            }
            Appdk.this.activity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Matches on simple class name, so another instance of the same class also counts; on
            // first launch aName is still null and no restart happens.
            if (aName != null && aName.equals(activity.getClass().getSimpleName())) {
               if(trackResume) {
                   sessionType = Constants.SessionType.RESTORE;
                   if (eventHandler != null) {
                       eventHandler.start();
                   }
               }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            this.aName = activity.getClass().getSimpleName();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears the reference only when the destroyed activity is the tracked one, leaving a
            // newer activity in place.
            if (Appdk.this.activity != null) {
                if (Appdk.this.activity.equals(activity)) {
                    Appdk.this.activity = null;
                }
            }
        }

    };

    public void trackResumeAppEvent(boolean trackResumed) {
        trackResume = trackResumed;
    }
}

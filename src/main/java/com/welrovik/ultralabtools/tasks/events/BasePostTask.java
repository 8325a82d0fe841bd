/*
 * Base for background tasks that send HTTP POST requests. Subclasses get a ready Jsoup connection
 * that already carries the device id and project id as form fields, and every result is logged
 * when the task finishes.
 */
package com.welrovik.ultralabtools.tasks.events;

import android.util.Log;

import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public abstract class BasePostTask<T> extends BaseBackgroundTask<T> {

    public BasePostTask(){super(null);};

    @Override
    protected void onPostExecute(T t) {
        super.onPostExecute(t);
        Log.i("POST : ", t+ "");
    }

    /**
     * Only builds the request and does not send it; the caller runs it. HTTP error statuses and
     * non-HTML bodies do not throw, redirects are followed, and the timeout is ten seconds.
     */
    protected Connection getPostResponse(String url){
        return Jsoup.connect(url)
                .ignoreContentType(true)
                .ignoreHttpErrors(true)
                .method(Connection.Method.POST)
                .followRedirects(true)
                .timeout(10000)
                .data("idfa", IxdaRen.uniqueDeviceId)
                .data("projectId", IxdaRen.projectId);
    }

}

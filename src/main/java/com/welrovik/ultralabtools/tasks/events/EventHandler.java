package com.welrovik.ultralabtools.tasks.events;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welrovik.ultralabtools.services.BaseImageService;

import org.jsoup.Connection;

/**
 * Store analytics: each event is posted in the background to the store host, with the idfa and
 * projectId that BasePostTask adds, and forgotten.
 */
public class EventHandler {

    /**
     * Events API URL on the store host
     */
    public static final String URL_EVENT = BaseImageService.STORE_HOST + "/api/v3/application/event";

    public enum Events {
        EVENT_TRACK_STATS,
        EVENT_STORE_OPEN,
        EVENT_STORE_CLOSE,
        EVENT_PACK_OPEN,
        EVENT_PACK_CLOSE,
        EVENT_PACK_BUYED,
        EVENT_OFFER_BUYED,
        EVENT_PACK_DOWNLOAD,
        EVENT_PACK_IMPRESSION
    }

    /**
     * Fire and forget: returns at once and never throws. The context may be null; a null value is
     * not sent.
     */
    public static void event(Events event, Context context, String value) {
        try {
            new EventTask(event, value).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable t) {
            Log.e("EventHandler", "event not sent: " + event, t);
        }
    }

    private static class EventTask extends BasePostTask<String> {
        private final Events event;
        private final String value;

        EventTask(Events event, String value) {
            this.event = event;
            this.value = value;
        }

        /**
         * Returns the server's answer, or the error, for the log in onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                Connection connection = getPostResponse(URL_EVENT).data("event", event.name());
                if (value != null) {
                    connection.data("value", value);
                }
                return connection.execute().body();
            } catch (Throwable t) {
                return t + "";
            }
        }
    }
}

package com.welrovik.appdk.core;

import android.util.Log;

/**
 * Sends the app's sessions to the tracker. Each start sends one session of the current
 * SessionType and keeps the token the tracker answers with on Appdk.
 */
public class EventHandler extends BaseHandler {

    public EventHandler(Appdk appdk) {
        super(appdk);
    }

    /**
     * Runs in the background; a failed call is only logged and leaves the kept token as it was.
     */
    public void start() {
        getBaseBodyParams()
                .flatMap(body -> getAppdk().getAppdkApi().session(body))
                .subscribe(token -> getAppdk().setAppdkToken(token),
                        throwable -> Log.e(Appdk.TAG, "session not sent", throwable));
    }
}

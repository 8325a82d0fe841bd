package com.welrovik.appdk.core;

public class Constants {

    /**
     * Kind of session sent to the tracker. getName is the value of "session_type" in the body.
     */
    public enum SessionType {
        LAUNCH("launch"),
        RESTORE("restore");

        private final String name;

        SessionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

// Stand-in for the DMP SDK (com.welrovik.dmp, another product's library that starts third-party location and audience SDKs): it starts none of them. Only the members this app calls.
package com.welrovik.dmp;

import android.content.Context;

public class DMPBuilder {

    private DMPBuilder() {
    }

    /**
     * Each initialize call names one partner SDK; every one returns this builder and starts
     * nothing.
     */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder initializePlace(String appId) {
            return this;
        }

        public Builder initializeOneAudience(String appId) {
            return this;
        }

        public Builder initializeAreaMetrics(String appId, String apiKey) {
            return this;
        }

        public Builder initializeMobilewalla(String appId) {
            return this;
        }

        public Builder initializeFactual(String key, String secret) {
            return this;
        }

        public Builder initializeReveal(String appId) {
            return this;
        }

        public Builder initializeInMarket(String appId) {
            return this;
        }

        public DMPBuilder build() {
            return new DMPBuilder();
        }
    }
}

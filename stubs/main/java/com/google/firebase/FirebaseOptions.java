// Stand-in for Firebase's com.google.firebase.FirebaseOptions (no registry serves Firebase): the
// app's Firebase identifiers, built with FirebaseOptions.Builder.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String gcmSenderId;
    private final String apiKey;
    private final String projectId;

    private FirebaseOptions(String applicationId, String gcmSenderId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static final class Builder {
        private String applicationId;
        private String gcmSenderId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * No check is made here, unlike Firebase, whose build() rejects an unset application id;
         * this stub also has no getters for the fields it keeps.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, gcmSenderId, apiKey, projectId);
        }
    }
}

// Stand-in for Firebase's FirebaseOptions: the settings a FirebaseApp is made with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * No check here, unlike Firebase, which throws when the application id is empty or blank.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId);
        }
    }
}

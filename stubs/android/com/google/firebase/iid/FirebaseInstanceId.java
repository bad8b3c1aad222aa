// Stand-in for Firebase's FirebaseInstanceId: gives a push token per sender id without any
// network: a stable string made from the sender id's hash.
package com.google.firebase.iid;

import java.io.IOException;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The same sender id always gives the same token; IOException is never thrown here. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return "token-" + Integer.toHexString(authorizedEntity.hashCode());
    }
}

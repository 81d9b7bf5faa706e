// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not served by
// Maven Central). Builds long links locally. Only the members the rate prompt calls.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    /**
     * Needs no FirebaseApp here; the library's version throws without one.
     */
    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}

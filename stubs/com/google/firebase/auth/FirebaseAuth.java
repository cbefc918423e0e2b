/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt here): it only holds the user that the
 * start or a test signs in. The app's sign-in flow is not part of it.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The signed-in user, or null until someone is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs the given user in, as the host's sign-in would. */
    public void signIn(String uid, String phoneNumber) {
        // Firebase Auth has no such call; there sign-in goes through a credential or provider.
        currentUser = new FirebaseUser(uid, phoneNumber);
    }
}

// Stand-in for Firebase's FirebaseApp, which no registry serves: no Firebase project is
// contacted; the messaging and instance-id stand-ins need no set-up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}

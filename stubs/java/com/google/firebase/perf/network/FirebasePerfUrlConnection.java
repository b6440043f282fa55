/*
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (firebase-perf), which is
 * not served here. Without performance monitoring there is nothing to record, so instrument hands
 * back the connection it is given (tubes/ConnectionDetector casts it to HttpsURLConnection).
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}

/*
 * Keeps the running Application in a static field, so getInstance returns null until onCreate has
 * run, and initializes Firebase with that same instance.
 */
package com.cisana.melronia;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Application dell'app: tiene l'istanza corrente e inizializza Firebase
 */
public class AppController extends Application {

    private static AppController instance;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
    }

}

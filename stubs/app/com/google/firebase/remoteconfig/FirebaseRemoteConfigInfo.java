// Stand-in for Firebase Remote Config's info, which no registry here serves: it gives back the
// settings in force.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        this.configSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }

}

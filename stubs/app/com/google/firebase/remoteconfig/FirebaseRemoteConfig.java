// Stand-in for Firebase Remote Config, whose client library and server no registry here serves.
// The values published for the app, which the Remote Config console would hold, are a map that
// stays empty unless a test fills PUBLISHED; fetch takes them and activateFetched
// makes them active. The defaults are read from an XML resource of entry elements.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    /**
     * The values published for the app, as the console would hold them: empty unless a test fills it.
     */
    public static final Map<String, String> PUBLISHED = new HashMap<>();

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    public void setDefaults(int xmlResId) {
        defaults.clear();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                }
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                }
                else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                }
                else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        defaults.put(key, value);
                        value = "";
                    }
                }
            }
        }
        catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("defaults not readable", e);
        }
        finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(PUBLISHED);
        return new Task<>(true);
    }

    public boolean activateFetched() {
        active = fetched;
        return true;
    }

    private String getValue(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getValue(key));
    }

    public long getLong(String key) {
        String value = getValue(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

}

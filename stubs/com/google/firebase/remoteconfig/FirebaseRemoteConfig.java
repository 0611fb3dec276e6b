// Stands in for firebase-config's FirebaseRemoteConfig, which is not served: defaults, fetched and
// activated values are kept in memory. A fetch brings back what the config server holds, here the
// file stubs/remoteconfig.properties; activation makes them the active ones, and the tasks complete at once.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** The result is true when activation changed the active values. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Properties server = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("remoteconfig.values", "stubs/remoteconfig.properties"))) {
            server.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        fetched.clear();
        for (String key : server.stringPropertyNames()) {
            fetched.put(key, server.getProperty(key));
        }
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    /** Active value, else default value, else "". */
    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }
}

package melronia.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Canali preferiti dell'utente, uno per applicazione. Gli id sono tenuti nelle SharedPreferences
 * predefinite dell'app, come insieme di stringhe sotto la chiave "favorites".
 */
public class FavoritesManager {

    public static final String KEY = "favorites";

    private static FavoritesManager instance;

    private final Context context;

    private FavoritesManager(Context context) {
        this.context = context;
    }

    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FavoritesManager(context.getApplicationContext());
        }
        return instance;
    }

    private Set<String> getIds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getStringSet(KEY, Collections.<String>emptySet());
    }

    public boolean isFavorite(int channelId) {
        return getIds().contains(Integer.toString(channelId));
    }

    /**
     * Gli id dei canali preferiti presenti in channelDb, separati da virgole
     */
    public String getChannelsParam(ChannelDb channelDb) {
        Set<Integer> ids = new TreeSet<>();
        for (String id : getIds()) {
            int channelId = Integer.parseInt(id);
            if (channelDb.getChannel(channelId) != null) {
                ids.add(channelId);
            }
        }
        return TextUtils.join(",", ids);
    }

}

package melronia.remote;

import android.preference.PreferenceManager;

import com.cisana.melronia.AppController;

/**
 * Regione scelta dall'utente, nelle SharedPreferences predefinite dell'app sotto la chiave "region"
 */
public class RegionHelper {

    public static final String KEY = "region";

    /**
     * Il codice della regione salvata, vuoto se nessuna è salvata
     */
    public static String getRegion() {
        return PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).getString(KEY, "");
    }

}

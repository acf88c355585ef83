/*
 * Reads app settings from Firebase Remote Config, including ad switches and randomness, banner and
 * appOfTheDay timing, server addresses, logging rules by store type and display flags. Every
 * getter first calls init when the shared static instance is null. init turns developer mode off,
 * loads defaults from an XML resource and starts an asynchronous fetch. Until that fetch succeeds
 * and is activated, getters answer from the defaults or from values activated earlier.
 */
package melronia.remote;

import android.content.Context;
import android.util.Log;

import com.cisana.melronia.AppController;
import com.cisana.melronia.fs.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import melronia.config.AppSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Gestisce la configurazione dell'app
 */
public class RemoteConfigBiz {

    /**
     * Shared instance set by init; every getter calls init first while it is still null.
     */
    private static FirebaseRemoteConfig remoteConfig;

    public static boolean isAdsSectionEnabled(String section) {
        if (remoteConfig == null) init(AppController.getInstance());
        // The key is built from the argument, so section "home" reads "ads_home". A key found
        // neither remotely nor in the defaults gives false.
        return remoteConfig.getBoolean("ads_" + section);
    }

    public static boolean isHuaweiAdsEnabled() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getBoolean("fs_ads_huawei");
    }

    public static boolean isAdPlacementEnabled(String adPos) {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getBoolean("fs_ads_" + adPos);
    }

    /**
     * Section "home" reads "fs_ads_home_rnd". The long is cast to int, so values beyond the int
     * range wrap.
     */
    public static int getAdRandomness(String section) {
        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("fs_ads_" + section + "_rnd");
    }

    public static boolean isInterstitialEnabled() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getBoolean("fs_ads_interstitial");
    }

    public static int getInterstitialRandom() {
        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("fs_ads_interstitial_rnd");
    }

    /**
     * Each long setting read this way is narrowed to int by the cast.
     */
    public static int getBannerDays() {
        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("allBannersDays");
    }

    public static String getAppOfTheDayDate() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getString("appOfTheDay_date");
    }

    public static int getAppOfTheDayDays() {
        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("appOfTheDay_days");
    }

    public static int getAppodealPercent() {
        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("fs_appodeal_perc");
    }

    public static boolean isIapEnabled() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getBoolean("fs_enable_iap");
    }

    /**
     * Fetch dei parametri remoti
     */
    private static void fetchRemoteConfig() {

        // 43200 seconds is 12 × 3600, meaning a cached fetch younger than 12 hours is reused.
        long cacheExpiration = 43200;   // 12h
        // init builds its settings with developer mode off, so after init this branch is not
        // taken.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        Task<Void> fetch = remoteConfig.fetch(cacheExpiration); // valore tempo di vita cache in secondi
        fetch.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Fetched values take effect only through activateFetched. A failed fetch leaves
                // the defaults or the values activated earlier.
                if (task.isSuccessful()) {
                    Log.d("RemoteConfigBiz", "Fetch Succeeded");
                    remoteConfig.activateFetched();
                }
                else {
                    Log.d("RemoteConfigBiz", "Fetch failed");
                }
            }
        });
    }

    public static long getForceClearCacheTime() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getLong("force_clear_cache");
    }

    /**
     * Inizializza Firebase Remote Config
     */
    public static void init(Context context) {

        // Calling init again re-applies the settings and defaults and starts another fetch.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);

        // risorsa xml 'remote_config_defaults.xml'
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The fetch is asynchronous, so getters called right after init return default values.
        fetchRemoteConfig();

    }

    /**
     * Ottiene l'indirizzo del server da utilizzare
     * */
    public static String getServerUrl() {

        if (remoteConfig == null) init(AppController.getInstance());

        remoteConfig.getString("server");

        // parametro specifico dell'app
        return remoteConfig.getString("fs_server");

    }

    /**
     * Ottiene l'indirizzo del server da utilizzare, versione CDN
     * */
    public static String getServerCdnUrl() {

        if (remoteConfig == null) init(AppController.getInstance());

        remoteConfig.getString("server_cdn");

        // parametro specifico dell'app
        return remoteConfig.getString("fs_server_cdn");

    }

    /**
     * Verifica se eseguire il logging
     */
    public static boolean isLoggingEnabled() {

        if (remoteConfig == null) init(AppController.getInstance());

        // controllo la st sia quella prevista
        String logCodes = remoteConfig.getString("fs_nolog_st");
        // The setting is a pipe-separated list, so "2|5" becomes "2" and "5". Logging stays on
        // whenever this build's STORE_TYPE is not in the list.
        List<String> codeList = Arrays.asList(logCodes.split("\\|"));
        if (!codeList.contains(Integer.toString(AppSettings.STORE_TYPE))) {
            return true;
        }

        // controllo la data
        // imposto una data limite
        int noLogDays = getNoLogDays();
        // disabilitare il controllo della data
        if (noLogDays == -1) {
            // A value of -1 turns logging off for listed store types with no end date.
            return false;
        }

        // controllo la data
        Date installDate = PackageInfoHelper.getInstallDate(AppController.getInstance().getPackageManager(), "com.cisana.melronia.fs");
        // When the install date cannot be read, logging stays off.
        if (installDate == null) {
            return false;
        }

        // Logging resumes once now passes the normalized install date plus fs_nolog_d days. With 7
        // days, that is a week after the normalized install moment, and with 0 it is right after
        // that moment.
        Date firstDayNormalized = DateUtils.normalizeDate(installDate);

        Calendar noLogDate = Calendar.getInstance();
        noLogDate.setTime(firstDayNormalized);
        noLogDate.add(Calendar.DAY_OF_YEAR, getNoLogDays());

        return Calendar.getInstance().after(noLogDate);

    }

    /**
     * Cast from long. The value -1 is the special case isLoggingEnabled treats as never resuming.
     */
    public static int getNoLogDays() {

        if (remoteConfig == null) init(AppController.getInstance());
        return (int) remoteConfig.getLong("fs_nolog_d");

    }

    public static boolean isLcnEnabled() {
        if (remoteConfig == null) init(AppController.getInstance());
        return remoteConfig.getBoolean("fs_show_lcn");
    }

}

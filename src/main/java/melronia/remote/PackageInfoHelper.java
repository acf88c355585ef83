package melronia.remote;

import android.content.pm.PackageManager;

import java.util.Date;

/**
 * Informazioni sui pacchetti installati
 */
public class PackageInfoHelper {

    /**
     * La data della prima installazione del pacchetto; null se non è installato
     */
    public static Date getInstallDate(PackageManager packageManager, String packageName) {
        try {
            return new Date(packageManager.getPackageInfo(packageName, 0).firstInstallTime);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}

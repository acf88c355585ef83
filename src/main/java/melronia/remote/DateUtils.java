package melronia.remote;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.cisana.melronia.fs.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Utilità per date e messaggi d'errore
 */
public class DateUtils {

    /**
     * Mostra il messaggio d'errore di una richiesta non riuscita
     */
    public static void showVolleyError(Context context, VolleyError error) {
        Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
    }

    /**
     * Lo stesso giorno alle 00:00:00.000
     */
    public static Date normalizeDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

}

/*
 * SQLite helper for the TV channels table, one per application context; FavoritesManager and the
 * program loading look channels up in it by id. The first time the database is opened, onCreate
 * creates the table and fills it from the raw CSV resource. getChannel then reads one row and maps
 * it to a Canale.
 */
package melronia.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cisana.melronia.entities.Canale;
import com.cisana.melronia.fs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Database dei canali, uno per applicazione. Alla creazione la tabella channels è riempita da
 * res/raw/channels.csv (id;gruppo;nascosto).
 */
public class ChannelDb extends SQLiteOpenHelper {

    private static ChannelDb instance;

    private final Context context;

    private ChannelDb(Context context) {
        // Version is fixed at 1, so an existing channels.db is kept as it is, and later edits to
        // the CSV reach only a newly created database.
        super(context, "channels.db", null, 1);
        this.context = context;
    }

    public static synchronized ChannelDb getInstance(Context context) {
        // Keyed on the application context, so callers passing different Activities share one
        // helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ChannelDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, grp TEXT NOT NULL, hidden INTEGER NOT NULL)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.channels), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line needs three semicolon-separated fields, with numbers in the first and
                // third. A shorter line throws ArrayIndexOutOfBoundsException and a non-number
                // throws NumberFormatException; neither is caught, so onCreate fails.
                String[] parts = line.split(";");
                ContentValues values = new ContentValues();
                values.put("id", Integer.parseInt(parts[0]));
                values.put("grp", parts[1]);
                values.put("hidden", Integer.parseInt(parts[2]));
                // SQLiteDatabase.insert returns -1 instead of throwing when the primary key
                // clashes, so if an id appears twice, the first row is the one kept.
                db.insert("channels", null, values);
            }
        }
        catch (IOException e) {
            // Wrapping the error as an unchecked exception lets it leave onCreate, whose signature
            // declares no checked exceptions.
            throw new IllegalStateException("res/raw/channels.csv non leggibile", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Il canale con quell'id, o null
     */
    public Canale getChannel(int id) {
        try (Cursor cursor = getReadableDatabase().query("channels", new String[]{"grp", "hidden"},
                "id = ?", new String[]{Integer.toString(id)}, null, null, null)) {
            // A missing id gives null, which callers use to skip unknown channels.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Any non-zero hidden value counts as hidden.
            return new Canale(id, cursor.getString(0), cursor.getInt(1) != 0);
        }
    }

}

package melronia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Separa data e ora di un record nelle forme "yyyy-MM-dd" e "HH:mm"
 */
public class DateTimeParts {

    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private String date;
    private String time;

    /**
     * Imposta data e ora; una coppia non interpretabile resta com'è.
     */
    public void setDateTime(String date, String time) {
        try {
            Date dateTime = dateTimeFormat.parse(date + " " + time);
            this.date = dateFormat.format(dateTime);
            this.time = timeFormat.format(dateTime);
        }
        catch (ParseException e) {
            this.date = date;
            this.time = time;
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

}

package melronia.config;

/**
 * Impostazioni dell'app
 */
public class AppSettings {

    public static final boolean DEBUG = false;

    /**
     * Indirizzo del servizio programmi: punta allo stand-in di stubs/ su questa macchina.
     */
    public static final String PROGRAMS_URL = "http://localhost:18089/programmi";

    /**
     * Codice del tipo di store di questa build
     */
    public static final int STORE_TYPE = 1;

}

package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Front end to the message resource bundle.
 */
public final class Messages {
    public static ResourceBundle bundle = null;

    static {
        new Locale("fr", "FR");
    }

    /**
     * The static bundle is loaded only by the first instance, so getMessage and getLanguage throw
     * NullPointerException until a Messages has been constructed.
     */
    public Messages() {

        if(bundle == null) {
            // load messages according to locale
            bundle = ResourceBundle.getBundle("res.messages");
        }
    }

    public static String getMessage(String key) {
        return bundle.getString(key);
    }

    public static String getLanguage() {
        return bundle.getLocale().getLanguage();
    }
}

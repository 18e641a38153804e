/*
 * Wraps a context so that its resources resolve in the language of the default locale. Only the
 * language code is kept, so a country variant is dropped: for example, en_GB becomes en.
 */
package xyz.fenveza.relaxation.Utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {

    public static String getAppLang(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static Context setLocale(Context context) {
        Locale locale = new Locale(getAppLang(context));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}

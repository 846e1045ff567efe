/*
 * Maps each selectable UI language to a Java Locale, with SYSTEM holding null to mean "follow the
 * device default". fromString turns a stored name back into a constant. setContext attaches an
 * Android Context, which toString uses to label SYSTEM. Enum constants are singletons, so the
 * context set through setContext is shared by every user of that constant until it is set again.
 */
package com.bosch.floorplan.enums;

import android.content.Context;

import com.bosch.floorplan.R;

import java.util.Locale;

public enum AppLanguage {
    /**
     * Null locale makes getLocale fall back to the device default and makes toString use the
     * localized "system" label.
     */
    SYSTEM(null),
    ARABIC(new Locale("ar", "")),
    BULGARIAN(new Locale("bg", "")),
    CZECH(new Locale("cs", "")),
    DANISH(new Locale("da", "")),
    GERMAN(new Locale("de", "")),
    GREEK(new Locale("el", "")),
    ENGLISH(new Locale("en", "")),
    SPANISH(new Locale("es", "")),
    ESTONIAN(new Locale("et", "")),
    FINNISH(new Locale("fi", "")),
    FRENCH(new Locale("fr", "")),
    CROATIAN(new Locale("hr", "")),
    HUNGARIAN(new Locale("hu", "")),
    INDONESIAN(new Locale("in", "")),
    ITALIAN(new Locale("it", "")),
    JAPANESE(new Locale("ja", "")),
    KAZAKH(new Locale("kk", "")),
    KOREAN(new Locale("ko", "")),
    LITHUANIAN(new Locale("lt", "")),
    LATVIAN(new Locale("lv", "")),
    MACEDONIA(new Locale("mk", "")),
    NORWEGIAN(new Locale("nb", "")),
    DUTCH(new Locale("nl", "")),
    POLISH(new Locale("pl", "")),
    PORTUGUESE(new Locale("pt", "")),
    ROMANIAN(new Locale("ro", "")),
    RUSSIAN(new Locale("ru", "")),
    SLOVAK(new Locale("sk", "")),
    SLOVENIAN(new Locale("sl", "")),
    SERBIAN(new Locale("sr", "")),
    SWEDISH(new Locale("sv", "")),
    THAI(new Locale("th", "")),
    TURKISH(new Locale("tr", "")),
    UKRAINIAN(new Locale("uk", "")),
    VIETNAMESE(new Locale("vi", "")),
    /**
     * Chinese variants need a country code as well, because both share the language code "zh".
     */
    SIMPLIFIED_CHINESE(new Locale("zh", "CN")),
    TRADITIONAL_CHINESE(new Locale("zh", "TW"));

    private Locale locale;
    private Locale currentLocale;
    /**
     * Set only through setContext and read by toString; held on a process-wide singleton, so it
     * lives as long as the enum.
     */
    private Context mContext;

    AppLanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        // Resolves SYSTEM at call time, so a change to the device default is picked up without
        // re-creating anything.
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Returns SYSTEM for null or any unknown name, e.g. "german" gives GERMAN and "xx" gives
     * SYSTEM.
     */
    public static AppLanguage fromString(String name) {
        AppLanguage result = SYSTEM;
        if (name != null) {
            try {
                // Locale.ENGLISH keeps uppercasing stable under a Turkish default locale, where
                // "i" would otherwise become a dotted capital I.
                result = AppLanguage.valueOf(AppLanguage.class, name.toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException ex) {
            }
        }
        return result;
    }

    /**
     * Returns this so the call can be chained, e.g. inside a loop that fills a language list.
     */
    public AppLanguage setContext(Context context, Locale locale) {
        mContext = context;
        currentLocale = locale;
        return this;
    }

    @Override
    public String toString() {
        // Each language names itself in its own language, e.g. GERMAN gives "Deutsch". SYSTEM uses
        // the string resource if a context was set, otherwise the literal "System".
        return locale != null ? locale.getDisplayName(locale) : (mContext != null ? mContext.getString(R.string.system) : "System");
    }

}

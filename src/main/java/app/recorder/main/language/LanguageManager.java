/*
 * loadLanguages() builds the list once from LANGUAGE_TAGS, with the follow-system entry first.
 * getInstance() shares one manager.
 */
package app.recorder.main.language;

import android.content.Context;

import com.liuyun.record.R;

import java.util.Locale;

/**
 * The languages the app offers. Entry 0 (id -1) follows the system; any other entry's id indexes
 * LANGUAGE_TAGS and is what app_language_id stores.
 */
public class LanguageManager {
    /**
     * The order is stored: a tag's index is its id, so moving a tag changes what saved ids mean.
     */
    public static final String[] LANGUAGE_TAGS = {"en", "zh-CN", "zh-TW", "ja", "ko", "es", "pt", "fr", "de", "ru"};

    public static LanguageManager instance;

    public Context context;
    /**
     * Empty until loadLanguages() fills it, which happens only once.
     */
    public Language[] languages = new Language[0];

    public static class Language {
        public int id;
        public String name;

        public Language(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public static int getId(Language language) {
            return language.id;
        }
    }

    public LanguageManager(Context context) {
        this.context = context;
    }

    public static LanguageManager getInstance(Context context) {
        // The first context passed is kept for all later calls.
        if (instance == null) {
            instance = new LanguageManager(context);
        }
        return instance;
    }

    public void loadLanguages() {
        if (languages.length > 0) {
            return;
        }
        Language[] list = new Language[LANGUAGE_TAGS.length + 1];
        list[0] = new Language(-1, context.getString(R.string.follow_system));
        for (int i = 0; i < LANGUAGE_TAGS.length; i++) {
            // Each language is named in itself, so it can be found whatever the current language.
            Locale locale = Locale.forLanguageTag(LANGUAGE_TAGS[i]);
            // Example: zh-TW has id 2 and sits at list[3], after the follow-system entry at
            // list[0].
            list[i + 1] = new Language(i, locale.getDisplayName(locale));
        }
        languages = list;
    }
}

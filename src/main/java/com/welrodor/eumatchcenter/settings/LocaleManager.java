/*
 * Keeps one app-wide locale in a lazily created singleton. The locale starts from the code stored
 * under "language" in the "settings" preferences, or English if none is stored. setLocale makes
 * the locale the JVM default and pushes it into a Context's resources; applyLocale reapplies the
 * stored locale to another Context.
 */
package com.welrodor.eumatchcenter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {
		
	public static Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private static Locale currentLocale;
	private static LocaleManager instance;

	private LocaleManager() { }

	public static LocaleManager getInstance(Context context) {
		// Only the first call reads preferences; later calls ignore their context.
		if (instance != null) return instance;

		instance = new LocaleManager();
		
		// Set initial language
		SharedPreferences prefs =
			context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		instance.setLocale(context, 
			new Locale(prefs.getString("language", DEFAULT_LOCALE.getLanguage())));
		
		return instance;
	}

	public void applyLocale(Context context) {
		setLocale(context, currentLocale);
	}
	
	public Locale getLocale() {
		return currentLocale;
	}
	
	public void setLocale(Context context, Locale locale) {
		currentLocale = locale;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}

package com.allefen.lib.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Utility class for changing the user interface language.
 * 
 */
public class LanguageUtil {
   /**
    * Default language code.
    */
   public static final String DEFAULT_LANGUAGE = "default";

   /**
    * Changes the user interface language to that specified by the <code>language</code> parameter. Specify
    * {@value #DEFAULT_LANGUAGE} to recover the device's default language.
    * 
    * @param resources
    *           The resources whose configuration locale is modified.
    * @param language
    *           A two-letter ISO language code (such as <code>en</code>) or {@value #DEFAULT_LANGUAGE} to restore the
    *           device's default language.
    * @param initialLocale
    *           If known, the initial locale.
    */
   public static void changeLanguage(Resources resources, String language, Locale initialLocale) {
      Configuration configuration = resources.getConfiguration();
      Locale locale;
      // The language must be non-null. The comparison is made on the language argument, so a null
      // code throws.
      if (language.equals(DEFAULT_LANGUAGE)) {
         if (initialLocale == null) {
            locale = Locale.getDefault();
         } else {
            locale = initialLocale;
         }
      } else {
         // The locale carries a language only, with no country or variant.
         locale = new Locale(language);
      }
      // Updating only when the locale differs avoids reapplying the configuration, and the
      // resource reload that follows, when the language is already in effect.
      if (!locale.equals(configuration.locale)) {
         configuration.locale = locale;
         resources.updateConfiguration(configuration, null);
      }
   }
}

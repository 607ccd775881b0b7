// Stand-in for the platform's preferences module, which is not in this repository: reads a setting
// from the system properties.
package com.selnolia.api.preferences;

public class LegacyPreferences {

  public static String getString(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

}

/*
 * Derives a per-app device claim by hashing a versioned label, the package name and the Android ID
 * through LicenseProof.sha. It falls back to the literal "unavailable" when the ID is unusable or
 * any step throws.
 */
package com.rallatix.license;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DeviceClaim {
  public static String read(Context context) throws Exception {
    try {
      String ssaid =
          Settings.Secure.getString(
              context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Missing, malformed and known non-unique Android IDs cannot identify a device.
      if (ssaid == null
          || !ssaid.matches("[0-9a-fA-F]{16}")
          || ssaid.equals("0000000000000000")
          || ssaid.equalsIgnoreCase("9774d56d682e549c")) return "unavailable";
      // Lower-casing the ID makes an upper-case ID produce the same hash as its lower-case form.
      return LicenseProof.sha(
          ("GASP-DEVICE-2\n" + context.getPackageName() + "\n" + ssaid.toLowerCase(Locale.ROOT))
              .getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return "unavailable";
    }
  }
}

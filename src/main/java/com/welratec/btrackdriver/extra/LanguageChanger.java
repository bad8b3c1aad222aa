/*
 * Switches the app language at runtime by setting the default Locale and updating the
 * configuration of the given context's resources. Any failure is logged and shown as a short
 * toast.
 */
package com.welratec.btrackdriver.extra;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Locale;

public class LanguageChanger {

    public void setLanguage(Context context, String appLanguage) {
        try {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Locale accepts any string without checking it, so an unknown code fails silently
            // instead of throwing.
            Locale locale = new Locale(appLanguage);
            Locale.setDefault(locale);
            configuration.locale = locale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Error in Language Change.", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Builds a browser-style User-Agent by filling the system "web_user_agent" format string. Its
 * first argument is a part built from the OS release, locale, model and build ID, e.g. "4.4;
 * en-us; Model Build/ABC". Its second argument is the optional "web_user_agent_target_content"
 * text. Any failure, such as a missing system resource, leaves the result as "android".
 */
package net.evlara.android.interstitial.track;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * User agent builder
 *
 */
public class UserAgent {

    public static String buildUserAgent(Context context) {
        String ret = "android";

        try {

            StringBuffer buffer = new StringBuffer();
            String version = Build.VERSION.RELEASE;
            // An empty release string is replaced with "1.0".
            if (version.length() > 0) {
                buffer.append(version);
            } else {
                // default to "1.0"
                buffer.append("1.0");
            }
            buffer.append("; ");
            final Locale loc = Locale.getDefault();

            String language = loc.getLanguage();

            if (language != null) {

                buffer.append(normalizeLanguage(language));
                String country = loc.getCountry();
                // An empty country still appends the hyphen, giving e.g. "en-".
                if (country != null) {
                    buffer.append("-");
                    buffer.append(country.toLowerCase());
                }
            } else {

                // default to "en"
                buffer.append("en");
            }
            buffer.append(";");
            // add the model for the release build
            if ("REL".equals(Build.VERSION.CODENAME)) {
                String model = Build.MODEL;
                if (model.length() > 0) {
                    buffer.append(" ");
                    buffer.append(model);
                }
            }
            String id = Build.ID;
            if (id.length() > 0) {
                buffer.append(" Build/");
                buffer.append(id);
            }

            final Resources res = Resources.getSystem();
            // getIdentifier returns 0 when the resource is absent, in which case an empty string
            // is used.
            int identifier = res.getIdentifier("web_user_agent_target_content", "string", "android");
            String mobile = identifier > 0? context.getResources().getText(identifier).toString() : "";

            identifier = res.getIdentifier("web_user_agent", "string", "android");
            // The buffer fills the first format argument and the mobile text the second. If
            // "web_user_agent" is absent, identifier is 0, getText throws and the catch keeps
            // "android".
            ret = String.format(context.getResources().getText(identifier).toString(), buffer, mobile);

        } catch (Throwable e) {
            // ignore
        }

        return ret;
    }

    /**
     * Maps legacy language codes to their current form
     *
     * @param language language code
     * @return normalized language code or null
     */
    private static String normalizeLanguage(String language) {
        // Maps the legacy codes that Java's Locale reports (iw, in, ji) to he, id and yi. Other
        // codes pass through unchanged.
        if (language == null) {
            return null;
        } else if ("iw".equals(language)) {
            return "he";
        } else if ("in".equals(language)) {
            return "id";
        } else if ("ji".equals(language)) {
            return "yi";
        }

        return language;
    }

}

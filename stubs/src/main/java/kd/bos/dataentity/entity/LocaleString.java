// Stand-in for the host platform: a text kept per language (current language zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        // Reads zh_CN whatever the user's language, unlike the platform, which follows the current
        // language.
        String v = get(CURRENT_LANG);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}

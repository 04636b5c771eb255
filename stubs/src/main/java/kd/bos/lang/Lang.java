// Stand-in for the host platform: languages; the current one comes from the request context.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}

// Stand-in for the host platform: a user's format settings (currency settings and date pattern).
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public String getDatePattern() {
        return "yyyy-MM-dd";
    }
}

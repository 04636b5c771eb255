// Stand-in for the host platform: a user's format settings (currency settings and date pattern).
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private CurrencyFormat currencyFormat = new CurrencyFormat();
    private String datePattern = "yyyy-MM-dd";

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(CurrencyFormat currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }
}

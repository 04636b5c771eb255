// Stand-in for the host platform: a user's currency format settings.
package kd.bos.entity.format;

import java.io.Serializable;

public class CurrencyFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    private int minimumFractionDigits = 2;
    private String currencySymbols = "";

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }
}

// Stand-in for the host platform: gives the java.text.Format of one format type for a user's settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

public class Formatter {
    private final FormatTypes type;

    public Formatter(FormatTypes type) {
        this.type = type;
    }

    public Format getFormat(FormatObject formatObject) {
        FormatObject fo = formatObject == null ? new FormatObject() : formatObject;
        switch (type) {
            case Currency:
                CurrencyFormat cf = fo.getCurrencyFormat();
                DecimalFormat currency = new DecimalFormat("#,##0");
                currency.setMinimumFractionDigits(cf.getMinimumFractionDigits());
                currency.setMaximumFractionDigits(cf.getMinimumFractionDigits());
                currency.setPositivePrefix(cf.getCurrencySymbols() == null ? "" : cf.getCurrencySymbols());
                currency.setNegativePrefix("-" + (cf.getCurrencySymbols() == null ? "" : cf.getCurrencySymbols()));
                return currency;
            case Date:
                return new SimpleDateFormat(fo.getDatePattern());
            default:
                return new DecimalFormat("#,##0.##########");
        }
    }
}

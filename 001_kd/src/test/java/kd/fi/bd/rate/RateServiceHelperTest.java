/*
 * Saves exchange rate rows and checks what the rate helper derives from them: the latest enabled
 * row of the table before the date, read in either stored direction and rounded to the precision
 * of the row or of a precision config. It also checks the calculators of two rate types and reads
 * rows through RateSchema's field objects. Each test clears the data store first, so rows from the
 * other test do not count.
 */
package kd.fi.bd.rate;

import static kd.fi.bd.TestData.request;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.schema.basedata.RateSchema;

/** Exchange rates as vouchers and reports read them. */
public class RateServiceHelperTest {

    static final long CNY = 1L, USD = 2L, EUR = 3L, JPY = 4L, TABLE = 70L;

    /**
     * The deprecated Date constructor counts years from 1900 and months from 0, so this is the
     * given day of 2024 in local time.
     */
    static Date day(int month, int day) {
        return new Date(124, month - 1, day);
    }

    static void rate(long from, long to, long table, Date date, String direct, String indirect, int precision, boolean enable) {
        saved("bd_exrate_tree", "orgcur", from, "cur", to, "exctable", table, "effectdate", date, "excval", new BigDecimal(direct),
                "indirectexrate", new BigDecimal(indirect), "precision", precision, "enable", enable);
    }

    @Test
    public void ratesAreTheLatestBeforeTheDateInEitherDirection() throws Exception {
        DataStore.clear();
        rate(USD, CNY, TABLE, day(1, 1), "7.1", "0.1408", 0, true);
        // On Feb 15 this Feb 1 row wins over Jan 1 and over the later Mar 1 row; the TABLE + 1 row
        // belongs to another table.
        rate(USD, CNY, TABLE, day(2, 1), "7.123456789", "0.1404", 4, true);
        rate(USD, CNY, TABLE, day(3, 1), "7.3", "0.1370", 4, true);
        rate(USD, CNY, TABLE + 1, day(2, 10), "9.9", "0.1", 4, true);
        // kept the other way round: one yuan in euro
        rate(CNY, EUR, TABLE, day(1, 5), "0.128", "7.8", 6, true);
        rate(JPY, CNY, TABLE, day(1, 5), "0.05", "20", 4, false);

        Map<Long, ExchangeRate> rates = request(() -> RateServiceHelper.batchGetExchangeRate(
                new ArrayList<>(Arrays.asList(USD, EUR, JPY)), CNY, TABLE, day(2, 15)));
        // 7.123456789 rounded to the row's precision 4 gives 7.1235.
        assertEquals(new BigDecimal("7.1235"), rates.get(USD).getValue());
        assertEquals(day(2, 1), rates.get(USD).getEffectDate());
        // Read back from the CNY-to-EUR row, the two rates swap: 7.8 is the direct rate of EUR to
        // CNY and 0.128 the indirect, with the row's precision 6.
        assertEquals("7.8/0.128/6", rates.get(EUR).getDirectRateNoPrecision() + "/" + rates.get(EUR).getIndirectRate() + "/"
                + rates.get(EUR).getPrecision());
        // a disabled rate does not count: the currency has a type but no rate
        assertNull(rates.get(JPY).getValueNoPrecision());
        // The target currency itself comes back with a rate of exactly 1, though no row was saved
        // for it.
        assertEquals(BigDecimal.ONE, rates.get(CNY).getValueNoPrecision());
        // naming no currency gives every enabled rate of the table towards the target
        assertEquals("[1, 2, 3]", new java.util.TreeSet<>(request(() -> RateServiceHelper.batchGetExchangeRate(null, CNY, TABLE,
                day(2, 15))).keySet()).toString());

        // On Jan 31 only the Jan 1 row applies; its precision 0 leads to 8 places, so 7.1 becomes
        // 7.10000000.
        assertEquals(new BigDecimal("7.10000000"), request(() -> RateServiceHelper.getExchangeRate(USD, CNY, TABLE, day(1, 31))).getValue());
        // without a precision setting a rate keeps the precision of its row, 8 when the row has none
        assertEquals(8, (int) request(() -> RateServiceHelper.getRatePrecision(USD, CNY, TABLE, day(1, 31))));
        // Turns on precision control with a default of 5 and one entry for the pair CNY and USD at
        // precision 2.
        DynamicObject config = saved("bd_exrate_config", "precisioncontrol", true, "defaultprecision", "5");
        DynamicObject pair = config.getDynamicObjectCollection("int_precision_entry").addNew();
        pair.set("currency1", CNY);
        pair.set("currency2", USD);
        pair.set("precision", 2);
        SaveServiceHelper.save(new DynamicObject[] {config});
        rates = request(() -> RateServiceHelper.batchGetExchangeRate(new ArrayList<>(Arrays.asList(USD, EUR)), CNY, TABLE, day(2, 15)));
        // a setting for the pair in either order, else the default
        assertEquals(new BigDecimal("7.12"), rates.get(USD).getValue());
        assertEquals(5, rates.get(EUR).getPrecision());

        IRateCalculator direct = RateType.getRateType("0").getRateCalculator();
        IRateCalculator indirect = RateType.getRateType("1").getRateCalculator();
        BigDecimal ori = new BigDecimal("100.00"), loc = new BigDecimal("725.00");
        // Type "0" multiplies: 100.00 x 7.25 = 725.00, and 725.00 / 7.25 gives back 100.00.
        assertEquals(loc, direct.calLocAmount(new BigDecimal("7.25"), ori, 2));
        assertEquals(ori, direct.calOriAmount(new BigDecimal("7.25"), loc, 2));
        // Type "1": 100 / 725 = 0.13793103..., which is 0.137931 at 6 places; back again, 100 /
        // 0.137931 = 725.0004, which is 725.00 at 2 places.
        assertEquals(new BigDecimal("0.137931"), indirect.calRate(ori, loc, 6));
        assertEquals(loc, indirect.calLocAmount(new BigDecimal("0.137931"), ori, 2));
        // A zero original amount yields BigDecimal.ZERO as the rate.
        assertEquals(BigDecimal.ZERO, direct.calRate(BigDecimal.ZERO, BigDecimal.TEN, 4));
    }

    @Test
    public void theRateSchemaReadsAndFiltersTheRateTable() {
        DataStore.clear();
        rate(USD, CNY, TABLE, day(1, 1), "7.1", "0.1408", 4, true);
        rate(EUR, CNY, TABLE + 1, day(1, 1), "7.8", "0.128", 4, true);
        RateSchema schema = new RateSchema();
        // The schema's field objects build both the select list, by string concatenation, and the
        // table filter; only the EUR row lies in TABLE + 1.
        DynamicObject row = QueryServiceHelper.queryOne(schema.entity, schema.localeCurrency + "," + schema.rateTable,
                new QFilter[] {schema.rateTable.toFilter(TABLE + 1)});
        // localeCurrency reads the column saved as orgcur, which is EUR here.
        assertEquals(EUR, (long) schema.localeCurrency.longOf(row));
        assertEquals(TABLE + 1, (long) schema.rateTable.longOf(row));
    }
}

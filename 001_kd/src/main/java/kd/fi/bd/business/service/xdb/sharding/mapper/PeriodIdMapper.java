/*
 * Maps a LONG sharding field value to a string key by cutting its decimal text with one of five
 * fixed substring rules. The rule is chosen once at construction from the "formatter" parameter,
 * and mapValue converts each value with toString before applying it.
 */
package kd.fi.bd.business.service.xdb.sharding.mapper;

import java.util.Map;
import java.util.function.Function;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.map.mapper.AbstractValueMapper;

public class PeriodIdMapper extends AbstractValueMapper {

    private final PeriodIdFormatter formatter;

    public PeriodIdMapper(Map<String, String> paramMap) {
        super(paramMap);
        // The parameter must exactly match an enum constant name; an unknown name makes valueOf
        // throw.
        formatter = PeriodIdFormatter.valueOf(paramMap.get("formatter"));
    }

    @Override
    public Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value) {
        if (fieldType != FieldType.LONG) {
            throw new IllegalArgumentException("FieldType must be LONG");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value is null");
        }
        // Example for value 120240031: YYYY gives "2024", YYYYNNN "2024003", YYYYNNNA "20240031",
        // TYYYYNNN "12024003", and TYYYYNNNA the whole text.
        return formatter.getPeriodIdFormatter().apply(value.toString());
    }

    enum PeriodIdFormatter {

        /**
         * The three rules that count back eight characters from the end need text at least eight
         * characters long, or substring throws.
         */
        YYYY(id -> id.substring(id.length() - 8, id.length() - 4)),
        YYYYNNN(id -> id.substring(id.length() - 8, id.length() - 1)),
        YYYYNNNA(id -> id.substring(id.length() - 8)),
        TYYYYNNN(id -> id.substring(0, id.length() - 1)),
        TYYYYNNNA(id -> id);

        private final Function<String, String> periodIdFormatter;

        PeriodIdFormatter(Function<String, String> periodIdFormatter) {
            this.periodIdFormatter = periodIdFormatter;
        }

        public Function<String, String> getPeriodIdFormatter() {
            return periodIdFormatter;
        }
    }
}

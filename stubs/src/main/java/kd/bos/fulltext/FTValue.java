// Stand-in for the host platform: a full-text filter value (normal, language or pinyin values).
package kd.bos.fulltext;

public class FTValue {
    private final FTDataType dataType;
    private final Object[] values;
    private final String lang;
    private final boolean pinyin;

    private FTValue(FTDataType dataType, Object[] values, String lang, boolean pinyin) {
        this.dataType = dataType;
        this.values = values == null ? new Object[0] : values;
        this.lang = lang;
        this.pinyin = pinyin;
    }

    public static FTValue normal(FTDataType dataType, Object[] values) {
        return new FTValue(dataType, values, null, false);
    }

    public static FTValue lang(String lang, String[] values) {
        return new FTValue(FTDataType.STRING, values, lang, false);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values, null, true);
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }

    public boolean isLang() {
        return lang != null;
    }

    public String getLang() {
        return lang;
    }

    public boolean isPinyin() {
        return pinyin;
    }
}

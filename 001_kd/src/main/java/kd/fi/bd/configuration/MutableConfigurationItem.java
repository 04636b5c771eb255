/*
 * Reads a configuration value through BillParamUtil using the fixed BD identifier and this item's
 * key, with a default from a supplier.
 */
package kd.fi.bd.configuration;

import java.util.function.Supplier;

import kd.fi.bd.util.BillParamUtil;

public class MutableConfigurationItem<T> extends ConfigurationItem<T> {
    /**
     * The supplier is called on every read, so a supplier-based default is worked out again each
     * time.
     */
    private final Supplier<T> defaultValueSupplier;

    static final String BD = "P9H6JC5EVP1";

    public MutableConfigurationItem(String key, T defaultValue) {
        super(key);
        this.defaultValueSupplier = () -> defaultValue;
    }

    public MutableConfigurationItem(String key, Supplier<T> defaultValueSupplier) {
        super(key);
        this.defaultValueSupplier = defaultValueSupplier;
    }



    @Override
    public int getInt() {
        // The default is cast to Integer. An item built with a default of another type, such as
        // 5L, throws ClassCastException here, and the same applies to the other getters.
        return BillParamUtil.getIntegerValue(BD, key, (Integer) defaultValueSupplier.get());

    }

    @Override
    public long getLong() {
        return BillParamUtil.getLongValue(BD, key, (Long) defaultValueSupplier.get());
    }

    @Override
    public String getString() {
        return BillParamUtil.getStringValue(BD, key, (String) defaultValueSupplier.get());
    }

    @Override
    public boolean getBoolean() {
        return BillParamUtil.getBooleanValue(BD, key, (Boolean) defaultValueSupplier.get());
    }
}

/*
 * Base class for a configuration value found by key and read as an int, long, String or boolean.
 * Each subclass decides where the value comes from.
 */
package kd.fi.bd.configuration;

public abstract class ConfigurationItem<T> {
    protected String key;

    public ConfigurationItem(String key) {
        this.key = key;
    }

    public abstract int getInt();

    public abstract long getLong();

    public abstract String getString();

    public abstract boolean getBoolean();

    public String getKey() {
        return key;
    }
}

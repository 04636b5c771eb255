// Stand-in for the host platform: string values a form page keeps between requests.
package kd.bos.form;

public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void saveChanges();
}

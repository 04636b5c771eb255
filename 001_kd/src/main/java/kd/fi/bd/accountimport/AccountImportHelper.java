/*
 * Holds the key fields of the currency entry and the assistant entry used by account import, each
 * mapped to a starting value of 0, and hands out fresh copies so callers can change them without
 * touching the shared definitions.
 */
package kd.fi.bd.accountimport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description 导入帮助类
 */
public class AccountImportHelper {

    /**
     * 币别分录关键字段及其初始值
     */
    private static final Map<String, Integer> currInitMap = new HashMap<String, Integer>() {

        // Needed because the double-brace initializer makes an anonymous HashMap subclass, which
        // is Serializable.
        private static final long serialVersionUID = -7999953901964221519L;

        {
            put("currency.id", 0);
            put("currency.name", 0);
            put("currency.number", 0);
            put("currencyentry_id", 0);
        }
    };

    /**
     * A live view of the map's keys, which is why the getters copy it before returning it.
     */
    private static final Set<String> currEntryKeys = currInitMap.keySet();

    /**
     * 辅助分录关键字段及其初始值
     */
    private static final Map<String, Integer> assistInitMap = new HashMap<String, Integer>() {

        private static final long serialVersionUID = -7999953901964221518L;

        {
            put("asstactitem.id", 0);
            put("asstactitem.name", 0);
            put("asstactitem.number", 0);
            put("isdetail", 0);
            put("isrequire", 0);
            put("enaccheck", 0);
            put("checkitementry_id", 0);
        }
    };

    private static final Set<String> assistEntryKeys = assistInitMap.keySet();

    /**
     * 获取币别和辅助项属性映射
     * 注意该方法需要重新创建对象，才能保证调用者修改时不影响初始化值
     */
    public static Map<String, Integer> getSizeMap() {
        // The two key sets share no names, so the merged map holds all 11 keys (4 currency, 7
        // assist), each at 0, and nothing is overwritten.
        Map<String, Integer> res = new HashMap<>();
        res.putAll(currInitMap);
        res.putAll(assistInitMap);
        return res;
    }

    /**
     * 获取币别分录关键字段集合
     * 如果调用者修改时可能会影响原始值，只能重新创建对象
     */
    public static Set<String> getCurrEntryKeys(){
        return new HashSet<>(currEntryKeys);
    }

    /**
     * 获取辅助分录关键字段集合
     * 如果调用者修改时可能会影响原始值，只能重新创建对象
     */
    public static Set<String> getAssistEntryKeys(){
        return new HashSet<>(assistEntryKeys);
    }
}

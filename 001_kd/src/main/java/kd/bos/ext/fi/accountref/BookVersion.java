package kd.bos.ext.fi.accountref;

/**
 * 账簿版本（gl_book_version）字段
 */
public class BookVersion {

    private BookVersion() {
    }

    /**
     * 引用字段的 id 形式，如 accounttable 取 accounttable_id
     */
    public static String id_(String field) {
        // A null field gives "null_id", since the string is joined as is.
        return field + "_id";
    }
}

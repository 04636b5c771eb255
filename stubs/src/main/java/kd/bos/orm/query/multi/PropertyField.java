// Stand-in for the host platform: one selected field, "path", "path alias" or "path as alias".
package kd.bos.orm.query.multi;

public class PropertyField {

    private final String name;
    private final String alias;

    public PropertyField(String field) {
        String[] t = field.trim().split("\\s+");
        if (t.length == 3 && "as".equalsIgnoreCase(t[1])) {
            name = t[0];
            alias = t[2];
        } else if (t.length == 2) {
            name = t[0];
            alias = t[1];
        } else {
            name = field.trim();
            alias = name;
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}

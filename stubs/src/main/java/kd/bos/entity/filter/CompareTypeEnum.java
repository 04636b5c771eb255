// Stand-in for the host platform: compare types of filter rows, each with its id and the QFilter operator it stands for.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("equal", "="),
    NOTEQUAL("notequal", "!="),
    GREATER("greater", ">"),
    GREATEROREQUAL("greaterorequal", ">="),
    LESS("less", "<"),
    LESSOREQUAL("lessorequal", "<="),
    LIKE("like", "like"),
    IN("in", "in"),
    NOTIN("notin", "not in"),
    ORGIN("orgin", "in"),
    CURRENTUSERDEPT("currentuserdept", "in"),
    CURRENTUSERDEPTS("currentuserdepts", "in");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    public static CompareTypeEnum fromId(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}

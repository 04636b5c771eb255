/*
 * Marks a Prop that other props can hang under as parent; undefined is the shared sentinel meaning
 * no parent.
 */
package kd.fi.bd.model.schema.property;

/**
 * 父属性的专场表示
 *
*/
public class ParentProp extends Prop {

    public static final ParentProp undefined = new ParentProp((ParentProp) null, "");

    public ParentProp(String nameSpace, String key) {
        super(nameSpace, key);
    }

    public ParentProp(ParentProp parentProp, String key) {
        super(parentProp, key);
    }
}

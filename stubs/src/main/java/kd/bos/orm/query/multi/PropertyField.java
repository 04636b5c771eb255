// Stand-in for the host platform's PropertyField.
package kd.bos.orm.query.multi;

public class PropertyField {
}

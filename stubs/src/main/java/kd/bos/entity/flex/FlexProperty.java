// Stand-in for the host platform's FlexProperty.
package kd.bos.entity.flex;

public class FlexProperty {
}

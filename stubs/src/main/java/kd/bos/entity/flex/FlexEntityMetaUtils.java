// Stand-in for the host platform's FlexEntityMetaUtils.
package kd.bos.entity.flex;

public class FlexEntityMetaUtils {
}

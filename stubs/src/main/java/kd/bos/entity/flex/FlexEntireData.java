// Stand-in for the host platform's FlexEntireData.
package kd.bos.entity.flex;

public class FlexEntireData {
}

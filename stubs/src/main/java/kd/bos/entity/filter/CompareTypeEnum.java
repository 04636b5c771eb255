// Stand-in for the host platform's CompareTypeEnum.
package kd.bos.entity.filter;

public class CompareTypeEnum {
}

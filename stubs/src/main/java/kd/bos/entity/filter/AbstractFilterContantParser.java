// Stand-in for the host platform's AbstractFilterContantParser.
package kd.bos.entity.filter;

public class AbstractFilterContantParser {
}

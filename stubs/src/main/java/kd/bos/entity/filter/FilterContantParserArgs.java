// Stand-in for the host platform's FilterContantParserArgs.
package kd.bos.entity.filter;

public class FilterContantParserArgs {
}

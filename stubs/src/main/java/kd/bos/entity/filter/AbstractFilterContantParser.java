// Stand-in for the host platform: base of custom compare-type parsers that turn a filter row into a condition.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {

    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);

    /** Entry point for the host: the condition for the row in args. */
    public QFilter parse(FilterContantParserArgs args) {
        return getQFilter(args);
    }
}

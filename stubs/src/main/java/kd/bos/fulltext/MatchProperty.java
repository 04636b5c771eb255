// Stand-in for the host platform's MatchProperty.
package kd.bos.fulltext;

public class MatchProperty {
}

// Stand-in for the host platform's ListDataProvider.
package kd.bos.mvc.list;

public class ListDataProvider {
}

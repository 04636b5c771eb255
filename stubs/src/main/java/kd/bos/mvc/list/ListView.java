// Stand-in for the host platform's ListView.
package kd.bos.mvc.list;

public class ListView {
}

// Stand-in for the host platform's ListShowParameter.
package kd.bos.list;

public class ListShowParameter {
}

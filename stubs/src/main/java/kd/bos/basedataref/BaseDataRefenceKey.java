// Stand-in for the host platform's BaseDataRefenceKey.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
}

// Stand-in for the host platform's Save.
package kd.bos.entity.operate;

public class Save {
}

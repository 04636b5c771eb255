// Stand-in for the host platform's Donothing.
package kd.bos.entity.operate;

public class Donothing {
}

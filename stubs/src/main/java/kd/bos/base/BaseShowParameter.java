// Stand-in for the host platform's BaseShowParameter.
package kd.bos.base;

public class BaseShowParameter {
}

// Stand-in for the host platform: kinds of runtime metadata (used as key prefixes).
package kd.bos.entity;

public enum RuntimeMetaType {
    NetCtrlOperate
}

// Stand-in for the host platform's MultiLangEnumBridge.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
}

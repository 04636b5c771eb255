// Stand-in for the host platform's DesignFormMeta.
package kd.bos.metadata.form;

public class DesignFormMeta {
}

// Stand-in for the host platform: design metadata of a form.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {
}

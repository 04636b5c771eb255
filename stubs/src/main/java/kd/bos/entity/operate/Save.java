// Stand-in for the host platform: the save operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}

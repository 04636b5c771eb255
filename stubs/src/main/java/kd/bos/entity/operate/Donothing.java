// Stand-in for the host platform: an operation that only runs its plug-ins (no built-in work).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}

// Stand-in for the host platform's AbstractFlexBasedataService.
package kd.bos.form.flex;

public class AbstractFlexBasedataService {
}

// Stand-in for the host platform's FiBillParamUtil.
package kd.bos.ext.fi.fa.business.util;

public class FiBillParamUtil {
}

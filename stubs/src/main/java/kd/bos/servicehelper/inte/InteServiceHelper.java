// Stand-in for the host platform: a user's display formats (the default format object).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}

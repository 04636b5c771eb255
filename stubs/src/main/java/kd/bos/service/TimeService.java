// Stand-in for the host platform: the current time (the local clock).
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date getCurrentSystemTime() {
        return new Date();
    }
}

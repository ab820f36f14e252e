// Stand-in for the host platform's time zone setting: the machine's time zone.
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}

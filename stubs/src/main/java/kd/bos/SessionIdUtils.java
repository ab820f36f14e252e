// Stand-in for the host platform's session id generator.
package kd.bos;

import java.util.UUID;

public class SessionIdUtils {

    public static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

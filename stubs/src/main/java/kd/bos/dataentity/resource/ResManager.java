// Stand-in for the host platform's resource manager: returns the given text, {0}-style arguments filled when given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resId, String module, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}

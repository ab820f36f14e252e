// Stand-in for the host platform's JSON helper.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}

package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's JSON helper, handed on to fastjson.
 */
public class JSONUtils {

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}

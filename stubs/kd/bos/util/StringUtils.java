package kd.bos.util;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}

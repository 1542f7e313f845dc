package kd.bos.orm.util;

/**
 * Stand-in for the platform's ORM string helper.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

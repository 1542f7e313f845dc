/*
 * A single emptiness check that branches on the runtime type of its argument.
 */
package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、数值 0、空白字符串、空集合、空 Map、空数组为空
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof BigDecimal) {
            // BigDecimal is checked before Number and compared by signum, so 0.00 and 0 are both
            // empty whatever their scale.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers are compared as doubles: 0L, 0 and -0.0 are empty.
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof CharSequence) {
            // Text made only of whitespace counts as empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any object that is not one of the types above and not an array is never empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}

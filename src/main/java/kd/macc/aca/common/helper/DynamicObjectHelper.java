/*
 * Small helpers for reading values out of DynamicObject lists.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 工具类
 */
public class DynamicObjectHelper {

    /**
     * 取出集合中每个对象的某字段值
     */
    public static List<Object> getFieldList(List<DynamicObject> dynamicObjects, String field) {
        List<Object> values = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A null value is still added, so the result has one entry per input object, in input
            // order.
            values.add(dynamicObject.get(field));
        }
        return values;
    }
}

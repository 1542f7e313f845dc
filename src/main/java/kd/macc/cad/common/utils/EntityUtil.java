/*
 * Copies property values between DynamicObjects, going into entry collections recursively.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 实体数据工具
 */
public class EntityUtil {

    /**
     * 将源对象的属性（含分录行）复制到目标对象，不复制 id 和忽略的属性
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Properties the target type lacks are skipped, so source and target can be of
            // different types.
            if ("id".equals(name) || ignoreKeys.contains(name) || target.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    // Each source row becomes a new row appended to the target collection, and
                    // existing target rows are kept. The same id and ignore rules apply at every
                    // level.
                    copyPropertiesWithOutId(targetRows.addNew(), row, ignoreKeys);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}

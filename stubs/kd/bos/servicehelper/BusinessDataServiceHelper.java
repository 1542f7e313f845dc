package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: loads data objects from the H2 database. A
 * load with a field list (or a sub type) holds only those fields. Nothing is cached.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return ORM.load(type, ids);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        DynamicObject[] objs = ORM.load(type, new Object[]{id});
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filters);
        return row == null ? null : loadSingle(row.get("id"),
                EntityMetadataCache.getSubDataEntityType(entity, Arrays.asList(fields.split(","))));
    }

    public static DynamicObject loadSingleFromCache(Object id, DynamicObjectType type) {
        // Each call goes straight to loadSingle and the database, whereas the platform's method of
        // this name can return the object from its cache.
        return loadSingle(id, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Loads the objects that the basedata properties of these objects refer to. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObject reference = property instanceof BasedataProp
                        ? ((DynamicObject) obj).getDynamicObject(property.getName()) : null;
                if (reference != null) {
                    reference.getDynamicObjectType().getProperties().stream().map(IDataEntityProperty::getName)
                            .filter(name -> !"id".equals(name)).findFirst().ifPresent(reference::get);
                }
            }
        }
    }
}

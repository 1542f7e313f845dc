package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's save service: writes data objects to the H2 database, new ones under
 * fresh ids, with their entry rows.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            ORM.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        ORM.save(obj);
    }
}

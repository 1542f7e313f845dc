/*
 * Looks up a single cost type by id through the cache-backed loader, returning only the fields
 * named in the comma-separated list.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本类型
 */
public class CostTypeHelper {

    /**
     * 按 id 取成本类型的指定字段，不存在时为 null
     */
    public static DynamicObject getCostType(Long costTypeId, String fields) {
        return BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", fields,
                new QFilter[]{new QFilter("id", "=", costTypeId)});
    }
}

/*
 * Reads the dimension key columns set on a cost account and maps them to the fields that hold them
 * on the WIP adjustment bill. getWipAdjustKeyColFieldMap builds on getCostaccountKeyCols and keeps
 * only the columns that exist on the chosen row type.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核算维度
 */
public class CalcKeycolHelper {

    /**
     * 成本账簿上设置的核算维度（可修改的集合）
     */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        Set<String> keyCols = new HashSet<>(16);
        // The query returns one row per calckeyentry row; the HashSet merges repeated columns.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calckeyentry.keycol keycol",
                new QFilter[]{new QFilter("id", "=", costAccountId)})) {
            String keyCol = row.getString("keycol");
            // Null and blank column names are skipped, as CadEmptyUtils treats them as empty.
            if (!CadEmptyUtils.isEmpty(keyCol)) {
                keyCols.add(keyCol);
            }
        }
        return keyCols;
    }

    /**
     * 核算维度 -> 在产品调整单上保存该维度的字段及其属性；物料、辅助属性除外
     *
     * @param isEntry true 取分录字段，false 取子分录字段
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId, Long costAccountId, boolean isEntry) {
        // The search starts from the row type of the bill's entryentity.
        DynamicObjectType type = ((EntryProp) EntityMetadataCache.getDataEntityType("aca_wipadjustbill").getProperty("entryentity")).getItemType();
        if (!isEntry) {
            // For sub-entries, the lookup goes one level down to subentryentity's row type.
            type = ((EntryProp) type.getProperty("subentryentity")).getItemType();
        }
        Set<String> keyCols = getCostaccountKeyCols(orgId, costAccountId, "aca");
        // The set is newly built, so removing material and auxpty here changes no shared data.
        keyCols.remove("material");
        keyCols.remove("auxpty");
        Map<String, Tuple2<String, IDataEntityProperty>> fieldMap = new HashMap<>(16);
        for (String keyCol : keyCols) {
            IDataEntityProperty property = type.getProperty(keyCol);
            // A key column with no matching property on the row type is left out, so the map can
            // hold fewer keys than the account has.
            if (property != null) {
                fieldMap.put(keyCol, new Tuple2<>(property.getName(), property));
            }
        }
        return fieldMap;
    }
}

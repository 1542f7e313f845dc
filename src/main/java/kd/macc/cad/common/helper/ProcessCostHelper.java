/*
 * Reads a cost account's processing-cost mode and selects cost objects marked as processed.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/**
 * 加工成本
 */
public class ProcessCostHelper {

    /**
     * 成本账簿的加工成本核算方式
     */
    public static ProcessCostModeEnum getProcessCostType(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "processcostmode",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing account gives a null mode, which the checks below turn into none.
        String mode = costAccount == null ? null : costAccount.getString("processcostmode");
        if (ProcessCostModeEnum.process.name().equals(mode)) {
            return ProcessCostModeEnum.process;
        }
        // Any string other than "process" or "costcenter", including null, gives none.
        return ProcessCostModeEnum.costcenter.name().equals(mode) ? ProcessCostModeEnum.costcenter : ProcessCostModeEnum.none;
    }

    /**
     * 其中按工序核算加工成本的成本核算对象
     */
    public static Set<Long> getPcCostobjectIds(Set<Long> costObjectIds) {
        Set<Long> ids = new HashSet<>(16);
        // Ids with no cad_costobject row, or whose isprocess flag is not true, do not appear in
        // the result.
        QFilter filter = new QFilter("id", "in", costObjectIds);
        filter.and("isprocess", "=", Boolean.TRUE);
        QueryServiceHelper.query("cad_costobject", "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}

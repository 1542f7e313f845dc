/*
 * Resolves accounting periods from bd_period: by id, the one before a given period, the current
 * one of a cost account, and their dates. Most lookups go through the private getPeriod, which
 * selects PERIOD_FIELDS.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,begindate,enddate";

    /**
     * 上一期间：在该期间开始前结束的最近一个期间，没有时为 null
     */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        // Without a begin date there is nothing to compare end dates with, so null is returned.
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        // Sorting by end date, latest first, makes row 0 the period that ends closest before this
        // one begins.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", PERIOD_FIELDS,
                new QFilter[]{new QFilter("enddate", "<", period.getDate("begindate"))}, "enddate desc");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * 成本账簿在核算控制表中的当前期间，没有时为 null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // The control entry is matched by the cost account on its entry, and currentperiod holds
        // the period id.
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        // If the control row points to a period that does not exist, getPeriod returns null.
        return sysCtrl == null ? null : getPeriod(sysCtrl.getLong("currentperiod"));
    }

    /**
     * 期间 id -> 结束日期
     */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>(16);
        // Ids with no bd_period row are missing from the map rather than mapped to null.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,enddate",
                new QFilter[]{new QFilter("id", "in", periodIds)})) {
            endDates.put(period.getLong("id"), period.getDate("enddate"));
        }
        return endDates;
    }

    /**
     * 期间的开始、结束日期，期间不存在时为 null
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        // Index 0 holds the begin date and index 1 the end date; either can be null if it is not
        // set on the period.
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    private static DynamicObject getPeriod(Long periodId) {
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", periodId)});
    }
}

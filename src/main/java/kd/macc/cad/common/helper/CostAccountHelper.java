/*
 * Looks up an org's cost accounts for an application. getOrgUseStdCostAccount reads them from the
 * start-cost bills, while getMainCostAccount narrows cal_bd_costaccount with the filter built by
 * StartCostHelper.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿
 */
public class CostAccountHelper {

    /**
     * 核算组织在应用下可用（已启用且账簿可用）的成本账簿
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // The query returns one row per qualifying entry; distinct keeps an account listed on
        // several start bills only once.
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray()).stream()
                .map(row -> row.getLong("costaccount")).distinct().collect(Collectors.toList());
    }

    /**
     * 核算组织在应用下启用的主成本账簿，没有时为 null
     */
    public static Long getMainCostAccount(Long orgId, String appNum) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("ismainaccount", "=", Boolean.TRUE);
        // Only accounts enabled on the org's start-cost bills for this application can be the main
        // account.
        filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, appNum));
        DynamicObject main = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", filter.toArray());
        return main == null ? null : main.getLong("id");
    }
}

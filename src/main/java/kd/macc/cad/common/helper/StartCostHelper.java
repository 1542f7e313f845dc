/*
 * Turns the org's enabled start-cost entries for an application into an id filter for cost account
 * queries.
 */
package kd.macc.cad.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算启用
 */
public class StartCostHelper {

    /**
     * 核算组织在应用下已启用的成本账簿的 id 过滤
     */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        // Collecting into a set merges an account that is enabled on several start bills.
        Set<Long> ids = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray())
                .stream().map(row -> row.getLong("costaccount")).collect(Collectors.toSet());
        // The filter is on "id", so it only makes sense on cal_bd_costaccount queries, as in
        // CostAccountHelper.getMainCostAccount.
        return new QFilter("id", "in", ids);
    }
}

/*
 * Looks up cost accounts for the aca app, along with their periods, mostly through the start
 * records in sca_startstdcost, whose entry rows flag each cost account as enabled and initialised.
 * Several queries differ only in the init flag, the ordering, and whether the cost account record
 * itself must be enabled. The picker methods reduce a result to a single id and return 0L when
 * none qualifies. The period helpers read the current period from the system control entity and
 * resolve its start date through bd_period.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AcaCostAccountHelper {
    /**
     * 过滤出当前核算组织已初始化且启用的成本核算体系
     * 
     * @return
     */
    public static QFilter getInitCostAccountIdsFilter(Long orgId) {
        // 核算组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 應用
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        // 是否初始化
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        // isenabled
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);

        // All four conditions are ANDed: org and app are header fields, while the init and enabled
        // flags are tested on entry rows.
        QFilter[] filters = new QFilter[] { orgFilter, qfAppNum, isInitFilter, isEnabledFilter };
        DynamicObjectCollection costAccountIds =
                QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        if (costAccountIds != null && costAccountIds.size() > 0) {
            // 核算体系IDs
            Set<Long> costAccountIdList = costAccountIds.stream()
                    .map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        }
        // An empty result still produces a filter, on id equal to 0, so callers can always AND it
        // in.
        return new QFilter("id", "=", 0L);
    }

    /**
     * 核算组织->成本核算体系，取核算组织下第一个已初始化的成本核算体系
     *
     * @param orgId
     * @return costAccountId
     */
    public static Long getCostAccountByAccoutOrgId(Long orgId) {
        // The org id is passed as text and parsed back. The first row wins, which under the billno
        // desc ordering is the entry from the start record with the highest bill number; 0L comes
        // back when nothing qualifies.
        DynamicObjectCollection coll = getCostAccountCollection(orgId + "");
        if (coll.size() > 0) {
            DynamicObject dy = coll.get(0);
            return dy.getLong("id");
        }
        return 0L;
    }

    /**
     * 核算组织下已初始化且启用的成本核算体系信息
     *
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection getCostAccountCollection(String orgId) {
        // The aliases id and name let getComboItems read the cost account's own fields from each
        // entry row.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        // Besides the entry's enabled and init flags, the cost account record itself must be
        // enabled.
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", "aca");
        QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
        return QueryServiceHelper.query("sca_startstdcost", fields, filters, "billno desc");
    }

    /**
     * 获取核算组织下没有初始化的成本核算体系
     * 
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection getUnInitCostAccountCollection(String orgId) {
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        // Same filters as getCostAccountCollection except that isinit must be false, and no
        // ordering is applied.
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.FALSE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", "aca");
        QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
        return QueryServiceHelper.query("sca_startstdcost", fields, filters);
    }

    /**
     * 获取下拉框单选框模型
     *
     * @param orgId 单据上的核算组织id
     * @return
     * @see AcaCostAccountHelper#getCostAccountCollection(String)
     */
    @SdkDeprecated
    public static List<ComboItem> getCostAccountItems(String orgId) {
        return getComboItems(getCostAccountCollection(orgId));
    }

    private static List<ComboItem> getComboItems(DynamicObjectCollection dObjectCollec) {
        List<ComboItem> costAccountItems = new ArrayList<>();
        // Each row becomes an item with the name as caption and the id text as value. An item is
        // added only when contains finds no equal item already in the list, and first-seen order
        // is kept.
        for (DynamicObject dy : dObjectCollec) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));
            if (!costAccountItems.contains(item)) {
                costAccountItems.add(item);
            }
        }
        return costAccountItems;
    }

    /**
     * 获取该成本核算体系的当前期间
     * 
     * @param costAccountId
     * @return
     */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        // Long.parseLong throws NumberFormatException for non-numeric text. queryOne yields a
        // single row, and the method returns null when no control entry names this cost account.
        QFilter costAccount = new QFilter("entry.costaccount", "=", Long.parseLong(costAccountId));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id, entry.currentperiod currentperiod", new QFilter[] { costAccount });
        if (sysCtrlEntity != null) {
            return sysCtrlEntity.getLong("currentperiod");
        }
        return null;
    }

    /**
     * 获取该成本核算体系当前期间的开始日期
     *
     * @param costAccountId
     * @return
     */
    public static Date getCurrentPeriodStartDateByCostAccountId(long costAccountId) {
        QFilter costAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id, entry.currentperiod currentperiod", new QFilter[] { costAccount });
        if (sysCtrlEntity != null) {
            // Takes two queries: the current period id from the control entity, then its begindate
            // from bd_period. Null comes back when there is no control row or the period id is
            // empty.
            Long currentPeriodId = sysCtrlEntity.getLong("currentperiod");
            if (!CadEmptyUtils.isEmpty(currentPeriodId)) {
                return QueryServiceHelper.queryOne("bd_period", "begindate",
                        new QFilter[]{new QFilter("id", "=", currentPeriodId)}).getDate("begindate");
            }
        }
        return null;
    }

    /**
     * 判断成本核算体系是否初始化
     * 
     * @param costAccountId
     * @param appNum
     * @return
     */
    public static boolean isInited(long costAccountId, String appNum) {
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccountId);
        // True as soon as any start record of this app has an initialised entry for the cost
        // account; the entry's enabled flag is not tested.
        QFilter appNumFilter = new QFilter("appNum", "=", appNum);
        QFilter initFilter = new QFilter("entryentity.isinit", "=", true);
        return QueryServiceHelper.exists("sca_startstdcost",
                new QFilter[] { costAccountFilter, appNumFilter, initFilter });
    }

    /**
     * 获取核算组织下已经结束初始化的成本核算体系
     * 
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection getEndInitCostAccountCollection(Long orgId) {
        // Same filters as getCostAccountCollection, but it takes a Long org id and applies no
        // ordering.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", "aca");
        QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
        return QueryServiceHelper.query("sca_startstdcost", fields, filters);
    }

    /**
     * 获取核算组织的主业务核算体系(仅返回已启用且状态为C的)
     *
     * @param orgId 核算组织id
     * @param appId 业务应用编码
     * @return long
     */
    public static Long getCostAccountsByOrgId(final Long orgId, final String appId) {
        if (CadEmptyUtils.isEmpty(orgId)) {return 0L;}
        QFilter orgQf = new QFilter("calorg", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // The account must also be among those StartCostHelper reports as enabled for appId. The
        // ordering puts main accounts first, then the lowest number: for A (number 02, main) and B
        // (number 01, not main), A is chosen.
        orgQf.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, appId));
        final DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{orgQf, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        // Returns 0L both for an empty orgId and when no account passes the filters.
        if (ccs == null || ccs.size() == 0) {return 0L;}
        return ccs.get(0).getLong("id");
    }

    /**
     * 核算组织对应成本核算体系信息
     * 只有一个可用核算体系时直接返回，多个时返回其中的主核算体系
     *
     * @param accountOrgId 當前組織id
     * @return costAccountId
     * @see CostAccountHelper#getOrgUseStdCostAccount(Long, String)
     */
    public static Long getCostAccountByAccoutOrg(final Long accountOrgId, String appnum) {
        // The usable list is always fetched for "aca", while appnum only drives the main-account
        // lookup below.
        List<Long> useActualCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(accountOrgId,"aca");
        if (useActualCostAccountIds.size() == 0) {return 0L;}
        // With exactly one usable account, that account is returned even if it is not the main
        // one.
        if (useActualCostAccountIds.size() == 1) {
            return useActualCostAccountIds.get(0);
        }
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(accountOrgId,appnum);
        if (CadEmptyUtils.isEmpty(mainCostAccountId)){
            return 0L;
        }
        // With several usable accounts, the main account is returned only when it is in the usable
        // list. For usable ids 11 and 12, main 12 gives 12 and main 15 gives 0L.
        for (Long costAccount : useActualCostAccountIds) {
            if (costAccount.equals(mainCostAccountId)){
                return costAccount;
            }
        }
        return 0L;
    }
}

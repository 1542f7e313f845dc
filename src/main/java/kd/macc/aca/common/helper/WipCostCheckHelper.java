/*
 * Builds, for one accounting organization and cost book, a map from "material@bomversion@auxpty"
 * to the current period's work-in-process quantity or amount. It first resolves the current period
 * through getSysCtrlPeriod. It then loads three sources: the previous period's calculation results
 * as opening quantity, completed current-period WIP adjustment bills of type START as opening
 * changes, and allocated material allocation bills as allocated quantity. Each source is padded
 * with zero columns so that all three share the same fields. The sources are then aligned to
 * calcResult's field order, unioned, grouped by material, BOM version and auxiliary property, and
 * summed.
 */
package kd.macc.aca.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核对产量执行分析类
 */
public class WipCostCheckHelper {

    private static final Log logger = LogFactory.getLog(WipCostCheckHelper.class);

    /**
     * 补充字段的默认值
     */
    private static final String[] ADDED_FIELD_DEFAULTS = {"0.0", "0.0" };
    /**
     *
     * @param orgid 核算组织
     * @param manuorgfid 生产组织
     * @param costaccountid 成本账簿
     * @param costcenterfid 成本中心
     * @param checkType 核对类型：amount 按金额，其他按数量
     * @return 物料体系下的数量或金额
     */
    public static HashMap<String, BigDecimal> loadWipMatCheckQtyMap(Long orgid,
                                                                    Long manuorgfid,
                                                                    Long costaccountid,
                                                                    Set<Long> costcenterfid, String checkType){

        //查询核算组织是否传入
        if (CadEmptyUtils.isEmpty(orgid)
                || CadEmptyUtils.isEmpty(costaccountid)) {
            // A missing organization or cost book returns null rather than an empty map, so
            // callers must null-check.
            logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
            return null;
        }

        //获取当前期间
        DynamicObject sysCtrlPeriod = getSysCtrlPeriod(orgid, costaccountid);
        // Without a current period there is no period id to filter the three queries on.
        if (sysCtrlPeriod == null) {
            logger.info("WipCostCheckService 未找到当前期间");
            return null;
        }
        //期间开始日期、结束日期
        Date begindate = sysCtrlPeriod.getDate("begindate");
        Date enddate = sysCtrlPeriod.getDate("enddate");
        // A period that lacks either date is treated like a missing period and also yields null.
        if (begindate == null || enddate == null) {
            logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
            return null;
        }


        //上期计算结果作为期初数量
        DataSet calcResult = getCalcResult(orgid, costaccountid, costcenterfid, sysCtrlPeriod)
                .addFields(ADDED_FIELD_DEFAULTS,
                            new String[] {"startchangenum", "allocqty"} );

        //期初在产调整数量
        DataSet wipAdjustBill  = getWipAdjustBill(orgid, manuorgfid, costaccountid, costcenterfid, sysCtrlPeriod);
        // Only START-type adjustments count; their adjustqty becomes startchangenum, while
        // startnum and allocqty are padded with zero so the columns match calcResult.
        DataSet startDataSet = wipAdjustBill.filter("adjustType = 'START'")
                .select("costcenter,adjustqty as startchangenum,amount,material,bomversion,auxpty")
                .addFields(ADDED_FIELD_DEFAULTS,
                        new String[] {"startnum", "allocqty"} );

        //查询物料分摊单
        DataSet matAllocBill = getMatAllocBill(orgid, manuorgfid, costaccountid, costcenterfid, sysCtrlPeriod)
                .addFields(ADDED_FIELD_DEFAULTS,
                        new String[] {"startnum", "startchangenum" } );

        //获取字段，按相同字段顺序合并各数据集
        String[] fieldNames = calcResult.getRowMeta().getFieldNames();

        // qty adds the three summed quantity columns, for example opening 10, start adjustment 2
        // and allocation 5 give 17. amount is the summed amount from all three sources.
        String sql = "material,bomversion,auxpty,startnum+startchangenum+allocqty as qty,amount";

        // union needs identical columns in the same order, so both other datasets are re-selected
        // with calcResult's field names, which drops their extra columns such as costobject.
        // Grouping leaves out costcenter, so the same material in several cost centers adds up to
        // one row.
        DataSet qtyDataSet = calcResult.union(startDataSet.select(fieldNames))
                .union(matAllocBill.select(fieldNames))
                .groupBy(new String[]{"material","bomversion","auxpty"})
                .sum("startnum")
                .sum("startchangenum")
                .sum("allocqty")
                .sum("amount")
                .finish().select(sql);

        HashMap<String, BigDecimal> matToQty = new HashMap<>();

        StringBuilder sb = new StringBuilder();

        // Any checkType other than "amount", including null, reads the qty column.
        checkType = "amount".equals(checkType) ? "amount" : "qty";
        while(qtyDataSet.hasNext()){
            Row row = qtyDataSet.next();
            Long material = row.getLong("material");
            Long bomversion = row.getLong("bomversion");
            Long auxpty = row.getLong("auxpty");

            // Key example: material 100, BOM version 200 and aux property 300 give "100@200@300";
            // grouping makes each key appear once.
            sb.append(material);
            sb.append('@');
            sb.append(bomversion);
            sb.append('@');
            sb.append(auxpty);

            matToQty.put(sb.toString(), row.getBigDecimal(checkType));
            // Resetting the builder keeps one row's key from running into the next.
            sb.setLength(0);
        }
        qtyDataSet.close();
        calcResult.close();
        wipAdjustBill.close();
        matAllocBill.close();

        return matToQty;

    }

    /**
     * 物料分摊单
     * @return 查询结果
     */
    private static DataSet getMatAllocBill(Long orgid, Long manuorgfid,
                                           Long costaccountid, Set<Long> costcenterfid,
                                           DynamicObject sysCtrlPeriod) {

        // The optional cost-center and manufacturing-org conditions are chained onto orgQf, so
        // they apply together with the organization condition.
        QFilter orgQf = new QFilter("org", "=", orgid);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountid);
        QFilter periodQf = new QFilter("period", "=", sysCtrlPeriod.getLong("currentperiod"));

        if(!CadEmptyUtils.isEmpty(costcenterfid)){
            orgQf.and(new QFilter("costcenter", "in", costcenterfid));
        }

        if(!CadEmptyUtils.isEmpty(manuorgfid)){
            orgQf.and(new QFilter("manuorg", "=", manuorgfid));
        }

        // Only allocation bills with allocstatus 2 and appnum aca are read; useqty is renamed
        // allocqty and useamount is renamed amount to fit the shared columns.
        QFilter statusQf = new QFilter("allocstatus", "=", "2");
        QFilter appNumQf = new QFilter("appnum", "=", "aca");

        String selectFields = "costcenter,costobject,useqty as allocqty, useamount as amount,material,matversion as bomversion,auxpty";

        DataSet matAllocBill = QueryServiceHelper.queryDataSet("getMatAllocBill",
                "aca_matalloc", selectFields, new QFilter[]{orgQf,costaccountQf,periodQf,statusQf,appNumQf},null);

        logger.info("getMatAllocBill {}", orgQf.and(costaccountQf).and(periodQf));
        return matAllocBill;
    }

    /**
     * Matches system-control records of the organization whose entry carries this cost book, and
     * returns the first row with the current period's id and dates, or null when there are none.
     */
    private static DynamicObject getSysCtrlPeriod(Long org, Long costaccountid){
        QFilter periodfilter = new QFilter("org", "=", org);
        periodfilter.and(new QFilter("entry.costaccount", "=", costaccountid));
        DynamicObjectCollection sysCtrlEntities = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                periodfilter.toArray());
        if (sysCtrlEntities.size()>0){
            return sysCtrlEntities.get(0);
        }
        return null;
    }

    private static DataSet getCalcResult(Long orgid, Long costaccountid, Set<Long> costcenterfid, DynamicObject sysCtrlPeriod) {

        QFilter orgQf = new QFilter("org", "=", orgid);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountid);
        //查询上月的
        long currentperiod = sysCtrlPeriod.getLong("currentperiod");
        DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentperiod);
        // When the current period has no predecessor, the period filter uses id 0 instead.
        Long prePeriodId = previousPeriod == null ? 0 : previousPeriod.getLong("id");
        QFilter periodQf = new QFilter("period", "=", prePeriodId);

        if(!CadEmptyUtils.isEmpty(costcenterfid)){
            orgQf.and(new QFilter("costcenter", "in", costcenterfid));
        }
        // Only detail entries are read. The opening quantity is the previous period's ending
        // quantity plus its ending adjustment, for example 8 + 2 = 10, and the amount is built the
        // same way.
        QFilter typeQf = new QFilter("entryentity.type", "=", "detail");
        String selectFields = "costcenter,entryentity.pdendqty + entryentity.endadjqty as startnum, entryentity.pdendamount + entryentity.endadjamt  as amount,entryentity.submaterial as material,entryentity.submatversion as bomversion,entryentity.subauxpty as auxpty";

        DataSet calcResult = QueryServiceHelper.queryDataSet("getCalcResult",
                "aca_calcresult", selectFields, new QFilter[]{orgQf,costaccountQf,periodQf,typeQf},null);

        logger.info("getCalcResult {}", orgQf.and(costaccountQf).and(typeQf).and(periodQf));
        return calcResult;
    }

    private static DataSet getWipAdjustBill(Long orgid, Long manuorgfid,
                                   Long costaccountid, Set<Long> costcenterfid,
                                            DynamicObject sysCtrlPeriod) {

        QFilter orgQf = new QFilter("org", "=", orgid);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountid);
        QFilter periodQf = new QFilter("period", "=", sysCtrlPeriod.getLong("currentperiod"));

        if(!CadEmptyUtils.isEmpty(costcenterfid)){
            orgQf.and(new QFilter("costcenter", "in", costcenterfid));
        }

        if(!CadEmptyUtils.isEmpty(manuorgfid)){
            orgQf.and(new QFilter("manuorg", "=", manuorgfid));
        }

        // Only bills with billstatus C are read; all adjustment types are loaded, and the caller
        // keeps only START rows.
        QFilter statusQf = new QFilter("billstatus", "=", "C");

        // Quantities and amounts come from sub-entry rows, so a bill yields one row per sub-entry
        // material.
        String selectFields = "manuorg ,costcenter,costobject,entryentity.subentryentity.submatadjqty as adjustqty,entryentity.subentryentity.submatadjamt as amount,adjustType,entryentity.subentryentity.submaterial as material,entryentity.subentryentity.version as bomversion,entryentity.subentryentity.auxpty as auxpty";

        DataSet wipAdjustBill = QueryServiceHelper.queryDataSet("getWipAdjustBill",
                "aca_wipadjustbill", selectFields, new QFilter[]{orgQf,costaccountQf,periodQf,statusQf},null);

        logger.info("getWipAdjustBill {}", orgQf.and(costaccountQf).and(periodQf).and(statusQf));
        return wipAdjustBill;
    }


}

/*
 * Builds work-in-process adjustment bills (aca_wipadjustbill) from the cost calculation results in
 * aca_calcresult. Two readers, getCostObjectRelInfo and getProcessCostObjectRelInfo, turn
 * calculation rows into one map per cost object (or per operation or process cost center). Each
 * map holds unit-level quantities, element details, sub-material rows and sub-item JSON. A START
 * adjustment reads the previous period and an END adjustment reads the current one.
 * wipAdjustBillSchemeImport uses these maps to create bills that adjust the WIP to zero, and
 * importCropDataForNew copies audited leaf-account bills into a group cost account and refills
 * their amounts from that account's own results. calcAdjustSubItemAmt spreads one adjustment
 * amount over sub-items by ratio.
 */
package kd.macc.aca.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 调整公用方法类
 */
public class WipAdjustHelper {

    private static final Log logger = LogFactory.getLog(WipAdjustHelper.class);

    /**
     * 当前单据是否存重复调整单
     * 条件 期初、期末标识, 组织，成本中心，成本账簿，期间，成本对象，排除当前单据
     */
    public static boolean isExistCostObject(String adjustType, Long orgId, Long costCenterId, Long costAccountId, Long periodId, Long costObjectId, String billNo) {
        // Matches on all six business keys and leaves out the bill itself by its number, so
        // checking a bill that is already saved does not find itself. Any other bill with the same
        // adjustment type, org, cost center, account, period and cost object counts as a
        // duplicate.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("adjusttype", "=", adjustType);
        qf.and("costcenter", "=", costCenterId);
        qf.and("costaccount", "=", costAccountId);
        qf.and("period", "=", periodId);
        qf.and("costobject", "=", costObjectId);
        qf.and("billno", "!=", billNo);
        return QueryServiceHelper.exists("aca_wipadjustbill", new QFilter[]{qf});
    }

    /**
     * 获取当前核算成本对集合
     *
     * @param costObjectId 核算成本对象
     * @param model       单据
     * @param adjustType  调整类型
     * @param isCostElementByCostAccount 是否按要素拆成本项目
     * @return 各种基础信息和值
     */
    @SdkDeprecated
    public static Map<String, Object> getCostObjectRelInfo(long costObjectId, DynamicObject model, String adjustType, boolean isCostElementByCostAccount) {
        // Calls the multi-object reader with a one-element set, taking org, account and period
        // from the bill. The reader keys its result by the cost object id as a string. An empty
        // map comes back when the cost object has no final-result row, or, for START, when the
        // period has no previous period.
        Map<String, Object> mapInfo = new HashMap<>(16);
        Long orgId = model.getDynamicObject("org").getLong("id");
        Long costAccountId = model.getDynamicObject("costaccount").getLong("id");
        Long periodId = model.getDynamicObject("period").getLong("id");
        Map<String, Map<String, Object>> costObjectRelInfo = getCostObjectRelInfo(orgId, costAccountId, Collections.singleton(costObjectId), periodId, adjustType, isCostElementByCostAccount);
        if (costObjectRelInfo != null && costObjectRelInfo.containsKey(String.valueOf(costObjectId))) {
            mapInfo = costObjectRelInfo.get(String.valueOf(costObjectId));
        }
        return mapInfo;
    }

    /**
     * 获取多个核算成本对集合
     *
     * @param orgId                      组织
     * @param costAccountId              成本核算账簿
     * @param costObjectIds              多个核算成本对象
     * @param periodId                   计算期间
     * @param adjustType                 调整类型
     * @param isCostElementByCostAccount 是否按要素拆成本项目
     * @return 各种基础信息和值
     */
    @SdkDeprecated
    public static Map<String, Map<String, Object>> getCostObjectRelInfo(Long orgId, Long costAccountId, Set<Long> costObjectIds,
                                                                        Long periodId, String adjustType, boolean isCostElementByCostAccount) {
        Map<String, Map<String, Object>> costObjectMapInfo = new HashMap<>(16);
        // Any adjustType other than END, compared without case, is treated as START. The opening
        // WIP of this period is the closing WIP of the previous one, so the previous period's
        // results are read. With no previous period, the empty map is returned and no query runs.
        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        if (!isEnd) {
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (prePeriod == null) {
                return costObjectMapInfo;
            }
            periodId = prePeriod.getLong("id");
        }
        //核算维度
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costAccountId, "aca");
        // The account's dimension keys are appended below as extra selected columns named after
        // each key. material and auxpty are removed first, so neither is selected as a calckeycol
        // sub-field nor copied into the per-row dimension values.
        calcKeys.remove("material");
        calcKeys.remove("auxpty");
        String selectFields = "id, org, costcenter, costaccount, period, costobject, "
                + "entryentity.id entryid, entryentity.type AS type, entryentity.element AS element, entryentity.subelement AS subelement, "
                + "entryentity.subelement.type AS subelementType, entryentity.submaterial AS submaterial, entryentity.submatversion AS submatversion, "
                + "entryentity.subauxpty AS subauxpty, entryentity.calckeycol AS calckeycol,"
                + "entryentity.endadjqty AS endadjqty, entryentity.endadjamt AS endadjamt, entryentity.outsourcetype AS outsourcetype, "
                + "entryentity.pdendqty AS pdendqty, entryentity.pdendamount AS pdendamount, entryentity.submaterial.baseunit AS baseunit";
        StringBuilder extBuilder = new StringBuilder();
        extBuilder.append(selectFields);
        // Each key k adds ",entryentity.calckeycol.k k", so every row carries the dimension value
        // under the plain key name and can be read later with row.get(k).
        for (String calcKey : calcKeys) {
            extBuilder.append(String.format(",entryentity.calckeycol.%s %s", calcKey, calcKey));
        }

        // The same filter array is handed to getCostObjectSubItemJsonMap, so the sub-detail rows
        // come from exactly the calculation results read here. Only entry rows whose
        // relaproducttype is C are kept.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                new QFilter("period", "=", periodId), new QFilter("costobject", "in", costObjectIds),
                new QFilter("entryentity.relaproducttype", "=", "C")};
        String algoKey = "getCostObjectRelInfo";
        DataSet calcResults = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", extBuilder.toString(), filters, null);

        Map<Long, Map<String, Map<Long, WipAdjustSubItem>>> costObjectSubitemListMap = new HashMap<>(16);
        // When the account's policy does not split by cost element, this map stays empty.
        // getSubItemJson then gets null for every cost object, and each sub row's subitemjson is
        // null.
        if (isCostElementByCostAccount) {
            costObjectSubitemListMap = getCostObjectSubItemJsonMap(filters);
        }
        // The one query result is read in three passes, each on its own copy: final-result rows
        // for unit-level quantities, grouped detail rows for element amounts, and ungrouped rows
        // for sub-materials. With no rows at all, the result map stays empty.
        if (calcResults.hasNext()) {
            //汇总结果
            DataSet finalResult = calcResults.copy().select(new String[]{"costobject", "costcenter", "type", "endadjqty", "pdendqty"})
                    .filter("type = 'finalResult'");
            Map<String, Object[]> endAdjQtyMap = new HashMap<>(16);
            Iterator<Row> finalResultIterator = finalResult.iterator();
            while (finalResultIterator.hasNext()) {
                Row row = finalResultIterator.next();
                // Keyed as costcenter@costobject, for example "1001@2002", with the value
                // [endadjqty, pdendqty]. A second final row with the same key replaces the first.
                endAdjQtyMap.put(row.getLong("costcenter") + "@" + row.getLong("costobject"), new Object[]{row.get("endadjqty"), row.get("pdendqty")});
            }
            finalResult.close();

            //明细数据
            DataSet detailResult = calcResults.copy()
                    .select(new String[]{"costobject", "type", "element", "subelement",
                            "outsourcetype", "endadjamt", "pdendamount"}).filter("type != 'finalResult'")
                    .groupBy(new String[]{"costobject", "element", "subelement", "outsourcetype"}).sum("endadjamt").sum("pdendamount").finish();
            Iterator<Row> detailResultIterator = detailResult.iterator();

            Map<String, List<Map<String, Object>>> costObjectDetailListMap = new HashMap<>(16);
            Map<String, Set<String>> costObjectSubelementSetMap = new HashMap<>(16);
            while (detailResultIterator.hasNext()) {
                Map<String, Object> detailInfo = new HashMap<>(16);
                Row row = detailResultIterator.next();
                // Detail rows without a sub-element (id 0) are dropped, so they appear in neither
                // detailInfo nor subelementSet.
                if (row.getLong("subelement") == 0L) {
                    continue;
                }
                detailInfo.put("element", row.get("element"));
                detailInfo.put("subelement", row.get("subelement"));
                detailInfo.put("endadjamt", row.get("endadjamt"));
                detailInfo.put("pdendamount", row.get("pdendamount"));
                detailInfo.put("outsourcetype", row.get("outsourcetype"));

                // Details are grouped by cost object only, so rows of one cost object under
                // different cost centers are summed together. subelementSet holds
                // "subelement@outsourcetype" strings, the same form used as the subMap key.
                costObjectDetailListMap.computeIfAbsent(row.getString("costobject"), p -> new ArrayList<>()).add(detailInfo);
                costObjectSubelementSetMap.computeIfAbsent(row.getString("costobject"), p -> new HashSet<>()).add(String.format("%s@%s", row.getLong("subelement"), row.get("outsourcetype")));
            }
            detailResult.close();

            List<String> subMaterialFields = new ArrayList<>(Arrays.asList("costobject", "type",
                    "element", "subelement", "outsourcetype", "submaterial", "submatversion", "subauxpty",
                    "calckeycol", "endadjqty", "pdendqty", "endadjamt", "pdendamount", "baseunit", "subelementType"));
            subMaterialFields.addAll(calcKeys);

            DataSet subResult = calcResults.copy().select(subMaterialFields.toArray(new String[0])).filter("type != 'finalResult'");
            Iterator<Row> subResultIterator = subResult.iterator();
            Map<String, Map<String, List<Map<String, Object>>>> costObjectSubMap = new HashMap<>(16);
            Map<String, Set<String>> costObjectSubSubelementSetMap = new HashMap<>(16);
            while (subResultIterator.hasNext()) {
                Row row = subResultIterator.next();
                String costobject = row.getString("costobject");

                // Looked up by the numeric id because getCostObjectSubItemJsonMap keys its map by
                // the Long cost object. The value is null when element splitting is off.
                Map<String, Map<Long, WipAdjustSubItem>> subitemListMap = costObjectSubitemListMap.get(Long.parseLong(costobject));
                Map<String, List<Map<String, Object>>> subMap;
                // A subMap is registered for every cost object with any non-final row, even if no
                // row passes the test below. So whenever detailInfo is present, subMap is
                // non-null. updateWipMat and wipAdjustBillSchemeImport call get on it without
                // checking for null.
                if (costObjectSubMap.containsKey(costobject)) {
                    subMap = costObjectSubMap.get(costobject);
                } else {
                    subMap = new HashMap<>(16);
                    costObjectSubMap.put(costobject, subMap);
                }

                // A row becomes a sub-material row only when it has a sub-element, has a
                // sub-material, and its sub-element type is in MAT_SUBELE_TYPES. Other rows still
                // count in the grouped details above.
                if (row.getLong("subelement") != 0L && row.getLong("submaterial") != 0L
                        //涉及是/否要素的组合，例如原材料、外协加工、采购原材料
                        && WipAdjustConstants.MAT_SUBELE_TYPES.contains(row.getString("subelementType"))) {
                    // keyStr groups sub rows under their detail line (subelement@outsourcetype).
                    // subItemKey is the six-part key
                    // subelement@submaterial@version@auxpty@outsourcetype@calckeycol, built the
                    // same way as the keys in getCostObjectSubItemJsonMap so the two sides find
                    // each other.
                    String keyStr = String.format("%s@%s", row.getString("subelement"), row.getString("outsourcetype"));
                    String subItemKey = String.format("%s@%s@%s@%s@%s@%s", row.getString("subelement"), row.getString("submaterial"),
                            row.getString("submatversion"), row.getString("subauxpty"), row.getString("outsourcetype"), row.getString("calckeycol"));
                    Map<String, Object> subInfo = new HashMap<>(16);
                    subInfo.put("submaterial", row.get("submaterial"));
                    subInfo.put("submatversion", row.get("submatversion"));
                    subInfo.put("subauxpty", row.get("subauxpty"));
                    subInfo.put("calckeycol", row.get("calckeycol"));
                    subInfo.put("endadjqty", row.get("endadjqty"));
                    subInfo.put("pdendqty", row.get("pdendqty"));
                    subInfo.put("subelement", row.get("subelement"));
                    subInfo.put("endadjamt", row.get("endadjamt"));
                    subInfo.put("pdendamount", row.get("pdendamount"));
                    subInfo.put("baseunit", row.get("baseunit"));
                    for (String calcKey : calcKeys) {
                        subInfo.put(calcKey, row.get(calcKey));
                    }
                    // The sub-item list for this key is forced to add up to this row's own
                    // pdendamount and endadjamt before it is stored as JSON.
                    subInfo.put("subitemjson", getSubItemJson(subitemListMap, subItemKey, row));

                    subMap.computeIfAbsent(keyStr, p -> new ArrayList<>()).add(subInfo);
                    costObjectSubSubelementSetMap.computeIfAbsent(costobject, p -> new HashSet<>()).add(subItemKey);
                }
            }
            subResult.close();

            // Only cost objects with a final-result row appear in the output. The part after the
            // first '@' is the output key and the part before it is the cost center: "1001@2002"
            // gives entry "2002" with costcenter 1001. If one cost object has final rows under two
            // cost centers, putAll lets whichever entry the map visits last set the values,
            // including costcenter.
            for (Map.Entry<String, Object[]> endAdjQtyMapEntry : endAdjQtyMap.entrySet()) {
                String costObjectStr = endAdjQtyMapEntry.getKey();
                String[] split = costObjectStr.split("@");
                String costObject = costObjectStr.substring(costObjectStr.indexOf("@") + 1);
                Map<String, Object> mapInfo = new HashMap<>(16);
                mapInfo.put("endadjqty", endAdjQtyMapEntry.getValue()[0]);
                mapInfo.put("pdendqty", endAdjQtyMapEntry.getValue()[1]);
                mapInfo.put("detailInfo", costObjectDetailListMap.get(costObject));
                mapInfo.put("subelementSet", costObjectSubelementSetMap.get(costObject));
                mapInfo.put("subSubelementSet", costObjectSubSubelementSetMap.get(costObject));
                mapInfo.put("subMap", costObjectSubMap.get(costObject));
                mapInfo.put("costcenter", Long.parseLong(split[0]));
                costObjectMapInfo.computeIfAbsent(costObject, p -> new HashMap<>()).putAll(mapInfo);
            }
        }
        calcResults.close();
        return costObjectMapInfo;
    }

    /**
     * 加工成本-获取当前工序/资源级核算成本对集合
     */
    public static Map<String, Object> getProcessCostObjectRelInfo(long costObjectId, DynamicObject model, String adjustType, boolean isCostElementByCostAccount, ProcessCostModeEnum processCostModeEnum) {
        // Reads the bill's process entry and process cost center and passes them as paramMap
        // filters, so only that operation's or that cost center's results are queried. The lookup
        // key is rebuilt in the same form the multi variant produces. In process mode it is
        // costobject@processseq@oprno@processentryid; otherwise it is
        // costobject@processcostcenter.
        Map<String, Object> mapInfo = new HashMap<>(16);
        Long orgId = model.getDynamicObject("org").getLong("id");
        Long costAccountId = model.getDynamicObject("costaccount").getLong("id");
        long periodId = model.getDynamicObject("period").getLong("id");
        long processEntryId = model.getLong("processentryid.id");//工序实体
        String processseq = model.getString("processseq");//工序序号
        String oprno = model.getString("oprno");//工序号
        long processCostCenter = model.getLong("pccostcenter.id");
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("pcsprocessentryid", processEntryId);//工序实体ID
        paramMap.put("pcscostcenter", processCostCenter);//工序成本中心
        Map<String, Map<String, Object>> processCostObjectRelInfo =
                getProcessCostObjectRelInfo(orgId, costAccountId, Collections.singleton(costObjectId), periodId, adjustType, processCostModeEnum, paramMap);
        // 获取数据
        String key = processCostModeEnum == ProcessCostModeEnum.process ? costObjectId + "@" + processseq + "@" + oprno + "@" + processEntryId : costObjectId + "@" + processCostCenter;
        if (processCostObjectRelInfo != null && processCostObjectRelInfo.containsKey(key)) {
            mapInfo = processCostObjectRelInfo.get(key);
        }
        return mapInfo;
    }

    /**
     * 获取多个核算成本对集合
     * @param orgId                      组织
     * @param costAccountId              成本核算账簿
     * @param costObjectIds              多个核算成本对象
     * @param periodId                   计算期间
     * @param adjustType                 调整类型
     * @param processCostModeEnum        加工成本核算方式
     * @param paramMap                   附加过滤参数
     * @return 各种基础信息和值
     */
    public static Map<String, Map<String, Object>> getProcessCostObjectRelInfo(Long orgId, Long costAccountId, Set<Long> costObjectIds,
                                                                               Long periodId, String adjustType, ProcessCostModeEnum processCostModeEnum, Map<String, Object> paramMap) {
        Map<String, Map<String, Object>> costObjectMapInfo = new HashMap<>(16);
        //获取期初或者期末信息
        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        // Same period choice as the non-process reader: START reads the previous period and
        // returns an empty map when there is none.
        if (!isEnd) {
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (prePeriod == null) {
                return costObjectMapInfo;
            }
            periodId = prePeriod.getLong("id");
        }
        //根据核算维度设置
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costAccountId, "aca");//成本账簿的核算维度
        calcKeys.remove("material");
        calcKeys.remove("auxpty");
        // Quantities and amounts come per operation from processentry.processsubentry. The
        // sub-item JSON is read as already stored (pcssubitemjson_tag) instead of being rebuilt
        // from sub-detail rows.
        String selectFields = "id, org, costcenter, costaccount, period, costobject, "
                + "processentry.id entryid, processentry.pctype AS type, processentry.pcelement AS element, processentry.pcsubelement AS subelement, "
                + "processentry.pcsubelement.type AS subelementType, processentry.pcsubmaterial AS submaterial, processentry.pcsubmatversion AS submatversion, "
                + "processentry.pcsubauxpty AS subauxpty, processentry.pccalckeycol AS calckeycol, processentry.pcsubmaterial.baseunit AS baseunit,"
                + "processentry.pcoutsourcetype AS outsourcetype,"
                + "processentry.processsubentry.pcsendadjqty AS endadjqty, processentry.processsubentry.pcsendadjamt AS endadjamt, "
                + "processentry.processsubentry.pcsendqty AS pdendqty, processentry.processsubentry.pcsendamt AS pdendamount, "
                + "processentry.processsubentry.pcssubitemjson_tag pcssubitemjson,"
                + "processentry.processsubentry.pcsprocessentryid AS pcsprocessentryid, processentry.processsubentry.pcsprocessentryid.processseq AS processseq, processentry.processsubentry.pcsprocessentryid.oprno AS oprno,"
                + "processentry.processsubentry.pcscostcenter AS pcscostcenter";
        StringBuilder extBuilder = new StringBuilder();
        extBuilder.append(selectFields);
        for (String calcKey : calcKeys) {
            extBuilder.append(String.format(",processentry.pccalckeycol.%s %s", calcKey, calcKey));
        }
        // 查询计算结果
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(new QFilter("period", "=", periodId));
        filters.add(new QFilter("costobject", "in", costObjectIds));
        filters.add(new QFilter("processentry.pcrelacostobject.producttype", "=", "C"));

        // In process mode, rows are limited to one process entry when paramMap carries it, or else
        // to rows that have any process entry (id > 0). Cost-center mode does the same with the
        // process cost center. Other modes add no filter. Values pass through String.valueOf and
        // Long.parseLong, so the map may hold a Long or a numeric string.
        switch (processCostModeEnum) {
            case process:
                if (paramMap != null && paramMap.containsKey("pcsprocessentryid") && paramMap.get("pcsprocessentryid") != null) {
                    filters.add(new QFilter("processentry.processsubentry.pcsprocessentryid", "=", Long.parseLong(String.valueOf(paramMap.get("pcsprocessentryid")))));
                } else {
                    filters.add(new QFilter("processentry.processsubentry.pcsprocessentryid", ">", 0L));
                }
                break;
            case costcenter:
                if (paramMap != null && paramMap.containsKey("pcscostcenter") && paramMap.get("pcscostcenter") != null) {
                    filters.add(new QFilter("processentry.processsubentry.pcscostcenter", "=", Long.parseLong(String.valueOf(paramMap.get("pcscostcenter")))));
                } else {
                    filters.add(new QFilter("processentry.processsubentry.pcscostcenter", ">", 0L));
                }
                break;
            default:
                break;
        }
        String algoKey = "getProcessCostObjectRelInfo";
        DataSet calcResults = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", extBuilder.toString(), filters.toArray(new QFilter[0]), null);
        // 处理查询结果
        if (calcResults.hasNext()) {
            //汇总结果
            String finalFields = "costobject, costcenter, pcscostcenter, type, endadjqty, pdendqty";
            if (processCostModeEnum == ProcessCostModeEnum.process) {
                finalFields = "costobject, costcenter, processseq, oprno, pcsprocessentryid, type, endadjqty, pdendqty";
            }
            DataSet finalResult = calcResults.copy().select(finalFields.split(","))
                    .filter("type = 'finalResult'");
            // Final rows get extra key parts. Process mode uses
            // costcenter@costobject@processseq@oprno@processentryid; cost-center mode uses
            // costcenter@costobject@pcscostcenter. For any other mode neither branch records a
            // row, so this map and the returned result stay empty.
            Map<String, Object[]> endAdjQtyMap = new HashMap<>(16);
            Iterator<Row> finalResultIterator = finalResult.iterator();
            while (finalResultIterator.hasNext()) {
                Row row = finalResultIterator.next();
                if (processCostModeEnum == ProcessCostModeEnum.process) {
                    endAdjQtyMap.put(row.getString("costcenter") + "@" + row.getString("costobject")
                            + "@" + row.getString("processseq") + "@" + row.getString("oprno") + "@" + row.getString("pcsprocessentryid")
                            , new Object[]{row.get("endadjqty"), row.get("pdendqty")});
                } else if (processCostModeEnum == ProcessCostModeEnum.costcenter) {
                    endAdjQtyMap.put(row.getString("costcenter") + "@" + row.getString("costobject") + "@" + row.getString("pcscostcenter")
                            , new Object[]{row.get("endadjqty"), row.get("pdendqty")});
                }
            }
            //明细数据
            DataSet detailResult = calcResults.copy().select(new String[]{"costobject", "pcscostcenter", "processseq",
                            "oprno", "pcsprocessentryid", "type", "element", "subelement",
                            "outsourcetype", "endadjamt", "pdendamount"}).filter("type != 'finalResult'")
                    .groupBy(processCostModeEnum == ProcessCostModeEnum.process ?
                            new String[]{"costobject", "processseq", "oprno", "pcsprocessentryid", "element", "subelement",
                                    "outsourcetype"} :
                            new String[]{"costobject", "pcscostcenter", "element", "subelement",
                                    "outsourcetype"})
                    .sum("endadjamt").sum("pdendamount").finish();
            // The grouping keeps the operation or process cost center, so details are per
            // operation. The keys built below leave out the leading cost center, so they equal the
            // final-row key after its first '@'. This is what lets the final loop find details and
            // sub rows for each final row.
            Iterator<Row> detailResultIterator = detailResult.iterator();
            Map<String, List<Map<String, Object>>> costObjectDetailListMap = new HashMap<>(16);
            Map<String, Set<String>> costObjectSubelementSetMap = new HashMap<>(16);
            while (detailResultIterator.hasNext()) {
                Map<String, Object> detailInfo = new HashMap<>(16);
                Row row = detailResultIterator.next();
                if (row.getLong("subelement") == 0L) {
                    continue;
                }
                detailInfo.put("element", row.get("element"));
                detailInfo.put("subelement", row.get("subelement"));
                detailInfo.put("endadjamt", row.get("endadjamt"));
                detailInfo.put("pdendamount", row.get("pdendamount"));
                detailInfo.put("outsourcetype", row.get("outsourcetype"));
                if (processCostModeEnum == ProcessCostModeEnum.process) {
                    // 额外加上工序序号、工号、实体
                    costObjectDetailListMap.computeIfAbsent(row.getString("costobject") + "@" + row.getString("processseq") + "@" + row.getString("oprno") + "@" + row.getString("pcsprocessentryid"), p -> new ArrayList<>()).add(detailInfo);
                    costObjectSubelementSetMap.computeIfAbsent(row.getString("costobject") + "@" + row.getString("processseq") + "@" + row.getString("oprno") + "@" + row.getString("pcsprocessentryid"), p -> new HashSet<>()).add(String.format("%s@%s", row.getLong("subelement"), row.get("outsourcetype")));
                } else if (processCostModeEnum == ProcessCostModeEnum.costcenter) {
                    // 按工序成本中心
                    costObjectDetailListMap.computeIfAbsent(row.getString("costobject") + "@" + row.getString("pcscostcenter"), p -> new ArrayList<>()).add(detailInfo);
                    costObjectSubelementSetMap.computeIfAbsent(row.getString("costobject") + "@" + row.getString("pcscostcenter"), p -> new HashSet<>()).add(String.format("%s@%s", row.getLong("subelement"), row.get("outsourcetype")));
                }
            }

            //Subentry
            List<String> subMaterialFields = new ArrayList<>(Arrays.asList(
                    "costobject", "pcscostcenter", "processseq", "oprno", "pcsprocessentryid", "type",
                    "element", "subelement", "outsourcetype", "submaterial", "submatversion", "subauxpty",
                    "calckeycol", "endadjqty", "pdendqty", "endadjamt", "pdendamount", "baseunit", "subelementType", "pcssubitemjson"
            ));
            subMaterialFields.addAll(calcKeys);
            DataSet subResult = calcResults.copy().select(subMaterialFields.toArray(new String[0])).filter("type != 'finalResult'");
            Iterator<Row> subResultIterator = subResult.iterator();
            Map<String, Map<String, List<Map<String, Object>>>> costObjectSubMap = new HashMap<>(16);
            Map<String, Set<String>> costObjectSubSubelementSetMap = new HashMap<>(16);
            while (subResultIterator.hasNext()) {
                Row row = subResultIterator.next();
                Long costobject = row.getLong("costobject");// 核算成本对象ID
                Long pcscostcenter = row.getLong("pcscostcenter");// 工序成本中心
                String processseq = row.getString("processseq");// 工序序号
                String oprno = row.getString("oprno");// 工序号
                Long pcsprocessentryid = row.getLong("pcsprocessentryid");// 工序信息实体ID

                // Same key form as the detail maps. For example, cost object 2002, sequence 10,
                // operation 0010 and entry 3003 give "2002@10@0010@3003"; cost-center mode with
                // process cost center 5005 gives "2002@5005".
                String key = processCostModeEnum == ProcessCostModeEnum.process ? costobject + "@" + processseq + "@" + oprno + "@" + pcsprocessentryid : costobject + "@" + pcscostcenter;

                Map<String, List<Map<String, Object>>> subMap;
                // 存在
                if (costObjectSubMap.containsKey(key)) {
                    subMap = costObjectSubMap.get(key);
                } else {
                    subMap = new HashMap<>(16);
                    costObjectSubMap.put(key, subMap);
                }

                if (row.getLong("subelement") != 0L && row.getLong("submaterial") != 0L
                        //涉及是/否要素的组合，例如原材料、外协加工、采购原材料
                        && WipAdjustConstants.MAT_SUBELE_TYPES.contains(row.getString("subelementType"))) {
                    String keyStr = String.format("%s@%s", row.getString("subelement"), row.getString("outsourcetype"));
                    String subItemKey = String.format("%s@%s@%s@%s@%s@%s", row.getString("subelement"), row.getString("submaterial"),
                            row.getString("submatversion"), row.getString("subauxpty"), row.getString("outsourcetype"), row.getString("calckeycol"));
                    Map<String, Object> subInfo = new HashMap<>(16);
                    subInfo.put("submaterial", row.get("submaterial"));
                    subInfo.put("submatversion", row.get("submatversion"));
                    subInfo.put("subauxpty", row.get("subauxpty"));
                    subInfo.put("calckeycol", row.get("calckeycol"));
                    subInfo.put("endadjqty", row.get("endadjqty"));
                    subInfo.put("pdendqty", row.get("pdendqty"));
                    subInfo.put("subelement", row.get("subelement"));
                    subInfo.put("endadjamt", row.get("endadjamt"));
                    subInfo.put("pdendamount", row.get("pdendamount"));
                    subInfo.put("baseunit", row.get("baseunit"));
                    for (String calcKey : calcKeys) {
                        subInfo.put(calcKey, row.get(calcKey));
                    }
                    // The stored JSON is passed on as it is. Unlike the non-process reader,
                    // nothing here makes it add up to the row's amounts.
                    subInfo.put("subitemjson", row.getString("pcssubitemjson"));

                    subMap.computeIfAbsent(keyStr, p -> new ArrayList<>()).add(subInfo);
                    costObjectSubSubelementSetMap.computeIfAbsent(key, p -> new HashSet<>()).add(subItemKey);
                }
            }

            // split[0] is the cost center and the rest of the key becomes the output key:
            // "1001@2002@5005" yields "2002@5005" with costcenter 1001. wipAdjustBillSchemeImport
            // later tells the modes apart by how many '@' parts this output key has: one, two or
            // four.
            for (Map.Entry<String, Object[]> endAdjQtyMapEntry : endAdjQtyMap.entrySet()) {
                String costObjectStr = endAdjQtyMapEntry.getKey();
                String[] split = costObjectStr.split("@");
                String costObject = costObjectStr.substring(costObjectStr.indexOf("@") + 1);
                Map<String, Object> mapInfo = new HashMap<>(16);
                mapInfo.put("endadjqty", endAdjQtyMapEntry.getValue()[0]);
                mapInfo.put("pdendqty", endAdjQtyMapEntry.getValue()[1]);
                mapInfo.put("detailInfo", costObjectDetailListMap.get(costObject));
                mapInfo.put("subelementSet", costObjectSubelementSetMap.get(costObject));
                mapInfo.put("subSubelementSet", costObjectSubSubelementSetMap.get(costObject));
                mapInfo.put("subMap", costObjectSubMap.get(costObject));
                mapInfo.put("costcenter", Long.parseLong(split[0]));
                costObjectMapInfo.computeIfAbsent(costObject, p -> new HashMap<>()).putAll(mapInfo);
            }
        }
        return costObjectMapInfo;
    }

    private static Map<String, Map<Long, WipAdjustSubItem>> getSubItemJsonMap(QFilter[] filters) {
        Map<String, Map<Long, WipAdjustSubItem>> subitemListMap = new HashMap<>(10);
        String subitemSelectFields = " entryentity.subelement AS subelement,entryentity.outsourcetype AS outsourcetype," +
                "entryentity.submaterial AS submaterial,entryentity.submatversion AS submatversion,entryentity.subauxpty AS subauxpty,entryentity.calckeycol AS calckeycol," +
                "entryentity.subdetail.selement selement,entryentity.subdetail.ssubelement ssubelement," +
                "entryentity.subdetail.spdendamt spdendamt,entryentity.subdetail.spdendadjamt spdendadjamt";
        DataSet calcSubItemResults = QueryServiceHelper.queryDataSet("calcresult", "aca_calcresult", subitemSelectFields, filters, null);
        for (Row row : calcSubItemResults) {
            String key = String.format("%s@%s@%s@%s@%s@%s", row.getString("subelement"), row.getString("submaterial"), row.getString("submatversion"), row.getString("subauxpty"), row.getString("outsourcetype"), row.getString("calckeycol"));
            Map<Long, WipAdjustSubItem> submap = subitemListMap.computeIfAbsent(key, t -> new HashMap<>(10));
            Long selement = row.getLong("selement");
            Long ssubelement = row.getLong("ssubelement");
            BigDecimal spdendamt = row.getBigDecimal("spdendamt");
            BigDecimal spdendadjamt = row.getBigDecimal("spdendadjamt");
            if (spdendamt == null) {
                spdendamt = BigDecimal.ZERO;
            }
            if (spdendadjamt == null) {
                spdendadjamt = BigDecimal.ZERO;
            }
            WipAdjustSubItem item = submap.computeIfAbsent(ssubelement, t -> new WipAdjustSubItem());
            item.setSelement(selement);
            item.setSsubelement(ssubelement);
            if (item.getSwipamt() != null) {
                item.setSwipamt(item.getSwipamt().add(spdendamt));
            } else {
                item.setSwipamt(spdendamt);
            }
            if (item.getSadjustamt() != null) {
                item.setSadjustamt(item.getSadjustamt().add(spdendadjamt));
            } else {
                item.setSadjustamt(spdendadjamt);
            }
            item.setDatatype("sysImport");
        }
        return subitemListMap;
    }

    /**
     * 按核算成本对象汇总子要素明细
     *
     * @param filters 计算结果过滤条件
     * @return 核算成本对象 -> 子要素明细
     */
    private static Map<Long, Map<String, Map<Long, WipAdjustSubItem>>> getCostObjectSubItemJsonMap(QFilter[] filters) {
        // Builds a nested map: cost object, then six-part sub-row key, then sub-sub-element, then
        // a WipAdjustSubItem. Rows with the same key and sub-sub-element add up: swipamt sums
        // spdendamt and sadjustamt sums spdendadjamt, with nulls counted as zero. For example,
        // rows of 30 and 20 for one sub-sub-element give swipamt 50.
        Map<Long, Map<String, Map<Long, WipAdjustSubItem>>> costObjectSubitemListMap = new HashMap<>(10);
        String subitemSelectFields = "costobject,entryentity.subelement AS subelement,entryentity.outsourcetype AS outsourcetype," +
                "entryentity.submaterial AS submaterial,entryentity.submatversion AS submatversion,entryentity.subauxpty AS subauxpty,entryentity.calckeycol AS calckeycol," +
                "entryentity.subdetail.selement selement,entryentity.subdetail.ssubelement ssubelement," +
                "entryentity.subdetail.spdendamt spdendamt,entryentity.subdetail.spdendadjamt spdendadjamt";
        DataSet calcSubItemResults = QueryServiceHelper.queryDataSet("calcresult", "aca_calcresult", subitemSelectFields, filters, null);
        for (Row row : calcSubItemResults) {
            Long costObjectId = row.getLong("costobject");
            Map<String, Map<Long, WipAdjustSubItem>> subitemListMap;
            // Every cost object that appears in the query gets a map, even one without sub-detail
            // rows. getSubItemJson then receives a non-null map and falls back to a single item
            // only for the keys that are missing.
            if (costObjectSubitemListMap.containsKey(costObjectId)) {
                subitemListMap = costObjectSubitemListMap.get(costObjectId);
            } else {
                subitemListMap = new HashMap<>(10);
                costObjectSubitemListMap.put(costObjectId, subitemListMap);
            }
            // A row with no sub-detail rows adds nothing, so getSubItemJson builds its one item.
            if (CadEmptyUtils.isEmpty(row.getLong("ssubelement"))) {
                continue;
            }
            String key = String.format("%s@%s@%s@%s@%s@%s", row.getString("subelement"), row.getString("submaterial"), row.getString("submatversion"), row.getString("subauxpty"), row.getString("outsourcetype"), row.getString("calckeycol"));
            Map<Long, WipAdjustSubItem> submap = subitemListMap.computeIfAbsent(key, t -> new HashMap<>(10));
            Long selement = row.getLong("selement");
            Long ssubelement = row.getLong("ssubelement");
            BigDecimal spdendamt = row.getBigDecimal("spdendamt");
            BigDecimal spdendadjamt = row.getBigDecimal("spdendadjamt");
            if (spdendamt == null) {
                spdendamt = BigDecimal.ZERO;
            }
            if (spdendadjamt == null) {
                spdendadjamt = BigDecimal.ZERO;
            }
            WipAdjustSubItem item = submap.computeIfAbsent(ssubelement, t -> new WipAdjustSubItem());
            // Every item is tagged sysImport. Its element and sub-element are set again by each
            // later row with the same sub-sub-element, and the last row wins.
            item.setSelement(selement);
            item.setSsubelement(ssubelement);
            if (item.getSwipamt() != null) {
                item.setSwipamt(item.getSwipamt().add(spdendamt));
            } else {
                item.setSwipamt(spdendamt);
            }
            if (item.getSadjustamt() != null) {
                item.setSadjustamt(item.getSadjustamt().add(spdendadjamt));
            } else {
                item.setSadjustamt(spdendadjamt);
            }
            item.setDatatype("sysImport");
        }
        return costObjectSubitemListMap;
    }

    /**
     * Returns null when the cost object has no sub-item map. When the six-part key has no entry,
     * one item is made from the row's element, sub-element, pdendamount and endadjamt, with nulls
     * as zero. Either way, the list is then made to match the row totals, after-adjustment amounts
     * are computed, and the list is serialised to JSON. A serialisation failure is rethrown
     * unchecked.
     */
    private static String getSubItemJson(Map<String, Map<Long, WipAdjustSubItem>> subitemListMap, String key, Row row) {
        if (subitemListMap == null) return null;
        List<WipAdjustSubItem> subitems = new ArrayList<>(10);
        Map<Long, WipAdjustSubItem> map = subitemListMap.get(key);
        if (map == null) {
            WipAdjustSubItem subitem = new WipAdjustSubItem();
            subitem.setSelement(row.getLong("element"));
            subitem.setSsubelement(row.getLong("subelement"));
            subitem.setSwipamt(row.getBigDecimal("pdendamount"));
            subitem.setSadjustamt(row.getBigDecimal("endadjamt"));
            if (subitem.getSwipamt() == null) {
                subitem.setSwipamt(BigDecimal.ZERO);
            }
            if (subitem.getSadjustamt() == null) {
                subitem.setSadjustamt(BigDecimal.ZERO);
            }
            subitems.add(subitem);
        } else {
            for (Map.Entry<Long, WipAdjustSubItem> entry : map.entrySet()) {
                subitems.add(entry.getValue());
            }
        }

        wipAdjustSubItemAutoRevise(subitems, row.getBigDecimal("pdendamount"), row.getBigDecimal("endadjamt"));
        //计算每个子要素调整后金额
        calcSubitemAfterAdjAmt(subitems);
        try {
            return JSONUtils.toString(subitems);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 对子定额进行一次自动修正，差额计入金额最大的子要素
     *
     * @param subitems
     * @param pdendamount
     * @param endadjamt
     */
    private static void wipAdjustSubItemAutoRevise(List<WipAdjustSubItem> subitems, BigDecimal pdendamount, BigDecimal endadjamt) {

        // Makes the sub-items add up to the row totals. The gap between pdendamount and the sum of
        // swipamt goes to the item with the largest swipamt, and the gap for endadjamt goes to the
        // item with the largest sadjustamt. For example, swipamt 40 and 55 against pdendamount 100
        // give a sum of 95 and a gap of 5, so the 55 item becomes 60.
        if (pdendamount == null) {
            pdendamount = BigDecimal.ZERO;
        }
        if (endadjamt == null) {
            endadjamt = BigDecimal.ZERO;
        }
        BigDecimal totalEndAmt = BigDecimal.ZERO;
        WipAdjustSubItem maxSubitem = null;
        BigDecimal totalAdjAmt = BigDecimal.ZERO;
        WipAdjustSubItem maxAdjSubitem = null;
        for (WipAdjustSubItem subitem : subitems) {

            totalEndAmt = totalEndAmt.add(subitem.getSwipamt());
            totalAdjAmt = totalAdjAmt.add(subitem.getSadjustamt());
            if (maxSubitem == null || maxSubitem.getSwipamt().compareTo(subitem.getSwipamt()) < 0) {
                maxSubitem = subitem;
            }
            if (maxAdjSubitem == null || maxAdjSubitem.getSadjustamt().compareTo(subitem.getSadjustamt()) < 0) {
                maxAdjSubitem = subitem;
            }
        }


        // totalEndAmt is reused to hold the gap. Ties for the largest item keep the first one met,
        // because the comparison is strict. An empty list leaves nothing to change.
        if (totalEndAmt.compareTo(pdendamount) != 0) {
            totalEndAmt = pdendamount.subtract(totalEndAmt);
            if (maxSubitem != null) {
                maxSubitem.setSwipamt(maxSubitem.getSwipamt().add(totalEndAmt));
            }
        }
        if (totalAdjAmt.compareTo(endadjamt) != 0) {
            totalAdjAmt = endadjamt.subtract(totalAdjAmt);
            if (maxAdjSubitem != null) {
                maxAdjSubitem.setSadjustamt(maxAdjSubitem.getSadjustamt().add(totalAdjAmt));
            }
        }

    }

    /**
     * 计算子定额调整后金额
     *
     * @param subitems
     */
    public static void calcAdjustSubItemAmt(List<WipAdjustSubItem> subitems, BigDecimal adjAmt, int precise) {
        // Splits adjAmt across the sub-items by ratio, rounds each share to precise places, and
        // puts the rounding remainder on the item with the largest ratio. An empty list returns at
        // once, without after-adjustment amounts being computed.
        if (CadEmptyUtils.isEmpty(subitems)) {
            return;
        }

        // A single item takes the whole adjustment (ratio 1). With several items and a zero
        // adjustment, every ratio is 0, so every share is zero.
        if (subitems.size() == 1) {
            setSubitemRadio(subitems, BigDecimal.ONE);
        } else {
            if (adjAmt.compareTo(BigDecimal.ZERO) == 0) {
                setSubitemRadio(subitems, BigDecimal.ZERO);
            } else {

                //获取所有明细的类型,用在产品金额还是用调整金额作为计算依据
                String type = "0";//未调整时根据在产品金额计算
                // If any item already carries a nonzero adjustment, the existing adjustments are
                // the basis for the ratios; otherwise the WIP amounts are. For example, all
                // sadjustamt zero, swipamt 30 and 70 and adjAmt -100 give ratios 0.3 and 0.7 and
                // shares -30 and -70.
                for (WipAdjustSubItem subitem : subitems) {
                    if (subitem.getSadjustamt().compareTo(BigDecimal.ZERO) != 0) {
                        type = "1";//已调整根据调整金额计算
                    }
                }

                BigDecimal totalAmt = BigDecimal.ZERO;
                BigDecimal absMaxAmt = null;
                for (WipAdjustSubItem subitem : subitems) {
                    BigDecimal dAmt = null;
                    if ("1".equals(type)) {
                        dAmt = subitem.getSadjustamt();
                    } else {
                        dAmt = subitem.getSwipamt();
                    }

                    totalAmt = totalAmt.add(dAmt);
                    if (absMaxAmt == null || dAmt.abs().compareTo(absMaxAmt.abs()) > 0) {
                        absMaxAmt = dAmt;
                    }
                }

                // A zero total with nonzero items, such as 50 and -50, uses the first largest
                // amount by absolute value as the base. Here the base is 50, so the ratios are 1
                // and -1 and the shares are adjAmt and -adjAmt. Only when every amount is zero
                // does the base stay zero, and then each item gets 1/n at 10 places.
                if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {//合计为0
                    totalAmt = absMaxAmt;//基数取金额最大的子要素
                }

                if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                    //每个子要素平分调整金额
                    BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()), 10, RoundingMode.HALF_UP);
                    setSubitemRadio(subitems, radio);
                } else {
                    for (WipAdjustSubItem subitem : subitems) {
                        BigDecimal dAmt = null;
                        if ("1".equals(type)) {
                            dAmt = subitem.getSadjustamt();
                        } else {
                            dAmt = subitem.getSwipamt();
                        }
                        subitem.setRadio(dAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                    }
                }
            }
        }


        //尾差计入比例最大的子要素
        BigDecimal diffAmt = adjAmt;
        // diffAmt starts at adjAmt and loses each rounded share. For example, three equal items
        // with adjAmt 100 and precise 2 each get 0.3333333333 × 100 = 33.33, which leaves 0.01.
        // That remainder goes to the first of them, because ties keep the first item.
        WipAdjustSubItem maxSubItem = null;
        for (WipAdjustSubItem subitem : subitems) {
            if (maxSubItem == null || maxSubItem.getRadio().compareTo(subitem.getRadio()) < 0) {
                maxSubItem = subitem;
            }

            subitem.setSadjustamt(subitem.getRadio().multiply(adjAmt).setScale(precise, RoundingMode.HALF_UP));
            diffAmt = diffAmt.subtract(subitem.getSadjustamt());
        }

        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxSubItem != null) {
            maxSubItem.setSadjustamt(maxSubItem.getSadjustamt().add(diffAmt));
        }

        //计算每个子要素调整后金额
        calcSubitemAfterAdjAmt(subitems);
    }

    private static void setSubitemRadio(List<WipAdjustSubItem> subitems, BigDecimal radio) {
        for (WipAdjustSubItem subitem : subitems) {
            subitem.setRadio(radio);
        }
    }

    private static void calcSubitemAfterAdjAmt(List<WipAdjustSubItem> subitems) {
        for (WipAdjustSubItem subitem : subitems) {
            subitem.calcAfterAdjustAmt();
        }
    }

    /**
     * 根据启用表获取已初始化的成本账簿
     *
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection getCostAccount(Long orgId, String appId) {
        // Returns one row for each initialised entry of the org's enable records for the given
        // app, with the account id in the costaccountid column.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter qfAppNum = new QFilter("appnum", "=", appId);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{orgFilter, qfAppNum, isInitFilter};
        return QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters);// NOSONAR
    }

    /**
     * 构造id和对象的map
     *
     * @return
     */
    public static Map<Long, DynamicObject> getIdAndAjustMap(Set<Long> costAdjustIds) {
        // Bills are indexed by id. If the query returned the same id twice, the later row would be
        // kept.
        Map<Long, DynamicObject> idAndAdjustMap = new HashMap<>(16);
        DynamicObjectCollection adjustBills = getCostAdjustBills(costAdjustIds);
        for (DynamicObject obj : adjustBills) {
            idAndAdjustMap.put(obj.getLong("id"), obj);
        }
        return idAndAdjustMap;
    }

    /**
     * 根据成本调整Id查找成本调整
     *
     * @param costAdjustIds
     * @return
     */
    public static DynamicObjectCollection getCostAdjustBills(Set<Long> costAdjustIds) {
        // Reads only the header fields needed to check status and voucher: id, number, status, the
        // voucher flag and the voucher number.
        String fields = "id,billno,billstatus,isvoucher,vouchernum";
        QFilter filter = new QFilter("id", "in", costAdjustIds);
        return QueryServiceHelper.query("cal_costadjust_subentity", fields, new QFilter[]{filter});
    }

    @SdkDeprecated
    public static BigDecimal getOrZero(Object object) {

        // Anything that is not already a BigDecimal counts as zero, including other number types:
        // an Integer 5 gives 0, not 5.
        if (object == null || !(object instanceof BigDecimal)) {
            return BigDecimal.ZERO;
        }
        return (BigDecimal) object;
    }

    /**
     * 作为集团类成本账簿，勾选消除型内交易价格正向过渡方式
     * 且作为普通类成本账簿下存在对应的成本对象调整单时
     * 执行引入成本对象的计算结果数据新增操作引入成本对象
     */
    public static Map<String, String> importCropDataForNew(Long org, Long groupCostAccountId, List<Long> costCenterIds, Long period, String adjustType) {
        // count is returned as a string. It stays "0", with no tip, when the account is neither a
        // group nor a crop group account, or when it does not use elimination pricing.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("count", "0");
        Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(groupCostAccountId);
        Boolean cropGroupCostAccount = GroupCostHelper.isCropGroupCostAccount(groupCostAccountId);
        if ((!groupCostAccount) && (!cropGroupCostAccount)) {
            return resultMap;
        }
        if (!GroupCostHelper.isEliminPrice(groupCostAccountId)) {
            return resultMap;
        }
        List<Long> groupCostAccountLeafList = GroupCostHelper.getGroupCostAccountLeafList(groupCostAccountId);
        // 对应的成本对象调整单
        // 核算组织、且成本账簿相同
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Source bills are the audited (status C) bills of any leaf account of the group account
        // for the same period and adjustment type, optionally limited to the given cost centers.
        // They are not filtered by organisation.
        if (costCenterIds != null && !CadEmptyUtils.isEmpty(costCenterIds)) {
            statusFilter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        QFilter costAccountFilter = new QFilter("costaccount", "in", groupCostAccountLeafList);
        QFilter dateFilter = new QFilter("period", "=", period);
        QFilter dataFilter = new QFilter("adjusttype", "=", adjustType);
        QFilter qFilter = new QFilter("org", "=", org);
        qFilter.and("costaccount", "=", groupCostAccountId);
        // 生成前, 优先校验在产品调整单是否已生成
        DataSet existDataSet = QueryServiceHelper.queryDataSet("importCropDataForNew#1", "aca_wipadjustbill", "id,costobject", new QFilter[]{qFilter, dateFilter, dataFilter}, null);
        // Cost objects that already have a bill under this org and group account for the period
        // and type are skipped. Running the import twice therefore adds no second bill for them.
        Set<Long> existCostObjectBills = new HashSet<>(10);
        while (existDataSet.hasNext()) {
            Row row = existDataSet.next();
            existCostObjectBills.add(row.getLong("costobject"));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("importCropDataForNew#1", "aca_wipadjustbill", "id,costobject", new QFilter[]{
                statusFilter, costAccountFilter, dateFilter, dataFilter},
                null);
        List<Long> ids = new ArrayList<>(10);
        Boolean isExistSrcBill = Boolean.FALSE;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            isExistSrcBill = Boolean.TRUE;
            if (existCostObjectBills.contains(row.getLong("costobject"))) {
                continue;
            }
            ids.add(row.getLong("id"));
        }
        // With no new source ids, a tip is set only when source bills existed but were all
        // skipped. With no source bills at all, the result is count 0 and no tip.
        if (CadEmptyUtils.isEmpty(ids)) {
            if (isExistSrcBill) {
                if ("START".equals(adjustType)) {
                    resultMap.put("tip", ResManager.loadKDString("范围内“法人组织、成本账簿”下存在期初在产品调整单的成本核算对象，在当前“核算组织、成本账簿”已生成了单据，没有需要重新生成单据的成本核算对象。", "WipAdjustHelper_1", "macc-aca-common"));
                } else if ("END".equals(adjustType)) {
                    resultMap.put("tip", ResManager.loadKDString("范围内“法人组织、成本账簿”下存在期末在产品调整单的成本核算对象，在当前“核算组织、成本账簿”已生成了单据，没有需要重新生成单据的成本核算对象。", "WipAdjustHelper_2", "macc-aca-common"));
                }
            }
            return resultMap;
        }
        // 获取在产品调整单元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");
        // The group account's currency sets the precision for scaled amounts. Without a currency,
        // the id stays 0 and 10 decimal places are used.
        int saveBillSize = 0;
        DynamicObject orgDyo = BusinessDataServiceHelper.loadSingle(org, MetadataServiceHelper.getDataEntityType("bos_org"));
        DynamicObject costAccountDyo = BusinessDataServiceHelper.loadSingle(groupCostAccountId, MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        DynamicObject currency = CurrencyHelper.getCurrencyDyn(costAccountDyo);
        Long currencyId = 0L;
        int amtPrecision = 10;
        if (currency != null) {
            currencyId = currency.getLong("currency");
            amtPrecision = currency.getInt("amtprecision");
        }
        //分批处理
        for (List<Long> idList : Lists.partition(ids, 2000)) {
            // Ids are handled in groups of up to 2000. Each group asks the code rule for as many
            // numbers as it has ids. An empty answer ends the import with a tip, after groups that
            // were already saved.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("aca_wipadjustbill", BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill"), org.toString(), idList.size());
            if (CadEmptyUtils.isEmpty(batchNumber)) {
                resultMap.put("tip", ResManager.loadKDString("根据编码规则未获取到编码，请检查编码规则是否维护正确。", "WipAdjustHelper_0", "macc-aca-common"));
                return resultMap;
            }
            // key: 单据编号, Value: 数量比
            // key: 元素@子元素, Value: 金额比
            // key: 元素@子元素@部件@版本@辅助属性@子要素@qty/amt, Value: 数量比/金额比
            Map<String, BigDecimal> elementRatioMap = new HashMap<>(16);
            // Each ratio is adjust / wip from a source bill, kept to 10 places. updateWipMat
            // multiplies the new bill's WIP values by these ratios. An adjustment therefore keeps
            // its proportion while the WIP base comes from the group account's own results.
            List<DynamicObject> bills = new ArrayList<>(10);
            DynamicObject[] objects = BusinessDataServiceHelper.load(idList.toArray(new Object[0]), dataEntityType);
            int count = 0;
            // Both entry collections are left out of the copy, because updateWipMat rebuilds them
            // from the group account's calculation results.
            Set<String> ignoreKeys = new HashSet<>(16);
            ignoreKeys.add("entryentity");
            ignoreKeys.add("subitementry");

            for (DynamicObject object : objects) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill");
                EntityUtil.copyPropertiesWithOutId(bill, object, ignoreKeys);

                // The copy gets a one-space voucher number, which deleteExistAdjustBills treats as
                // no voucher. Org, account, currency, creator and auditor are replaced with the
                // target's and the current user's, and the status is B until save and audit run.
                bill.set("vouchernum", " ");// 凭证号置空
                bill.set("billno", batchNumber[count]);
                bill.set("org", orgDyo);
                bill.set("costaccount", costAccountDyo);
                bill.set("currency_id", currencyId);
                bill.set("creator", RequestContext.get().getCurrUserId());
                bill.set("creator_id", RequestContext.get().getCurrUserId());
                bill.set("createtime", new Date());
                bill.set("auditor", RequestContext.get().getCurrUserId());
                bill.set("auditor_id", RequestContext.get().getCurrUserId());
                bill.set("auditdate", new Date());
                bill.set("billstatus", "B");
                bills.add(bill);
                count++;

                BigDecimal wipQty = object.getBigDecimal("wipqty");
                BigDecimal adjustQty = object.getBigDecimal("adjustqty");
                // A quantity ratio is recorded only when both values are nonzero. For example,
                // wipqty 200 with adjustqty -50 gives -0.25; if the new bill's wipqty is 80, its
                // adjustqty becomes -20. With either value zero, no ratio is stored and
                // updateWipMat does not recompute adjustqty.
                if ((wipQty.compareTo(BigDecimal.ZERO) != 0) && (adjustQty.compareTo(BigDecimal.ZERO) != 0)) {
                    // 部件数量比
                    BigDecimal ratio = adjustQty.divide(wipQty, 10, RoundingMode.HALF_UP);
                    elementRatioMap.put(bill.getString("billno"), ratio);
                }

                DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        BigDecimal wipAmt = entry.getBigDecimal("wipamt");
                        BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                        // 元素
                        if ((wipAmt.compareTo(BigDecimal.ZERO) != 0) && (adjustAmt.compareTo(BigDecimal.ZERO) != 0)) {
                            // Sub-entry ratios are read only under an element whose own WIP and
                            // adjustment amounts are both nonzero. A sub row under an element
                            // without such a ratio gets no sub ratio either.
                            BigDecimal ratio = adjustAmt.divide(wipAmt, 10, RoundingMode.HALF_UP);
                            long element = entry.getLong("element.id");
                            long subElement = entry.getLong("subelement.id");
                            String key = element + "@" + subElement;
                            elementRatioMap.put(key, ratio);
                            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                            if (CadEmptyUtils.isEmpty(subEntrys)) {
                                continue;
                            }
                            for (DynamicObject subEntry : subEntrys) {
                                long subMaterial = subEntry.getLong("submaterial.id");
                                long version = subEntry.getLong("version.id");
                                long auxpty = subEntry.getLong("auxpty.id");
                                long subsubelement = subEntry.getLong("subsubelement.id");
                                String subKey = key + "@" + subMaterial + "@" + version + "@" + auxpty + "@" + subsubelement;

                                BigDecimal subMatQty = subEntry.getBigDecimal("submatqty");
                                BigDecimal subMatAdjQty = subEntry.getBigDecimal("submatadjqty");
                                if ((subMatQty.compareTo(BigDecimal.ZERO) != 0) && (subMatAdjQty.compareTo(BigDecimal.ZERO) != 0)) {
                                    ratio = subMatAdjQty.divide(subMatQty, 10, RoundingMode.HALF_UP);
                                    elementRatioMap.put(subKey + "@qty", ratio);
                                }

                                BigDecimal subMatAmt = subEntry.getBigDecimal("submatamt");
                                BigDecimal subMatAdjAmt = subEntry.getBigDecimal("submatadjamt");
                                if ((subMatAmt.compareTo(BigDecimal.ZERO) != 0) && (subMatAdjAmt.compareTo(BigDecimal.ZERO) != 0)) {
                                    ratio = subMatAdjAmt.divide(subMatAmt, 10, RoundingMode.HALF_UP);
                                    elementRatioMap.put(subKey + "@amt", ratio);
                                }
                            }
                        }
                    }
                }
            }
            // Amounts are filled before saving. The number of successful saves is added to the
            // total, and then the same batch is sent to audit.
            if (!CadEmptyUtils.isEmpty(bills)) {
                updateWipMat(bills, elementRatioMap, amtPrecision);
                OperationResult save = OperationServiceHelper.executeOperate("save", "aca_wipadjustbill", bills.toArray(new DynamicObject[0]), OperateOption.create());
                saveBillSize += save.getSuccessPkIds().size();
                OperationServiceHelper.executeOperate("audit", "aca_wipadjustbill", bills.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }
        resultMap.put("count", String.valueOf(saveBillSize));
        return resultMap;
    }

    /**
     * For each copied bill, reads its cost object's calculation results under the bill's org,
     * account and period, then rebuilds the entry and sub-entry rows. A bill with no results is
     * set to status A, keeps no entries, and is still passed on to save.
     */
    private static void updateWipMat(List<DynamicObject> bills, Map<String, BigDecimal> elementRatioMap, int amtPrecision) {
        if (CadEmptyUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            String adjustType = bill.getString("adjusttype");
            Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(bill.getLong("org.id"), bill.getLong("costaccount.id"), false);
            Map<String, Object> map = getCostObjectRelInfo(bill.getLong("costobject.id"), bill, adjustType, getCostElementByCostAccount(bill.getLong("costaccount.id")));
            if (map.isEmpty()) {
                bill.set("billstatus", "A");
                continue;
            }
            // 组装单据上的单位级数量、金额
            BigDecimal pdendqty = getOrZero(map.get("pdendqty"));
            BigDecimal endadjqty = getOrZero(map.get("endadjqty"));
            boolean isEnd = "END".equalsIgnoreCase(adjustType);
            // START uses the previous period's pdendqty plus its endadjqty; END uses only
            // pdendqty. For example, 100 and -10 give 90 for START and 100 for END.
            bill.set("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));
            // 部件调整数量比例
            if (elementRatioMap.containsKey(billno) && (elementRatioMap.get(billno) != null)) {
                BigDecimal ratio = elementRatioMap.get(billno);
                bill.set("adjustqty", bill.getBigDecimal("wipqty").multiply(ratio).setScale(10, RoundingMode.HALF_UP));
            }
            // 以下设置子单据明细
            // 明细
            if (map.get("detailInfo") != null) {
                // detailInfo is read together with subMap; the reader guarantees subMap is present
                // whenever detailInfo is.
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) map.get("detailInfo");
                Map<String, List<Map<String, Object>>> subMapInfo = (Map<String, List<Map<String, Object>>>) map.get("subMap");// 添加对子单据处理
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                for (Map<String, Object> detailMap : detailList) {
                    DynamicObject entry = entryEntity.addNew();
                    entry.set("subadjustid", 0L);
                    entry.set("subadjustbillno", " ");
                    entry.set("element_id", detailMap.get("element"));
                    entry.set("subelement_id", detailMap.get("subelement"));
                    BigDecimal pdendamount = getOrZero(detailMap.get("pdendamount"));
                    BigDecimal endadjamt = getOrZero(detailMap.get("endadjamt"));
                    BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);
                    entry.set("wipamt", wipamt);

                    long element = entry.getLong("element_id");
                    long subElement = entry.getLong("subelement_id");
                    String key = element + "@" + subElement;
                    // The entry's adjustamt is the element ratio times the new wipamt, rounded to
                    // the currency precision. For example, ratio -0.1 on 250.00 gives -25.00. The
                    // sum of the sub rows below may replace it.
                    if (elementRatioMap.containsKey(key) && (elementRatioMap.get(key) != null)) {
                        BigDecimal ratio = elementRatioMap.get(key);
                        entry.set("adjustamt", entry.getBigDecimal("wipamt").multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP));
                    }

                    // 添加对资源去向的处理
                    entry.set("datatype", "sysImport");
                    entry.set("outsourcetype", detailMap.get("outsourcetype"));
                    String keyStr = String.format("%s@%s", detailMap.get("subelement"), detailMap.get("outsourcetype"));

                    List<Map<String, Object>> subList = subMapInfo.get(keyStr);
                    if (subList == null) {
                        continue;
                    }
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    BigDecimal sumSubAdjustAmt = BigDecimal.ZERO;
                    for (Map<String, Object> subMap : subList) {
                        BigDecimal subPdendqty = getOrZero(subMap.get("pdendqty"));
                        BigDecimal subEndadjqty = getOrZero(subMap.get("endadjqty"));
                        BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);

                        BigDecimal subPdendamount = getOrZero(subMap.get("pdendamount"));
                        BigDecimal subEndadjamt = getOrZero(subMap.get("endadjamt"));
                        BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);

                        // Sub rows with both zero quantity and zero amount are not written, so
                        // they add nothing to the sub adjustment sum.
                        if ((submatqty.compareTo(BigDecimal.ZERO) == 0)
                                && (submatamt.compareTo(BigDecimal.ZERO) == 0)) {
                            continue;
                        }

                        DynamicObject subEntry = subEntrys.addNew();
                        subEntry.set("submaterial_id", subMap.get("submaterial"));
                        subEntry.set("version_id", subMap.get("submatversion"));
                        subEntry.set("auxpty_id", subMap.get("subauxpty"));
                        subEntry.set("subsubelement_id", subMap.get("subelement"));

                        subEntry.set("calckeycol_id", subMap.get("calckeycol"));
                        // Dimension values are copied field by field. Base-data fields are set
                        // through their _id field; other fields take the value directly. The map
                        // key is the dimension name that the reader also used as the subInfo key.
                        for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap.entrySet()) {
                            if (keyEntry.getValue().t2 instanceof BasedataProp) {
                                subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));
                            } else {
                                subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));
                            }
                        }
                        long subMaterial = subEntry.getLong("submaterial_id");
                        long version = subEntry.getLong("version_id");
                        long auxpty = subEntry.getLong("auxpty_id");
                        long subsubelement = subEntry.getLong("subsubelement_id");
                        // Built the same way as the sub key in importCropDataForNew: the element
                        // key plus material, version, aux property and sub-element ids. Ratios
                        // recorded from the source bill therefore land on the matching rebuilt
                        // row.
                        String subKey = key + "@" + subMaterial + "@" + version + "@" + auxpty + "@" + subsubelement;


                        subEntry.set("submatqty", submatqty);
                        // 部件调整数量比例
                        if (elementRatioMap.containsKey(subKey + "@qty") && (elementRatioMap.get(subKey + "@qty") != null)) {
                            BigDecimal ratio = elementRatioMap.get(subKey + "@qty");
                            subEntry.set("submatadjqty", subEntry.getBigDecimal("submatqty").multiply(ratio).setScale(10, RoundingMode.HALF_UP));
                        }

                        subEntry.set("submatamt", submatamt);
                        // 部件调整金额比例
                        if (elementRatioMap.containsKey(subKey + "@amt") && (elementRatioMap.get(subKey + "@amt") != null)) {
                            BigDecimal ratio = elementRatioMap.get(subKey + "@amt");
                            subEntry.set("submatadjamt", subEntry.getBigDecimal("submatamt").multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP));
                        }

                        sumSubAdjustAmt = sumSubAdjustAmt.add(subEntry.getBigDecimal("submatadjamt"));
                        subEntry.set("baseunit_id", subMap.get("baseunit"));
                        subEntry.set("subdatatype", "sysImport");
                        subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
                    }
                    // When the sub rows' adjustments add up to something nonzero, that sum becomes
                    // the entry's adjustamt, so the entry and its sub rows agree. A zero sum keeps
                    // the value from the element ratio.
                    if (sumSubAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                        entry.set("adjustamt", sumSubAdjustAmt);
                    }
                    BusinessDataServiceHelper.loadRefence(subEntrys.toArray(new DynamicObject[0]), subEntrys.getDynamicObjectType());
                }
                // A bill whose details produced no entry rows drops back to status A.
                if (entryEntity.isEmpty()) {
                    bill.set("billstatus", "A");
                }
                BusinessDataServiceHelper.loadRefence(entryEntity.toArray(new DynamicObject[0]), entryEntity.getDynamicObjectType());
            }
        }
    }

    /**
     * Loads only the account's calculation-policy fields from cache and returns its
     * calbycostelement flag. An unknown account gives false, which turns off sub-item JSON in the
     * readers.
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calpolicy.id");
        selectFields.add("calpolicy.calbycostelement");
        MainEntityType subCostAcctType = EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, subCostAcctType);
        if (costaccountDyn == null) {
            return false;
        } else {
            return costaccountDyn.getBoolean("calpolicy.calbycostelement");
        }
    }

    /**
     * 在产品调整单引入计算结果
     *
     * @param orgId
     * @param costAccountId
     * @return
     */
    public static Map<String, String> wipAdjustBillSchemeImport(Long orgId, Long costAccountId, String adjustType, Set<Long> selectedCostObjectIds) {
        // Without selected cost objects, this is a calculation-entrance run: cost objects come
        // from the abnormal-WIP system parameter, and earlier bills for them are removed before
        // saving. With a selection, those ids are used as given and no earlier bills are removed.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("count", "0");
        Set<Long> costObjectIds = null;
        Boolean isCalcEntrance = Boolean.FALSE;
        if (CadEmptyUtils.isEmpty(selectedCostObjectIds)) {
            isCalcEntrance = Boolean.TRUE;
            costObjectIds = getCostObjectIdsBySysParam(orgId, costAccountId, adjustType);// 获取是满足条件的异常核算成本对象
        } else {
            // 直接取选中的成本对象
            costObjectIds = selectedCostObjectIds;
        }

        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            resultMap.put("tip", ResManager.loadKDString("没有符合条件的成本核算对象。", "WipAdjustHelper_4", "macc-aca-common"));
            return resultMap;
        }

        Boolean adjustZero = Boolean.TRUE;

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // Bills are booked in the account's current period. With no current period, the id is 0.
        Long periodId = currentPeriod == null ? 0L : currentPeriod.getLong("id");
        // 获取成本账簿币别
        Long currencyId = CurrencyHelper.getCurrency(costAccountId);

        boolean costElementByCostAccount = getCostElementByCostAccount(costAccountId);// 成本核算维度，按要素拆分子定额

        Map<String, Map<String, Object>> costObjectRelInfo = new HashMap<>(16);
        // 判断成本核算账簿类型
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
        // For process or cost-center process costing, cost objects with process costing are read
        // per operation or per process cost center, and the rest through the normal reader.
        // removeAll changes the set in place, so a caller's selected set loses the process-costed
        // ids.
        if (ProcessCostModeEnum.process.equals(processCostType) || ProcessCostModeEnum.costcenter.equals(processCostType)) {
            Set<Long> pcCostobjectIds = ProcessCostHelper.getPcCostobjectIds(costObjectIds);
            costObjectIds.removeAll(pcCostobjectIds);
            if (!CadEmptyUtils.isEmpty(pcCostobjectIds)) {
                costObjectRelInfo.putAll(getProcessCostObjectRelInfo(orgId, costAccountId, pcCostobjectIds, periodId, adjustType, processCostType, null));// 获取成本对象数据
            }
            if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                costObjectRelInfo.putAll(getCostObjectRelInfo(orgId, costAccountId, costObjectIds, periodId, adjustType, costElementByCostAccount));// 获取成本对象数据
            }
        } else {
            costObjectRelInfo.putAll(getCostObjectRelInfo(orgId, costAccountId, costObjectIds, periodId, adjustType, costElementByCostAccount));// 获取成本对象数据
        }
        if (CadEmptyUtils.isEmpty(costObjectRelInfo)) {
            return resultMap;
        }

        // 生成成本调整单的明细
        // 生成调整单Bill，根据编码规则
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("aca_wipadjustbill", BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill"), orgId.toString(), costObjectRelInfo.size());
        if (CadEmptyUtils.isEmpty(batchNumber)) {
            resultMap.put("tip", ResManager.loadKDString("根据编码规则未获取到编码，请检查编码规则是否维护正确。", "WipAdjustHelper_0", "macc-aca-common"));
            return resultMap;
        }
        //核算维度字段映射
        Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costAccountId, false);
        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        // count indexes the reserved bill numbers, one of which was reserved per result entry. It
        // advances only for bills that are kept, so skipped entries do not consume a number.
        int count = 0;

        int saveBillSize = 0;
        StringBuilder sb = new StringBuilder();

        List<DynamicObject> wipAdjustBills = new ArrayList<>(costObjectRelInfo.size());
        Set<Long> costObjects = new HashSet<>(10);
        Map<Long, String> voucherCostObjectMap = new HashMap<>(16);
        // Each entry becomes at most one bill. Empty maps are skipped.
        for (Map.Entry<String, Map<String, Object>> costObjectRelInfoEntry : costObjectRelInfo.entrySet()) {
            String costObjectInfoStr = costObjectRelInfoEntry.getKey();
            Map<String, Object> map = costObjectRelInfoEntry.getValue();
            if (CadEmptyUtils.isEmpty(map)) {
                continue;
            }
            Long costObject = 0L;
            Long pcCostCenter = 0L;// 工序成本中心
            Long processEntryId = 0L;// 工序实体ID
            String processseq = "";// 工序序号
            String oprno = "";// 工序号
            // The number of key parts shows the mode. One part is a plain cost object; two parts
            // add a process cost center; four parts add process sequence, operation number and
            // process entry id. Parts that are absent stay 0 or empty on the bill.
            String[] split = costObjectInfoStr.split("@");
            if (split.length == 1) {
                costObject = Long.parseLong(split[0]);
            } else if (split.length == 2) {
                costObject = Long.parseLong(split[0]);
                pcCostCenter = Long.parseLong(split[1]);
            } else if (split.length == 4) {
                costObject = Long.parseLong(split[0]);
                processseq = split[1];
                oprno = split[2];
                processEntryId = Long.parseLong(split[3]);
            }

            // 创建核算成本对象调整BO
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill");

            dynamicObject.set("billno", batchNumber[count]);
            dynamicObject.set("adjusttype", adjustType);
            dynamicObject.set("source", "schemeImport");
            dynamicObject.set("org_id", orgId);
            dynamicObject.set("costcenter_id", map.get("costcenter"));
            dynamicObject.set("costaccount_id", costAccountId);
            dynamicObject.set("period_id", periodId);
            // bookdate is the end date of the booking period, or null when the lookup returns no
            // map.
            Map<Long, Date> endDateByPeriod = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            dynamicObject.set("bookdate", endDateByPeriod == null ? null : endDateByPeriod.get(periodId));
            dynamicObject.set("costobject_id", costObject);
            // 添加工序字段赋值
            dynamicObject.set("pccostcenter_id", pcCostCenter);
            dynamicObject.set("processentryid_id", processEntryId);
            dynamicObject.set("processseq", processseq);
            dynamicObject.set("oprno", oprno);
            dynamicObject.set("currency_id", currencyId);
            dynamicObject.set("billstatus", "B");
            dynamicObject.set("creator_id", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());

            // 单位级
            BigDecimal pdendqty = getOrZero(map.get("pdendqty"));
            BigDecimal endadjqty = getOrZero(map.get("endadjqty"));
            dynamicObject.set("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));

            // adjustZero is set to TRUE above, so every imported bill adjusts its WIP to zero:
            // adjustqty is -wipqty and afteradjustqty is 0. For example, wipqty 90 gives adjustqty
            // -90.
            if (adjustZero) {
                dynamicObject.set("adjustqty", dynamicObject.getBigDecimal("wipqty").negate());
                dynamicObject.set("afteradjustqty", BigDecimal.ZERO);
            }

            // 以下设置子单据明细
            // 明细
            if (map.get("detailInfo") != null) {
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) map.get("detailInfo");
                Map<String, List<Map<String, Object>>> subMapInfo = (Map<String, List<Map<String, Object>>>) map.get("subMap");// 添加对子单据处理
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (Map<String, Object> detailMap : detailList) {
                    DynamicObject entry = entryEntity.addNew();
                    entry.set("element_id", detailMap.get("element"));
                    entry.set("subelement_id", detailMap.get("subelement"));
                    BigDecimal pdendamount = getOrZero(detailMap.get("pdendamount"));
                    BigDecimal endadjamt = getOrZero(detailMap.get("endadjamt"));
                    BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);
                    entry.set("wipamt", wipamt);
                    // afteradjustamt starts as wipamt and becomes zero once the zero adjustment is
                    // applied. For example, wipamt 120.50 gives adjustamt -120.50 and
                    // afteradjustamt 0.
                    entry.set("afteradjustamt", wipamt);
                    entry.set("datatype", "sysImport");
                    // 添加资源去向
                    entry.set("outsourcetype", detailMap.get("outsourcetype"));

                    if (adjustZero) {
                        entry.set("adjustamt", wipamt.negate());//期初数/期未数*-1
                        entry.set("afteradjustamt", wipamt.add(wipamt.negate()));
                    }

                    String keyStr = String.format("%s@%s", detailMap.get("subelement"), detailMap.get("outsourcetype"));
                    List<Map<String, Object>> subList = subMapInfo.get(keyStr);
                    if (subList == null) {
                        continue;
                    }
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    for (Map<String, Object> subMap : subList) {
                        DynamicObject subEntry = subEntrys.addNew();
                        //调整子定额明细
                        subEntry.set("submaterial_id", subMap.get("submaterial"));
                        subEntry.set("version_id", subMap.get("submatversion"));
                        subEntry.set("auxpty_id", subMap.get("subauxpty"));
                        subEntry.set("calckeycol_id", subMap.get("calckeycol"));
                        for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap.entrySet()) {
                            if (keyEntry.getValue().t2 instanceof BasedataProp) {
                                subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));// NOSONAR
                            } else {
                                subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));// NOSONAR
                            }
                        }
                        BigDecimal subPdendqty = getOrZero(subMap.get("pdendqty"));
                        BigDecimal subEndadjqty = getOrZero(subMap.get("endadjqty"));
                        BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);
                        subEntry.set("submatqty", submatqty);
                        subEntry.set("aftersubmatadjqty", submatqty);

                        subEntry.set("subsubelement_id", subMap.get("subelement"));
                        BigDecimal subPdendamount = getOrZero(subMap.get("pdendamount"));
                        BigDecimal subEndadjamt = getOrZero(subMap.get("endadjamt"));
                        BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);

                        subEntry.set("submatamt", submatamt);
                        subEntry.set("aftersubmatadjamt", submatamt);

                        subEntry.set("baseunit_id", subMap.get("baseunit"));

                        subEntry.set("subdatatype", "sysImport");
                        subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
                        // The sub-item JSON is parsed, each item's sadjustamt is set to -swipamt
                        // and its safteradjustamt to zero, and the list is written back. Empty or
                        // missing JSON is written back as an empty array.
                        if (adjustZero) {
                            String json = subEntry.getString("subitemjson_tag");

                            List<WipAdjustSubItem> subItems = new ArrayList<>(10);
                            if (!StringUtils.isEmpty(json)) {
                                subItems = JSON.parseArray(json, WipAdjustSubItem.class);
                            }

                            subEntry.set("submatadjamt", submatamt.negate());
                            subEntry.set("aftersubmatadjamt", submatamt.add(submatamt.negate()));

                            subEntry.set("submatadjqty", submatqty.negate());
                            subEntry.set("aftersubmatadjqty", BigDecimal.ZERO);

                            if (!CadEmptyUtils.isEmpty(subItems)) {
                                subItems.forEach(subitem -> {
                                    BigDecimal swipamt = subitem.getSwipamt();
                                    subitem.setSadjustamt(swipamt.negate());
                                    subitem.setSafteradjustamt(swipamt.add(swipamt.negate()));
                                });
                            }
                            subEntry.set("subitemjson_tag", JSONObject.toJSONString(subItems));
                        }
                    }
                    BusinessDataServiceHelper.loadRefence(subEntrys.toArray(new DynamicObject[0]), subEntrys.getDynamicObjectType());
                }
                //所有行调整金额都为0,不生成单据
                if (entryEntity.stream().allMatch(entry -> entry.getBigDecimal("adjustamt").signum() == 0)) {
                    // Reached when every entry has a zero adjustment, which under the zero rule
                    // means all WIP amounts are zero, or when there are no entries at all; no bill
                    // is created then. A map without detailInfo never reaches this point and also
                    // creates no bill.
                    continue;
                }
                BusinessDataServiceHelper.loadRefence(entryEntity.toArray(new DynamicObject[0]), entryEntity.getDynamicObjectType());
                BusinessDataServiceHelper.loadRefence(new DynamicObject[]{dynamicObject}, dynamicObject.getDataEntityType());
                wipAdjustBills.add(dynamicObject);
                // Only calculation-entrance runs collect cost objects whose earlier bills must be
                // removed.
                if (isCalcEntrance) {
                    costObjects.add(costObject);
                }

                // Once more than 5000 bills are waiting, earlier bills of the collected cost
                // objects are removed. Cost objects whose old bill has a voucher or could not be
                // unaudited are taken out of the batch, and the rest are saved and audited.
                // saveAdjustBillForSchemeImport empties the list, so the next batch starts fresh.
                if (wipAdjustBills.size() > 5000) {
                    Set<Long> failedCostObjectIds = new HashSet<>(10);
                    if (isCalcEntrance) {
                        // 删除核算组织、成本核算账簿、成本核算对象、调整类型期间已引入的单据
                        Map<String, Object> deleteExistAdjustBills = deleteExistAdjustBills(orgId, costAccountId, periodId, adjustType, costObjects);
                        if (deleteExistAdjustBills.get("failedVoucher") != null) {
                            // 已生成凭证的核算对象不再生成新单据
                            Map<Long, String> voucherCostObjectSubMap = (Map<Long, String>) deleteExistAdjustBills.get("failedVoucher");
                            failedCostObjectIds.addAll(voucherCostObjectSubMap.keySet());
                            voucherCostObjectMap.putAll(voucherCostObjectSubMap);
                        }
                        if (deleteExistAdjustBills.get("failedCostObject") != null) {
                            Set<Long> costObjectIdSet = (Set<Long>) deleteExistAdjustBills.get("failedCostObject");
                            failedCostObjectIds.addAll(costObjectIdSet);
                        }
                        costObjects.clear();
                    }
                    saveBillSize += saveAdjustBillForSchemeImport(wipAdjustBills, failedCostObjectIds, sb);
                }
                count++;
            }
        }
        // Remaining bills go through the same remove-then-save steps as a full batch.
        if (wipAdjustBills.size() > 0) {
            Set<Long> failedCostObjectIds = new HashSet<>(10);
            if (isCalcEntrance) {
                // 删除核算组织、成本核算账簿、成本核算对象、调整类型期间已引入的单据
                Map<String, Object> deleteExistAdjustBills = deleteExistAdjustBills(orgId, costAccountId, periodId, adjustType, costObjects);
                if (deleteExistAdjustBills.get("failedVoucher") != null) {
                    // 已生成凭证的核算对象不再生成新单据
                    Map<Long, String> voucherCostObjectSubMap = (Map<Long, String>) deleteExistAdjustBills.get("failedVoucher");
                    failedCostObjectIds.addAll(voucherCostObjectSubMap.keySet());
                    voucherCostObjectMap.putAll(voucherCostObjectSubMap);
                }
                if (deleteExistAdjustBills.get("failedCostObject") != null) {
                    Set<Long> costObjectIdSet = (Set<Long>) deleteExistAdjustBills.get("failedCostObject");
                    failedCostObjectIds.addAll(costObjectIdSet);
                }
                costObjects.clear();
            }

            saveBillSize += saveAdjustBillForSchemeImport(wipAdjustBills, failedCostObjectIds, sb);
        }
        // voucherBillNos lists, joined with commas, the numbers of earlier bills that were kept
        // because they carry a voucher. tip carries the save errors other than the uniqueness
        // message.
        if (!CadEmptyUtils.isEmpty(voucherCostObjectMap)) {
            // 已生成凭证的单据号
            resultMap.put("voucherBillNos", String.join(",", voucherCostObjectMap.values()));
        }
        if (!CadEmptyUtils.isEmpty(sb.toString())) {
            resultMap.put("tip", sb.toString());
        }
        // count is the number of bills audited, not merely saved.
        resultMap.put("count", String.valueOf(saveBillSize));
        return resultMap;
    }

    private static int saveAdjustBillForSchemeImport(List<DynamicObject> wipAdjustBills, Set<Long> failedCostObjectIds, StringBuilder sb) {
        // The schemeImport variable is set on the option that is used for both the save and the
        // audit.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("schemeImport", "schemeImport");
        if (!CadEmptyUtils.isEmpty(failedCostObjectIds)) {
            // 移除: 凭证已生成或反审核失败的成本核算对象
            wipAdjustBills.removeIf(
                    bill -> failedCostObjectIds.contains(bill.getLong("costobject_id")));
        }
        if (wipAdjustBills.isEmpty()) {
            return 0;
        }
        // The list is cleared right after save, whatever the result, because the caller reuses it
        // to collect the next batch.
        OperationResult save = OperationServiceHelper.executeOperate("save", "aca_wipadjustbill", wipAdjustBills.toArray(new DynamicObject[0]), operateOption);
        wipAdjustBills.clear();
        // Uniqueness violations on the adjustment key combination are left out of the tip, since a
        // bill with that combination already exists. Other validation messages are appended one
        // per line.
        if (!save.isSuccess()) {
            String uniqueInfo = ResManager.loadKDString("“调整类型”、“核算组织”、“成本中心”、“成本账簿”、“核算期间”、“成本核算对象”、“工序成本中心”、“工序信息” 的组合值重复，请至少修改一项。", "WipAdjustHelper_5", "macc-aca-common");
            ValidateResultCollection validateResult = save.getValidateResult();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                if (CadEmptyUtils.isEmpty(allErrorInfos)) {
                    continue;
                }
                for (OperateErrorInfo allErrorInfo : allErrorInfos) {
                    if (allErrorInfo.getMessage().contains(uniqueInfo)) {
                        continue;
                    }
                    sb.append(allErrorInfo.getMessage()).append(System.lineSeparator());
                }
            }
        }
        OperationResult audit = new OperationResult();
        // Only successfully saved ids are audited. The returned count is the audit's success
        // count.
        if (!CadEmptyUtils.isEmpty(save.getSuccessPkIds())) {
            //审核在产品调整单
            audit = OperationServiceHelper.executeOperate("audit", "aca_wipadjustbill", save.getSuccessPkIds().toArray(new Object[0]), operateOption);
        }
        return audit.getSuccessPkIds().size();
    }

    /**
     * 在产品调整条件设置
     */
    private static DynamicObjectCollection getWipAdjustSchemeSettings(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        return QueryServiceHelper.query("aca_wipadjustschemeset",
                "org,costaccount,adjustzero,closeendwipcost,endwipqtyzero,endwipamountzero,filter_tag",
                new QFilter[]{filter});
    }


    private static Set<Long> getCostObjectIdsBySysParam(Long orgId, Long costAccountId, String adjustType) {
        // Returns an empty set unless the parameter names at least one known scheme. START runs
        // check the previous period. The result is the org's cost objects (account 0 or this
        // account) intersected with the ids the enabled schemes find.
        Set<Long> costObjectIds = new HashSet<>(10);
        // Returns early only when both org and account are empty.
        if (CadEmptyUtils.isEmpty(orgId) && CadEmptyUtils.isEmpty(costAccountId)) {
            return costObjectIds;
        }

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        Long periodId = currentPeriod == null ? 0L : currentPeriod.getLong("id");

        boolean isEnd = "END".equalsIgnoreCase(adjustType);
        if (!isEnd) {
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (prePeriod == null) {
                return costObjectIds;
            }
            periodId = prePeriod.getLong("id");
        }

        boolean closeEndWipCost = false;
        boolean endWipQtyZero = false;
        boolean endWipAmountZero = false;

        QFilter orgFilter = new QFilter("org", "=", orgId);
        orgFilter.and("costaccount", "=", costAccountId);

        DynamicObject sysparam = QueryServiceHelper.queryOne("cad_sysparam", "endwipabnormalhandling", new QFilter[]{orgFilter});
        if (sysparam == null) {
            return costObjectIds;
        }
        String endWipAbnormalHand = sysparam.getString("endwipabnormalhandling");
        if (CadEmptyUtils.isEmpty(endWipAbnormalHand)) {
            return costObjectIds;
        }

        // The parameter is a comma-separated list of scheme codes. Blank parts are skipped and
        // unknown codes enable nothing.
        String[] split = endWipAbnormalHand.split(",");
        for (String schemeId : split) {
            if (CadEmptyUtils.isEmpty(schemeId)) {
                continue;
            }
            if ("CLOSE_ORDER_HAS_WIP".equals(schemeId)) {
                closeEndWipCost = true;
            }
            if ("WIP_QTY_ZERO_AMT_NOT_ZERO".equals(schemeId)) {
                endWipQtyZero = true;
            }
            if ("WIP_QTY_NOT_ZERO_AMT_ZERO".equals(schemeId)) {
                endWipAmountZero = true;
            }
        }

        if (!closeEndWipCost && !endWipQtyZero && !endWipAmountZero) {
            return costObjectIds;
        }

        // -- 核算组织、成本账簿为0或则当前成本账簿
        orgFilter = new QFilter("org", "=", orgId);
        orgFilter.and("costaccount", "in", new Long[]{0L, costAccountId});
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCostObjectIdsBySysParam#1", "cad_costobject", "id", new QFilter[]{orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                costObjectIds.add(row.getLong("id"));
            }
        }

        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return costObjectIds;
        }
        Set<Long> paramCostObjectIds = new HashSet<>(10);
        // Closed-order candidates are the cost objects of planned output bills of this accounting
        // org, with account 0 or this account, closed within the period and with business type RO.
        // Without period dates, this set stays empty.
        if (closeEndWipCost) {
            // 获取期间的开始结束日期, 且计划产出单的关闭日期在期间内, 且计划状态为"已关闭"
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            //-- 核算组织、成本账簿为0或则当前成本账簿
            QFilter actorgFilter = new QFilter("accountorg", "=", orgId);
            actorgFilter.and("costaccount", "in", new Long[]{0L, costAccountId});
            QFilter closedFilter = new QFilter("closestatu", "=", closeEndWipCost);
            // -- 只取业务类型为RO的核算对象
            closedFilter.and(new QFilter("costobject.biztype", "=", "RO"));

            if (dates != null) {
                QFilter timeFilter = new QFilter("closedatetime", ">=", dates[0]);
                timeFilter.and("closedatetime", "<=", dates[1]);
                try (DataSet planDataSet = QueryServiceHelper.queryDataSet("getCostObjectIdsBySysParam#2", "cad_plannedoutputbill", "costobject",
                        new QFilter[]{actorgFilter, closedFilter, timeFilter},
                        null)) {
                    while (planDataSet.hasNext()) {
                        Row row = planDataSet.next();
                        paramCostObjectIds.add(row.getLong("costobject"));
                    }
                }

            }
        }

        try (AlgoContext algoContext = Algo.newContext()) {
            QFilter periodFilter = new QFilter("period", "=", periodId);

            // 计算结果：核算组织、期间
            DataSet calcResDataSet = QueryServiceHelper.queryDataSet("getCostObjectIdsBySysParam#3", "aca_calcresult",
                    "entryentity.type type,entryentity.relacostobject relacostobject,entryentity.pdendqty pdendqty,entryentity.pdendamount pdendamount",
                    new QFilter[]{orgFilter, periodFilter}, null);
            // The calculation query is narrowed only by the org/account filter and the period.
            // Detail rows feed the closed-order check; final rows feed the two quantity/amount
            // checks. copy() keeps the base set available for the second filter.
            DataSet detailDataSet = calcResDataSet.copy().filter("type='detail'");
            DataSet finalDataSet = calcResDataSet.filter("type='finalResult'");

            DataSet planClosedDataSet = detailDataSet.filter("pdendqty!=0 or pdendamount!=0");//非0
            DataSet endWipQtyZeroDataSet = finalDataSet.copy().filter("pdendqty=0 and pdendamount!=0");// 在产品数量为0,在产品金额不为0
            DataSet endWipAmountZeroDataSet = finalDataSet.filter("pdendqty!=0 and pdendamount=0");// 在产品数量不为0,在产品金额为0

            // -- 关闭的生产订单，在产品不为0
            if (closeEndWipCost) {
                Set<Long> planCostObjectIds = new HashSet<>(10);
                while (planClosedDataSet.hasNext()) {
                    Row row = planClosedDataSet.next();
                    planCostObjectIds.add(row.getLong("relacostobject"));
                }
                // retainAll runs before the other two schemes add ids. The closed-order set is
                // therefore narrowed to cost objects with nonzero detail WIP, while ids added
                // afterwards are not narrowed. For example, closed {1,2}, nonzero {2,3} and
                // quantity-zero {4} give {2,4}.
                paramCostObjectIds.retainAll(planCostObjectIds);
            }

            // -- 期末在产品数量等于零，期末在产品金额不等于零
            if (endWipQtyZero) {
                while (endWipQtyZeroDataSet.hasNext()) {
                    Row row = endWipQtyZeroDataSet.next();
                    paramCostObjectIds.add(row.getLong("relacostobject"));
                }
            }

            // -- 期末在产品数量不等于零，期末在产品金额等于零
            if (endWipAmountZero) {
                while (endWipAmountZeroDataSet.hasNext()) {
                    Row row = endWipAmountZeroDataSet.next();
                    paramCostObjectIds.add(row.getLong("relacostobject"));
                }
            }
        }

        // The final intersection keeps only the cost objects of this org with account 0 or this
        // account.
        costObjectIds.retainAll(paramCostObjectIds);

        return costObjectIds;
    }

    /**
     * 删除核算组织、成本核算账簿、成本核算对象、调整类型期间已引入的单据
     */
    private static Map<String, Object> deleteExistAdjustBills(Long orgId,
                                                              Long costAccountId, Long periodId, String adjustType,
                                                              Set<Long> costObjectIds) {
        // Finds bills of the org, account, period, type and cost objects, then sorts them. A bill
        // with a voucher is kept and reported under failedVoucher as cost object → bill number.
        // Audited bills are unaudited and then deleted; the rest are deleted directly. An empty
        // cost object set returns an empty map.
        Map<String, Object> infoMap = new HashMap<>(4);
        Map<Long, String> voucherCostObjectMap = new HashMap<>(4);
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return infoMap;
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        orgFilter.and("costaccount", "=", costAccountId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter costObjectFilter = new QFilter("costobject", "in", costObjectIds);
        QFilter adjustTypeFilter = new QFilter("adjusttype", "=", adjustType);

        DataSet existBillsDataSet = QueryServiceHelper.queryDataSet("deleteExistAdjustBills#existBills", "aca_wipadjustbill",
                "id,billno,costobject,vouchernum,billstatus",
                new QFilter[]{orgFilter, periodFilter, costObjectFilter, adjustTypeFilter}, null);

        Set<Long> toDeleteIds = new HashSet<>(16);
        Set<Long> toUnAuditIds = new HashSet<>(16);
        Map<Long, Long> unauditCostObjectMap = new HashMap<>(16);  // id → costobjectId
        while (existBillsDataSet.hasNext()) {
            Row row = existBillsDataSet.next();
            long id = row.getLong("id");
            String billno = row.getString("billno");
            long costObjectId = row.getLong("costobject");
            String vouchernum = row.getString("vouchernum");
            // A voucher number that is empty or a single space counts as none;
            // importCropDataForNew writes a single space.
            boolean hasVoucher = !StringUtils.isEmpty(vouchernum) && !" ".equals(vouchernum);
            if (hasVoucher) {
                // 跳过: 已生成凭证的数据
                voucherCostObjectMap.put(costObjectId, billno);
                continue;
            } else {
                // 仅处理未生成凭证的数据
                String billstatus = row.getString("billstatus");
                if ("C".equals(billstatus)) {
                    toUnAuditIds.add(id);
                    unauditCostObjectMap.put(id, costObjectId);
                } else {
                    toDeleteIds.add(id);
                }
            }
        }
        existBillsDataSet.close();
        // failedVoucher is always present once cost objects were given, even when empty.
        // failedCostObject is added only when an unaudit fails.
        infoMap.put("failedVoucher", voucherCostObjectMap);
        // 处理已审核的单据: 先反审核 -> 再删除
        if (!CadEmptyUtils.isEmpty(toUnAuditIds)) {
            OperationResult unauditResult = OperationServiceHelper.executeOperate(
                    "unaudit", "aca_wipadjustbill",
                    toUnAuditIds.toArray(), OperateOption.create());
            if (unauditResult != null) {
                Set<Long> successIds = new HashSet<>(16);
                for (Object pk : unauditResult.getSuccessPkIds()) {
                    successIds.add(Long.valueOf(pk.toString()));
                }
                toDeleteIds.addAll(successIds);
                // 失败的记录不删除，排除之
                Set<Long> failedIds = new HashSet<>(toUnAuditIds);
                failedIds.removeAll(successIds);
                // 反审核失败的记录，其对应的 costObjectId 加入 failedCostObject，使后续不重复创建同核算对象的新单据
                Set<Long> unauditFailedCostObjectIds = new HashSet<>(failedIds.size());
                for (Long failedId : failedIds) {
                    Long costObjectId = unauditCostObjectMap.get(failedId);
                    if (costObjectId != null) {
                        unauditFailedCostObjectIds.add(costObjectId);
                    }
                }
                if (!unauditFailedCostObjectIds.isEmpty()) {
                    infoMap.put("failedCostObject", unauditFailedCostObjectIds);
                }
                if (!failedIds.isEmpty()) {
                    StringBuilder errMsg = new StringBuilder();
                    for (OperateErrorInfo errorInfo : unauditResult.getAllErrorInfo()) {
                        errMsg.append(errorInfo.getMessage()).append(";");
                    }
                    logger.warn("deleteExistAdjustBills unaudit failed: {}", errMsg);
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(toDeleteIds)) {
            // 直接根据ID删除数据
            QFilter idFilter = new QFilter("id", "in", toDeleteIds);
            // Deletion goes by id through DeleteServiceHelper, not through a delete operation on
            // the bills.
            DeleteServiceHelper.delete("aca_wipadjustbill", new QFilter[]{idFilter});
        }
        return infoMap;
    }
}

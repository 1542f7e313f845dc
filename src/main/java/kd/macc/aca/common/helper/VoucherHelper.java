/*
 * Builds the parameters that write voucher results back onto cost records, and sends them to a
 * remote service. The two getVoucherParamDataSet overloads query material allocation bills
 * (aca_matalloc) or finished cost transfer bills (aca_finishcosttranfer). When opType is "0" they
 * attach a voucherid column, taken either from gl_voucher rows that match on voucher number, org
 * and period, or from a caller's bill-to-voucher map turned into rows by getVouchDataSet; for any
 * other opType the column is a constant 0. writeBackVoucherToCostRecord reads such a DataSet into
 * string maps, calls the service and joins the failure messages. getExistVoucherBillIds separately
 * finds business bills whose cost records already have a finance voucher.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 凭证相关helper
 */
public class VoucherHelper {
	
	/**
	 * Records the write-back call's inputs, its result count and any exception.
	 */
	private static final Log logger = LogFactory.getLog(VoucherHelper.class);
	

    /**
     * 获取存在凭证的业务单id
     * @param sourceIds  业务单据id集合
     * @return  存在凭证的业务单据id集合
     */
    public static List<Object> getExistVoucherBillIds(List<Long> sourceIds) {
        // 存货凭证已生成成功的
        QFilter filter = new QFilter("bizbillid", "in", sourceIds);
        // Only cost record sub-entries flagged as having a finance voucher count as already
        // vouchered.
        filter.and(new QFilter("isfivoucher", "=", Boolean.TRUE));
        // Rows whose datatype is 'A' are left out of the result.
        filter.and("datatype", "!=", 'A');
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity",
                "bizbillid", new QFilter[]{filter});
        // The returned list holds the bizbillid value of each matching row.
        return DynamicObjectHelper.getFieldList(costRecords, "bizbillid");
    }


    /**
     * 凭证反写核算成本记录单据集合
     * @param voucherParamDataSet 凭证反写单据参数
     * @param costAccountId       成本账簿
     * @param operateType         0=生成凭证，1：删除凭证
     * @return                    凭证反写结果
     */
    public static String writeBackVoucherToCostRecord(DataSet voucherParamDataSet, Long costAccountId, String operateType) {

        // An empty string means nothing failed; it is also returned when the input DataSet is
        // empty or the service returns no results.
        String resStr = "";
        if (voucherParamDataSet.isEmpty()) {
            return resStr;
        }

        // 凭证参数，billNo:单据编号，bizBillId:业务单据id
        List<Map<String, String>>  paramList = new ArrayList<>(10);
        // Reads the DataSet through once, turning each row into one parameter map.
        while(voucherParamDataSet.hasNext()){
            Row row = voucherParamDataSet.next();
            String billno = row.getString("billno");
            Long bizbillId = row.getLong("bizbillid");
            Long voucherId = row.getLong("voucherid");
            String voucherNum = row.getString("vouchernum");

            // Every value is stored as a string, so a delete-side voucherid of 0 is sent as "0".
            Map<String, String> map = new HashMap<>(16);
            // 单据编号
            map.put("billNo", billno);
            // 业务单据id
            map.put("bizBillId",  String.valueOf(bizbillId));
            // 凭证id
            map.put("voucherId",  String.valueOf(voucherId));
            // 凭证号
            map.put("voucherNum",  voucherNum);
            paramList.add(map);
        }

        try{
            logger.info("存货凭证反写接口，入参：操作类型：{}；成本账簿：{}，参数个数：{}",operateType, costAccountId, paramList.size());
            // The service receives operateType, costAccountId and the list in that order, and its
            // result is cast to a list of string maps without checking.
            List<Map<String, String>> resultMap = (List<Map<String, String>>)DispatchServiceHelper.invokeBizService("fi",
                    "cal","AcaVoucherSynService", "voucherSynProcess", operateType, costAccountId, paramList);
            logger.info("存货凭证反写接口，返回的结果个数：{}", resultMap == null ? 0 : resultMap.size());
            if(CadEmptyUtils.isEmpty(resultMap)){
                return resStr;
            }
            // Results with status "1" are skipped and every other message is appended with a
            // comma; for example, statuses 1, 0 ("a") and 2 ("b") give "a,b".
            for(Map<String, String> resMap : resultMap){
                String status = resMap.get("status");
                if("1".equals(status)){
                    continue;
                }
                if(CadEmptyUtils.isEmpty(resStr)){
                    resStr = resMap.get("msg");
                }else {
                    resStr += "," + resMap.get("msg");
                }
            }

        } catch (Exception e){
            // Any exception from the call or from reading its result is caught, and the returned
            // text then starts with "error:" followed by the exception message.
            logger.info("凭证反写核算成本记录失败。错误信息：{}", e);
            resStr = "error:" + e.getMessage();
        }

        return resStr;
    }

    /**
     * 获取生成凭证单据所需要的参数（凭证反写核算成本记录单需要该参数）
     * @param entity    业务单据实体标识
     * @param ids       业务单据id集合
     * @param opType        0=生成凭证，1：删除凭证
     * @return          凭证单据对应参数信息
     */
    public static DataSet getVoucherParamDataSet(String entity, Set<Long> ids, String opType) {
        // The filter starts as an id match; the finished cost transfer branch also adds a billtype
        // condition.
        QFilter filter = new QFilter("id", "in", ids);
        // These sets collect distinct non-empty source ids, voucher numbers, orgs and periods from
        // the bills; the last three narrow the gl_voucher query.
        Set<Long> resIds = new HashSet<>(10);
        Set<String> voucherNums = new HashSet<>(10);
        Set<Long> orgs = new HashSet<>(10);
        Set<Long> periods = new HashSet<>(10);
        DataSet dataSet = null;
        // Only two entity keys are handled, so any other entity leaves dataSet null and the method
        // returns null.
        switch (entity){
            case "aca_matalloc":
                // sourcebillid is aliased to bizbillid so that both branches expose the column
                // name that writeBackVoucherToCostRecord reads.
                dataSet = QueryServiceHelper.queryDataSet("getVoucherParamDataSet", entity, "billno,org,costaccount,period,sourcebillid bizbillid,vouchernum", new QFilter[]{filter}, null);
                // The loop reads a copy, which leaves the original dataSet unread for the join or
                // addField that follows.
                DataSet copyDataSet = dataSet.copy();
                while(copyDataSet.hasNext()){
                    Row row = copyDataSet.next();
                    Long sourcebillid = row.getLong("bizbillid");
                    String vouchernum = row.getString("vouchernum");
                    Long org = row.getLong("org");
                    Long period = row.getLong("period");
                    if(!CadEmptyUtils.isEmpty(sourcebillid)){
                        resIds.add(sourcebillid);
                    }
                    if(!CadEmptyUtils.isEmpty(vouchernum)){
                        voucherNums.add(vouchernum);
                    }
                    if(!CadEmptyUtils.isEmpty(org)){
                        orgs.add(org);
                    }
                    if(!CadEmptyUtils.isEmpty(period)){
                        periods.add(period);
                    }
                }
                // Closes the copy after the loop; the original dataSet stays open for the
                // following steps.
                copyDataSet.close();
                logger.info("材料耗用分配单-核算成本记录id集合：size：{}，resIds：{}", resIds.size(), SerializationUtils.toJsonString(resIds));
                logger.info("材料耗用分配单-生成凭证的凭证号：size：{}，voucherNums：{}", voucherNums.size(), SerializationUtils.toJsonString(voucherNums));

                // The gl_voucher filter takes every collected org and period together, but the
                // join checks org and period again for each row, so a bill keeps only the voucher
                // from its own org and period.
                if("0".equals(opType)) {
                    filter = new QFilter("billno", "in", voucherNums);
                    filter.and(new QFilter("org", "in", orgs));
                    filter.and(new QFilter("period", "in", periods));
                    DataSet voucherDataSet = QueryServiceHelper.queryDataSet("getVoucherParamDataSet", "gl_voucher", "id as voucherid,billno,org,period", new QFilter[]{filter}, null);
                    // 关联出凭证id
                    dataSet = dataSet.join(voucherDataSet, JoinType.INNER).on("vouchernum", "billno")
                            .on("org", "org").on("period", "period")
                            .select(dataSet.getRowMeta().getFieldNames(), new String[]{"voucherid"})
                            .finish();
                }else{
                    // For opType values other than "0", voucherid is filled with 0 instead of
                    // being looked up.
                    dataSet = dataSet.addField("0L", "voucherid");
                }

                break;
            case "aca_finishcosttranfer":

                // 增加过滤条件：单据类型不为0
                filter.and(new QFilter("billtype", "!=", 0L));
                // Here the source bill field is sourcebill, which is also aliased to bizbillid so
                // the output columns match the other branch.
                dataSet = QueryServiceHelper.queryDataSet("getFinishCostTransBills", entity, "billno,org,period,costaccount,sourcebill bizbillid,vouchernum", new QFilter[]{filter}, null);

                // As in the material branch, only the copy is read, so the original dataSet can
                // still be joined.
                DataSet transferCopyDataSet = dataSet.copy();
                while(transferCopyDataSet.hasNext()){
                    Row row = transferCopyDataSet.next();
                    Long sourcebillid = row.getLong("bizbillid");
                    String vouchernum = row.getString("vouchernum");
                    Long org = row.getLong("org");
                    Long period = row.getLong("period");
                    if(!CadEmptyUtils.isEmpty(sourcebillid)){
                        resIds.add(sourcebillid);
                    }
                    if(!CadEmptyUtils.isEmpty(vouchernum)){
                        voucherNums.add(vouchernum);
                    }
                    if(!CadEmptyUtils.isEmpty(org)){
                        orgs.add(org);
                    }
                    if(!CadEmptyUtils.isEmpty(period)){
                        periods.add(period);
                    }
                }
                transferCopyDataSet.close();

                logger.info("完工成本结转单-核算成本记录id集合：size：{}，resIds：{}", resIds.size(), SerializationUtils.toJsonString(resIds));
                logger.info("完工成本结转单-生成凭证的凭证号：size：{}，voucherNums：{}", voucherNums.size(), SerializationUtils.toJsonString(voucherNums));

                // The inner join drops any transfer bill whose voucher number has no gl_voucher
                // row in the same org and period.
                if("0".equals(opType)) {
                    filter = new QFilter("billno", "in", voucherNums);
                    filter.and(new QFilter("org", "in", orgs));
                    filter.and(new QFilter("period", "in", periods));
                    DataSet voucherDataSet = QueryServiceHelper.queryDataSet("getFinishCostTransBills", "gl_voucher", "id as voucherid,billno,org,period", new QFilter[]{filter}, null);
                    // 关联出凭证id
                    dataSet = dataSet.join(voucherDataSet, JoinType.INNER).on("vouchernum", "billno")
                            .on("org", "org").on("period", "period")
                            .select(dataSet.getRowMeta().getFieldNames(), new String[]{"voucherid"})
                            .finish();
                }else{
                    dataSet = dataSet.addField("0L", "voucherid");
                }
                break;
        }
        // dataSet中增加一列，凭证id（若反写对应核算成本记录的是删除凭证，则传0）

        if(dataSet == null){
            return null;
        }
        // distinct removes rows that appear more than once in the result.
        return dataSet.distinct();
    }

    /**
     * The voucher ids come from the caller's map, keyed by bill id, instead of from a gl_voucher
     * lookup; each query also selects id so rows can be joined on it.
     */
    public static DataSet getVoucherParamDataSet(String entity,  Map<Long, Long> billToVchIdMap, String opType) {
        // 单据id与凭证id的对应关系转为DataSet
        DataSet vouchDataSet = getVouchDataSet(billToVchIdMap);

        // Only bills named as map keys are queried.
        QFilter filter = new QFilter("id", "in", billToVchIdMap.keySet());
        DataSet dataSet = null;
        switch (entity){
            case "aca_matalloc":
                dataSet = QueryServiceHelper.queryDataSet("getVoucherParamDataSet", entity, "id,billno,org,costaccount,period,sourcebillid bizbillid,vouchernum",
                        new QFilter[]{filter}, null);

                // The inner join on id = billid gives each bill the voucherid mapped to it in the
                // caller's map.
                if("0".equals(opType)) {
                    // 关联出凭证id
                    dataSet = dataSet.join(vouchDataSet, JoinType.INNER).on("id", "billid")
                            .select(dataSet.getRowMeta().getFieldNames(), new String[]{"voucherid"})
                            .finish();
                }else{
                    dataSet = dataSet.addField("0L", "voucherid");
                }

                break;
            case "aca_finishcosttranfer":
                // 增加过滤条件：单据类型不为0
                filter.and(new QFilter("billtype", "!=", 0L));
                dataSet = QueryServiceHelper.queryDataSet("getFinishCostTransBills", entity, "id,billno,org,period,costaccount,sourcebill bizbillid,vouchernum"
                        , new QFilter[]{filter}, null);

                if("0".equals(opType)) {
                    // 关联出凭证id
                    dataSet = dataSet.join(vouchDataSet, JoinType.INNER).on("id", "billid")
                            .select(dataSet.getRowMeta().getFieldNames(), new String[]{"voucherid"})
                            .finish();
                }else{
                    dataSet = dataSet.addField("0L", "voucherid");
                }
                break;
        }
        // dataSet中增加一列，凭证id（若反写对应核算成本记录的是删除凭证，则传0）
        // The map's rows are joined only when vouchers are generated for a handled entity.
        if(dataSet == null || !"0".equals(opType)){
            // vouchDataSet is closed here only when it was not joined into the returned result.
            vouchDataSet.close();
        }

        if(dataSet == null){
            return null;
        }
        return dataSet.distinct();
    }

    /**
     * Turns the map into an in-memory DataSet with one (billid, voucherid) row per entry; for
     * example, {101→9001} gives the row (101, 9001).
     */
    private static DataSet getVouchDataSet(Map<Long, Long> billToVchIdMap){
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("billid", DataType.LongType)
                , new Field("voucherid", DataType.LongType)});

        List<Object[]> objectList = new ArrayList<>(10);
        for(Map.Entry<Long, Long> entry : billToVchIdMap.entrySet()){
            Object[] object = new Object[rowMeta.getFieldCount()];
            object[0] = entry.getKey();
            object[1] = entry.getValue();
            objectList.add(object);
        }

        // The Algo name is the class name followed by the method name.
        return Algo.create(VoucherHelper.class.getName() + "getVouchDataSet")
                .createDataSet(objectList.iterator(), rowMeta);
    }
}

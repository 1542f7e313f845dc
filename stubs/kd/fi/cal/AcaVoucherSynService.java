package kd.fi.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the inventory-accounting application's voucher service, reached through
 * DispatchServiceHelper. Operate type "0" writes the voucher id and number onto the cost records
 * (cal_costrecord_subentity) of each bizBillId of the cost account and marks them as having a
 * finance voucher; "1" clears them. One {status, msg} per parameter, status "1" on success.
 */
public class AcaVoucherSynService {

    public List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> params) {
        List<Map<String, String>> results = new ArrayList<>();
        boolean generate = "0".equals(operateType);
        for (Map<String, String> param : params) {
            Map<String, String> result = new HashMap<>();
            QFilter filter = new QFilter("bizbillid", "=", Long.valueOf(param.get("bizBillId")));
            filter.and("costaccount", "=", costAccountId);
            if (!QueryServiceHelper.exists("cal_costrecord_subentity", filter.toArray())) {
                result.put("status", "0");
                result.put("msg", ResManager.loadKDString("单据%s没有核算成本记录。", "AcaVoucherSynService_0", "fi-cal", param.get("billNo")));
            } else {
                DB.execute("UPDATE cal_costrecord_subentity SET voucherid = ?, vouchernum = ?, isfivoucher = ? WHERE bizbillid = ? AND costaccount = ?",
                        generate ? Long.valueOf(param.get("voucherId")) : 0L, generate ? param.get("voucherNum") : "", generate,
                        Long.valueOf(param.get("bizBillId")), costAccountId);
                result.put("status", "1");
                result.put("msg", "");
            }
            results.add(result);
        }
        return results;
    }
}

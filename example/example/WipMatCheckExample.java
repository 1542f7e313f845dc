/*
 * Fills the database with two consecutive periods, a control entry, the prior period's calculation
 * result, a START adjustment bill and a material allocation, then calls
 * WipCostCheckHelper.loadWipMatCheckQtyMap once for "qty" and once for "amount" and prints each
 * returned key and value. Every insert runs before the helper is called, because the helper reads
 * these tables.
 */
package example;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.macc.aca.common.helper.WipCostCheckHelper;

/**
 * The calling application's part of the WIP material check: it sets the current user, puts its
 * periods, last period's calculation result, a START adjustment and a confirmed material allocation
 * into the database, and prints the quantities and amounts per material@bomversion@auxpty.
 */
public class WipMatCheckExample {

    public static void main(String[] args) {
        // The request context's user is set before any lookup, so anything that reads the current
        // user sees id 7.
        RequestContext.get().setCurrUserId(7L);
        // Period 99 ends before period 100 begins, so PeriodHelper.getPreviousPeriod(100) picks 99
        // as the previous period.
        DB.execute("insert into bd_period(id, begindate, enddate) values (99, '2026-02-01 00:00:00', '2026-02-28 00:00:00'),"
                + " (100, '2026-03-01 00:00:00', '2026-03-31 00:00:00')");
        DB.execute("insert into cal_sysctrlentity(id, org) values (1, 1)");
        // This entry makes period 100 the current period of cost account 10 for
        // PeriodHelper.getCurrentPeriod.
        DB.execute("insert into cal_sysctrlentity_entry(id, parentid, seq, costaccount, currentperiod) values (1, 1, 1, 10, 100)");
        DB.execute("insert into aca_calcresult(id, org, costcenter, costaccount, period, costobject) values (1, 1, 2, 10, 99, 300)");
        // Row 11 is material 500, version 600, with end quantity 10, end adjustment -2, amount 100
        // and amount adjustment -20; row 12 is material 501 with version 0 and no adjustment.
        DB.execute("insert into aca_calcresult_entryentity(id, parentid, seq, type, submaterial, submatversion, pdendqty, endadjqty,"
                + " pdendamount, endadjamt) values (11, 1, 1, 'detail', 500, 600, 10, -2, 100, -20), (12, 1, 2, 'detail', 501, 0, 4, 0, 40, 0)");
        DB.execute("insert into aca_wipadjustbill(id, billno, billstatus, adjusttype, org, costaccount, period) values (1, 'W1', 'C', 'START', 1, 10, 100)");
        DB.execute("insert into aca_wipadjustbill_entryentity(id, parentid, seq) values (11, 1, 1)");
        DB.execute("insert into aca_wipadjustbill_subentryentity(id, parentid, seq, submaterial, version, submatadjqty, submatadjamt)"
                + " values (12, 11, 1, 500, 600, 3, 30)");
        DB.execute("insert into aca_matalloc(id, org, costaccount, period, allocstatus, appnum, material, matversion, useqty, useamount)"
                + " values (1, 1, 10, 100, '2', 'aca', 500, 600, 5, 50)");

        for (String checkType : new String[]{"qty", "amount"}) {
            Map<String, BigDecimal> map = WipCostCheckHelper.loadWipMatCheckQtyMap(1L, null, 10L, null, checkType);
            System.out.println(checkType + ":");
            // stripTrailingZeros alone would turn 10.00 into 1E+1; toPlainString then prints it as
            // "10".
            map.forEach((key, value) -> System.out.println("  " + key + " = " + value.stripTrailingZeros().toPlainString()));
        }
    }
}

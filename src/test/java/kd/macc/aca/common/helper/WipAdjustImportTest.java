/*
 * Checks the two ways adjust bills reach group cost account 10 of org 1 in period 100.
 * importCropDataForNew copies leaf-account bills of org 2, and wipAdjustBillSchemeImport builds
 * bills from org 1's calculation results. setUp rebuilds the same base rows before each test, and
 * calcResult, sourceBill and direct SQL add what a test needs. Each test checks the count, tip or
 * voucherBillNos entries of the returned map and the saved rows, read back through bills.
 */
package kd.macc.aca.common.helper;

import static kd.macc.aca.common.helper.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Adjust bills made from calculation results, numbered, saved and audited. */
class WipAdjustImportTest {

    @BeforeEach
    void setUp() {
        // User 7 becomes the current user, the value the copied bill's auditor is compared with.
        TestDb.reset(7L);
        // Account 10 is the group parent of leaf accounts 11 and 12, with lot as its calc key
        // column. Only cost object 303 is a process one. The code rule with serial 1 and length 4
        // matches the expected numbers WA0001 and WA0002.
        sql("insert into bos_org(id) values (1), (2)",
                "insert into bd_period(id, begindate, enddate) values (100, '2026-03-01 00:00:00', '2026-03-31 00:00:00')",
                "insert into bd_currency(id, amtprecision) values (5, 2)",
                "insert into cal_bd_costaccount(id, calorg, currency, accounttype, eliminprice, parent, processcostmode) values"
                        + " (10, 1, 5, 'group', true, 0, ''), (11, 2, 5, '', false, 10, ''), (12, 2, 5, '', false, 10, '')",
                "insert into cal_bd_costaccount_calckeyentry(id, parentid, seq, keycol) values (1, 10, 1, 'lot')",
                "insert into cal_sysctrlentity(id, org) values (1, 1)",
                "insert into cal_sysctrlentity_entry(id, parentid, seq, costaccount, currentperiod) values (1, 1, 1, 10, 100)",
                "insert into cad_subelement(id, type) values (51, '1')",
                "insert into cad_calckeycol(id, lot) values (70, 'L1')",
                "insert into cad_processentry(id, processseq, oprno) values (80, '10', '0010')",
                "insert into cad_costobject(id, org, costaccount, producttype, isprocess) values"
                        + " (300, 1, 10, 'C', false), (301, 1, 10, 'C', false), (303, 1, 10, 'C', true)",
                "insert into bos_coderule(id, bizobject, prefix, serial, length) values (1, 'aca_wipadjustbill', 'WA', 1, 4)");
        // Every test starts with cost object 300's result: end quantity 180 and material amount
        // 90. Cost object 301 has a result only where a test adds one.
        calcResult(1, 300, "180", "90");
    }

    /** This org's END result of a cost object: final row and one material row with a lot. */
    private static void calcResult(long id, long costObject, String qty, String amount) {
        // Row ids are built by appending a digit to id, so result 1 has final row 11 and detail
        // row 12. The final row holds only the end quantity. The detail row holds material 500,
        // sub-element 51, calc key 70, quantity 9 and the amount.
        sql("insert into aca_calcresult(id, org, costcenter, costaccount, period, costobject) values (" + id + ", 1, 2, 10, 100, " + costObject + ")",
                "insert into aca_calcresult_entryentity(id, parentid, seq, type, element, subelement, submaterial, calckeycol, relaproducttype,"
                        + " relacostobject, pdendqty, pdendamount) values (" + id + "1, " + id + ", 1, 'finalResult', 0, 0, 0, 0, 'C', " + costObject
                        + ", " + qty + ", 0), (" + id + "2, " + id + ", 2, 'detail', 41, 51, 500, 70, 'C', " + costObject + ", 9, " + amount + ")");
    }

    /** A bill of a leaf account (org 2) with one row and one sub row. */
    private static void sourceBill(long id, String status, long costObject) {
        // The source figures are: quantity 200 adjusted by -50, element row amount 100 adjusted by
        // -10, and sub row quantity 10 adjusted by -2.
        sql("insert into aca_wipadjustbill(id, billno, billstatus, adjusttype, org, costcenter, costaccount, period, costobject, wipqty, adjustqty)"
                        + " values (" + id + ", 'S" + id + "', '" + status + "', 'END', 2, 2, 11, 100, " + costObject + ", 200, -50)",
                "insert into aca_wipadjustbill_entryentity(id, parentid, seq, element, subelement, wipamt, adjustamt) values"
                        + " (" + id + "1, " + id + ", 1, 41, 51, 100, -10)",
                "insert into aca_wipadjustbill_subentryentity(id, parentid, seq, submaterial, subsubelement, submatqty, submatadjqty,"
                        + " submatamt, submatadjamt) values (" + id + "2, " + id + "1, 1, 500, 51, 10, -2, 100, -10)");
    }

    private static DynamicObjectCollection bills(String fields, long org) {
        // Dotted fields with an alias read entry and sub entry values into the result rows.
        // Ordering by bill number keeps the number list check stable.
        return QueryServiceHelper.query("aca_wipadjustbill", fields, new QFilter[]{new QFilter("org", "=", org)}, "billno");
    }

    @Test
    void groupImportCopiesLeafBillsRebuiltFromThisOrgsResults() {
        // Bills 1 and 2 are status C and bill 3 is status A, all three in org 2 under account 11.
        sourceBill(1, "C", 300);
        sourceBill(2, "C", 301);
        sourceBill(3, "A", 300);
        // X9 already sits in org 1 under account 99. It is not counted and sorts after the WA
        // numbers.
        sql("insert into aca_wipadjustbill(id, billno, billstatus, adjusttype, org, costaccount, period, costobject) values (9, 'X9', 'C', 'END', 1, 99, 100, 300)");
        Map<String, String> result = WipAdjustHelper.importCropDataForNew(1L, 10L, null, 100L, "END");
        // Two bills are added, and they sort ahead of X9.
        assertEquals("2", result.get("count"));
        DynamicObjectCollection bills = bills("billno,billstatus,costobject,costaccount,wipqty,adjustqty,auditor,"
                + "entryentity.adjustamt adjustamt,entryentity.subentryentity.submatadjqty submatadjqty,entryentity.subentryentity.lot lot", 1L);
        assertEquals(List.of("WA0001", "WA0002", "X9"), bills.stream().map(b -> b.getString("billno")).collect(Collectors.toList()));
        DynamicObject copied = bills.stream().filter(b -> b.getLong("costobject") == 300L).findFirst().get();
        assertEquals("C", copied.getString("billstatus"));
        // The copy moves to group account 10 and records user 7 from setUp as auditor.
        assertEquals(10L, copied.getLong("costaccount"));
        assertEquals(7L, copied.getLong("auditor"));
        // Figures are rebuilt from org 1's result: quantity 180 replaces 200. The adjustments
        // match the source ones scaled by this org's figure over the source's: -50 × 180/200 =
        // -45, -10 × 90/100 = -9 and -2 × 9/10 = -1.8.
        assertEquals(0, new BigDecimal("180").compareTo(copied.getBigDecimal("wipqty")));
        assertEquals(0, new BigDecimal("-45").compareTo(copied.getBigDecimal("adjustqty")));
        assertEquals(0, new BigDecimal("-9").compareTo(copied.getBigDecimal("adjustamt")));
        assertEquals(0, new BigDecimal("-1.8").compareTo(copied.getBigDecimal("submatadjqty")));
        assertEquals("L1", copied.getString("lot"));
        // Cost object 301 has no result in org 1, and its copy stays at status A instead of C.
        DynamicObject withoutResult = bills.stream().filter(b -> b.getLong("costobject") == 301L).findFirst().get();
        assertEquals("A", withoutResult.getString("billstatus"));

        // A second run into account 10 copies nothing and returns a tip, while importing into
        // account 11 returns no tip.
        Map<String, String> again = WipAdjustHelper.importCropDataForNew(1L, 10L, null, 100L, "END");
        assertEquals("0", again.get("count"));
        assertTrue(again.get("tip").contains("期末在产品调整单"));
        assertNull(WipAdjustHelper.importCropDataForNew(1L, 11L, null, 100L, "END").get("tip"));
    }

    @Test
    void schemeImportZeroesSelectedCostObjectsAndRefusesDuplicates() {
        // Importing only cost object 300 by scheme builds one bill, saved as WA0001 with status C.
        Map<String, String> result = WipAdjustHelper.wipAdjustBillSchemeImport(1L, 10L, "END", new HashSet<>(Set.of(300L)));
        assertEquals("1", result.get("count"));
        DynamicObject bill = bills("billno,billstatus,wipqty,adjustqty,afteradjustqty,entryentity.adjustamt adjustamt,"
                + "entryentity.subentryentity.submatadjqty submatadjqty,entryentity.subentryentity.lot lot", 1L).get(0);
        assertEquals("WA0001", bill.getString("billno"));
        assertEquals("C", bill.getString("billstatus"));
        // The adjustments cancel the whole result. Quantity 180 goes to -180, leaving 0 after
        // adjustment. Amount 90 goes to -90, sub row quantity 9 goes to -9, and the lot L1 comes
        // from calc key 70.
        assertEquals(0, new BigDecimal("-180").compareTo(bill.getBigDecimal("adjustqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("afteradjustqty")));
        assertEquals(0, new BigDecimal("-90").compareTo(bill.getBigDecimal("adjustamt")));
        assertEquals(0, new BigDecimal("-9").compareTo(bill.getBigDecimal("submatadjqty")));
        assertEquals("L1", bill.getString("lot"));

        // Repeating the import builds nothing and, unlike a repeated copy import, gives no tip.
        Map<String, String> duplicate = WipAdjustHelper.wipAdjustBillSchemeImport(1L, 10L, "END", new HashSet<>(Set.of(300L)));
        assertEquals("0", duplicate.get("count"));
        assertNull(duplicate.get("tip"));
        assertEquals(1, bills("id", 1L).size());
    }

    @Test
    void schemeImportBySystemParameterReplacesEarlierBillsButKeepsVoucheredOnes() {
        calcResult(2, 301, "4", "40");
        // Account 10 switches to cost-center process costing, and an end WIP handling parameter is
        // set. Org 1 gets earlier bills OLD300, with a blank voucher number, and OLD301, with
        // voucher V-7. Process result 3 gives cost object 303 end quantity 6 in cost center 3.
        sql("update cal_bd_costaccount set processcostmode = 'costcenter' where id = 10",
                "insert into cad_sysparam(id, org, costaccount, endwipabnormalhandling) values (1, 1, 10, 'WIP_QTY_NOT_ZERO_AMT_ZERO')",
                "insert into aca_wipadjustbill(id, billno, billstatus, adjusttype, org, costcenter, costaccount, period, costobject, vouchernum) values"
                        + " (1, 'OLD300', 'C', 'END', 1, 2, 10, 100, 300, ' '), (2, 'OLD301', 'C', 'END', 1, 2, 10, 100, 301, 'V-7')",
                "insert into aca_calcresult(id, org, costcenter, costaccount, period, costobject) values (3, 1, 2, 10, 100, 303)",
                "insert into aca_calcresult_processentry(id, parentid, seq, pctype, pcelement, pcsubelement, pcsubmaterial, pcrelacostobject) values"
                        + " (31, 3, 1, 'finalResult', 0, 0, 0, 303), (32, 3, 2, 'detail', 41, 51, 500, 303)",
                "insert into aca_calcresult_processsubentry(id, parentid, seq, pcsendqty, pcsendamt, pcsprocessentryid, pcscostcenter) values"
                        + " (33, 31, 1, 6, 0, 80, 3), (34, 32, 1, 6, 60, 80, 3)",
                "insert into aca_calcresult_entryentity(id, parentid, seq, type, relacostobject, pdendqty, pdendamount) values (35, 3, 1, 'finalResult', 303, 6, 0)");
        // A null cost object set leaves the choice to the system parameter. The vouchered OLD301
        // is reported in voucherBillNos.
        Map<String, String> result = WipAdjustHelper.wipAdjustBillSchemeImport(1L, 10L, "END", null);
        assertEquals("OLD301", result.get("voucherBillNos"));
        DynamicObjectCollection bills = bills("billno,costobject,pccostcenter,billstatus", 1L);
        Set<String> billnos = bills.stream().map(b -> b.getString("billno")).collect(Collectors.toSet());
        // Three bill numbers remain: OLD301 plus two new ones, with OLD300 replaced. The bill of
        // 303 takes cost center 3 from its process sub entry.
        assertEquals(3, billnos.size());
        assertTrue(billnos.contains("OLD301") && !billnos.contains("OLD300"), billnos.toString());
        assertEquals(3L, bills.stream().filter(b -> b.getLong("costobject") == 303L).findFirst().get().getLong("pccostcenter"));
        assertEquals("2", result.get("count"));
        // Cost object 301 gets no bill besides OLD301.
        assertFalse(bills.stream().anyMatch(b -> b.getLong("costobject") == 301L && !"OLD301".equals(b.getString("billno"))));
    }

    @Test
    void missingCodeRuleGivesTheTipAndNoBill() {
        // Without a code rule, scheme import saves nothing and returns a tip about the code rule.
        sql("delete from bos_coderule");
        Map<String, String> result = WipAdjustHelper.wipAdjustBillSchemeImport(1L, 10L, "END", new HashSet<>(Set.of(300L)));
        assertTrue(result.get("tip").contains("编码规则"));
        assertTrue(bills("id", 1L).isEmpty());
    }
}

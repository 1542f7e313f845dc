/*
 * Checks the figures the helpers read. These are WipCostCheckHelper's material check map,
 * WipAdjustHelper's per-cost-object figures for START and END with and without process costing,
 * the JSON splitting a row into sub items, the ratio split of an adjustment, and some bill and
 * account lookups. setUp gives periods 99 and 100, with 100 the current period of account 10.
 * Account 10's policy calculates by cost element and its calc keys are material and lot.
 * calcResult adds cost object 300's result in a chosen period.
 */
package kd.macc.aca.common.helper;

import static kd.macc.aca.common.helper.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/** The figures read from calculation results and adjust bills. */
class WipAdjustReadingTest {

    @BeforeEach
    void setUp() {
        TestDb.reset(7L);
        sql("insert into bd_period(id, begindate, enddate) values (99, '2026-02-01 00:00:00', '2026-02-28 00:00:00'),"
                        + " (100, '2026-03-01 00:00:00', '2026-03-31 00:00:00')",
                "insert into cal_sysctrlentity(id, org) values (1, 1)",
                "insert into cal_sysctrlentity_entry(id, parentid, seq, costaccount, currentperiod) values (1, 1, 1, 10, 100)",
                "insert into cal_bd_calpolicy(id, calbycostelement) values (90, true)",
                "insert into cal_bd_costaccount(id, name, calpolicy) values (10, 'A', 90), (11, 'B', 0)",
                "insert into cal_bd_costaccount_calckeyentry(id, parentid, seq, keycol) values (1, 10, 1, 'material'), (2, 10, 2, 'lot')",
                "insert into cad_subelement(id, type) values (51, '1'), (52, '4')",
                "insert into cad_calckeycol(id, lot) values (70, 'L1')",
                "insert into cad_costobject(id, producttype) values (300, 'C')",
                "insert into cad_processentry(id, processseq, oprno) values (80, '10', '0010'), (81, '20', '0020')");
    }

    /** A calculation result of cost object 300: final row, a material row with sub detail, a row without sub-element, a labour row. */
    private static void calcResult(long id, long period, String pdendqty) {
        // The final row holds the end quantity with end adjustment 1. The material row (element
        // 41, sub-element 51, material 500, calc key 70) holds the same quantity, amount 100 and
        // adjustment 10. A row of element 41 without a sub-element holds 7, and a labour row of
        // sub-element 52 holds 30. The material row's sub details, 60 and 39.99, total 99.99,
        // which is 0.01 short of 100.
        sql("insert into aca_calcresult(id, org, costcenter, costaccount, period, costobject) values (" + id + ", 1, 2, 10, " + period + ", 300)",
                "insert into aca_calcresult_entryentity(id, parentid, seq, type, element, subelement, submaterial, calckeycol, relaproducttype,"
                        + " pdendqty, endadjqty, pdendamount, endadjamt) values"
                        + " (" + id + "1, " + id + ", 1, 'finalResult', 0, 0, 0, 0, 'C', " + pdendqty + ", 1, 0, 0),"
                        + " (" + id + "2, " + id + ", 2, 'detail', 41, 51, 500, 70, 'C', " + pdendqty + ", 1, 100, 10),"
                        + " (" + id + "3, " + id + ", 3, 'detail', 41, 0, 0, 0, 'C', 0, 0, 7, 0),"
                        + " (" + id + "4, " + id + ", 4, 'detail', 42, 52, 0, 0, 'C', 0, 0, 30, 0)",
                "insert into aca_calcresult_subdetail(id, parentid, seq, selement, ssubelement, spdendamt, spdendadjamt) values"
                        + " (" + id + "5, " + id + "2, 1, 41, 61, 60, 4), (" + id + "6, " + id + "2, 2, 41, 62, 39.99, 6)");
    }

    @Test
    void wipMaterialCheckAddsOpeningStartAdjustmentsAndConfirmedAllocation() {
        calcResult(1, 99, "10");
        // Only W1 is both status C and START; W2 is status A and W3 is END. Allocation 1 has
        // status '2' and allocation 2 has status '1'.
        sql("insert into aca_wipadjustbill(id, billno, billstatus, adjusttype, org, costaccount, period) values"
                        + " (1, 'W1', 'C', 'START', 1, 10, 100), (2, 'W2', 'A', 'START', 1, 10, 100), (3, 'W3', 'C', 'END', 1, 10, 100)",
                "insert into aca_wipadjustbill_entryentity(id, parentid, seq) values (11, 1, 1), (21, 2, 1), (31, 3, 1)",
                "insert into aca_wipadjustbill_subentryentity(id, parentid, seq, submaterial, submatadjqty, submatadjamt) values"
                        + " (12, 11, 1, 500, 3, 30), (22, 21, 1, 500, 100, 100), (32, 31, 1, 500, 100, 100)",
                "insert into aca_matalloc(id, org, costaccount, period, allocstatus, appnum, material, useqty, useamount) values"
                        + " (1, 1, 10, 100, '2', 'aca', 500, 5, 50), (2, 1, 10, 100, '1', 'aca', 500, 100, 100)");
        // 19 is period 99's end quantity 10 plus its end adjustment 1, plus W1's 3, plus
        // allocation 1's 5. The amount 190 is 100 + 10 + 30 + 50 in the same way, so W2, W3 and
        // allocation 2 are left out.
        Map<String, BigDecimal> qty = WipCostCheckHelper.loadWipMatCheckQtyMap(1L, null, 10L, null, "qty");
        assertEquals(0, new BigDecimal("19").compareTo(qty.get("500@0@0")), qty.toString());
        Map<String, BigDecimal> amount = WipCostCheckHelper.loadWipMatCheckQtyMap(1L, null, 10L, null, "amount");
        assertEquals(0, new BigDecimal("190").compareTo(amount.get("500@0@0")), amount.toString());
        // Account 11 and a null org both give null, not an empty map.
        assertNull(WipCostCheckHelper.loadWipMatCheckQtyMap(1L, null, 11L, null, "qty"));
        assertNull(WipCostCheckHelper.loadWipMatCheckQtyMap(null, null, 10L, null, "qty"));
    }

    @Test
    void calcResultFiguresComeFromThePeriodOfTheAdjustType() {
        // There is one result per period, so the quantity shows which period was read: 5 for
        // period 99, 8 for period 100.
        calcResult(1, 99, "5");
        calcResult(2, 100, "8");
        Map<String, Map<String, Object>> end = WipAdjustHelper.getCostObjectRelInfo(1L, 10L, Set.of(300L), 100L, "END", false);
        Map<String, Object> info = end.get("300");
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) info.get("pdendqty")));
        assertEquals(2L, info.get("costcenter"));
        // Keys are the sub-element followed by @, and the row without a sub-element gives no key.
        assertEquals(Set.of("51@", "52@"), info.get("subelementSet"));
        List<Map<String, Object>> subs = ((Map<String, List<Map<String, Object>>>) info.get("subMap")).get("51@");
        assertEquals(1, subs.size());
        assertEquals("L1", subs.get(0).get("lot"));
        // The lot L1 comes from calc key 70. With the last flag false, no subitemjson is built.
        assertNull(subs.get(0).get("subitemjson"));
        // A START bill in period 100 reads period 99's result. A START in period 99 finds no
        // earlier result and gives an empty map.
        Map<String, Object> start = WipAdjustHelper.getCostObjectRelInfo(300L, bill(100), "START", false);
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) start.get("pdendqty")));
        assertTrue(WipAdjustHelper.getCostObjectRelInfo(1L, 10L, Set.of(300L), 99L, "START", false).isEmpty());
    }

    @Test
    void subItemJsonSplitsTheRowAndPutsTheDifferenceOnTheLargestItem() {
        calcResult(2, 100, "8");
        Map<String, Object> info = WipAdjustHelper.getCostObjectRelInfo(300L, bill(100), "END", true);
        String json = (String) ((Map<String, List<Map<String, Object>>>) info.get("subMap")).get("51@").get(0).get("subitemjson");
        Map<Long, WipAdjustSubItem> items = new HashMap<>();
        JSON.parseArray(json, WipAdjustSubItem.class).forEach(item -> items.put(item.getSsubelement(), item));
        // The sub details total 99.99 against the row's 100, so the 0.01 goes to the larger item
        // 61: 60 + 0.01 = 60.01. With its adjustment 4, item 61's after-adjust amount is 64.01,
        // while item 62 keeps 39.99.
        assertEquals(0, new BigDecimal("60.01").compareTo(items.get(61L).getSwipamt()));
        assertEquals(0, new BigDecimal("64.01").compareTo(items.get(61L).getSafteradjustamt()));
        assertEquals(0, new BigDecimal("39.99").compareTo(items.get(62L).getSwipamt()));
    }

    @Test
    void subItemJsonOfAMaterialRowWithoutSubDetailIsTheRowItself() {
        calcResult(2, 100, "8");
        sql("insert into cad_subelement(id, type) values (53, '1')",
                "insert into aca_calcresult_entryentity(id, parentid, seq, type, element, subelement, submaterial, calckeycol, relaproducttype,"
                        + " pdendqty, endadjqty, pdendamount, endadjamt) values (27, 2, 5, 'detail', 43, 53, 501, 0, 'C', 1, 0, 50, 3)");
        // Row 27 (material 501, sub-element 53) has no sub detail, so its JSON holds one item
        // built from the row: element 43, amount 50, and after adjustment 50 + 3 = 53.
        Map<String, Object> info = WipAdjustHelper.getCostObjectRelInfo(300L, bill(100), "END", true);
        String json = (String) ((Map<String, List<Map<String, Object>>>) info.get("subMap")).get("53@").get(0).get("subitemjson");
        List<WipAdjustSubItem> items = JSON.parseArray(json, WipAdjustSubItem.class);
        assertEquals(1, items.size(), json);
        assertEquals(43L, items.get(0).getSelement());
        assertEquals(53L, items.get(0).getSsubelement());
        assertEquals(0, new BigDecimal("50").compareTo(items.get(0).getSwipamt()));
        assertEquals(0, new BigDecimal("53").compareTo(items.get(0).getSafteradjustamt()));
    }

    @Test
    void processFiguresArePerProcessOrPerProcessCostCenter() {
        // The final row has quantity 4 for process entry 80 in cost center 3, and 9 for entry 81
        // in cost center 4. The material row has one entry for entry 80, with stored sub item
        // JSON.
        sql("insert into aca_calcresult(id, org, costcenter, costaccount, period, costobject) values (5, 1, 2, 10, 100, 300)",
                "insert into aca_calcresult_processentry(id, parentid, seq, pctype, pcelement, pcsubelement, pcsubmaterial, pcrelacostobject) values"
                        + " (51, 5, 1, 'finalResult', 0, 0, 0, 300), (52, 5, 2, 'detail', 41, 51, 500, 300)",
                "insert into aca_calcresult_processsubentry(id, parentid, seq, pcsendqty, pcsendadjqty, pcsendamt, pcsendadjamt,"
                        + " pcssubitemjson_tag, pcsprocessentryid, pcscostcenter) values"
                        + " (61, 51, 1, 4, 1, 0, 0, '', 80, 3), (62, 51, 2, 9, 0, 0, 0, '', 81, 4),"
                        + " (63, 52, 1, 4, 1, 50, 5, '[{\"ssubelement\":61}]', 80, 3)");
        DynamicObject model = bill(100);
        model.set("processentryid", 80L);
        model.set("processseq", "10");
        model.set("oprno", "0010");
        model.set("pccostcenter", 3L);
        Map<String, Object> process = WipAdjustHelper.getProcessCostObjectRelInfo(300L, model, "END", false, ProcessCostModeEnum.process);
        // By process, only entry 80's quantity 4 is read. The stored JSON comes back as it is even
        // with the flag false.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) process.get("pdendqty")));
        assertEquals("[{\"ssubelement\":61}]", ((Map<String, List<Map<String, Object>>>) process.get("subMap")).get("51@").get(0).get("subitemjson"));
        Map<String, Object> costCenter = WipAdjustHelper.getProcessCostObjectRelInfo(300L, model, "END", false, ProcessCostModeEnum.costcenter);
        assertEquals(Set.of("51@"), costCenter.get("subelementSet"));
        // Reading all cost objects in cost-center mode keys the results by cost object and cost
        // center, one key per cost center found in the sub entries.
        Map<String, Map<String, Object>> all = WipAdjustHelper.getProcessCostObjectRelInfo(1L, 10L, Set.of(300L), 100L, "END",
                ProcessCostModeEnum.costcenter, null);
        assertEquals(Set.of("300@3", "300@4"), all.keySet());
    }

    /**
     * An unsaved bill carrying only org 1, account 10 and the given period.
     */
    private static DynamicObject bill(long period) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill");
        bill.set("org", 1L);
        bill.set("costaccount", 10L);
        bill.set("period", period);
        return bill;
    }

    @Test
    void adjustmentIsSplitByRatioWithTheRemainderOnTheLargestRatio() {
        List<WipAdjustSubItem> items = Arrays.asList(item("1", "0"), item("1", "0"), item("1", "0"), item("3", "0"));
        // Amount 1 is spread over wip 1, 1, 1 and 3 (total 6) at scale 2. Each 1/6 rounds to 0.17,
        // and the largest item takes the rest, 1 - 0.51 = 0.49, giving an after-adjust amount of 3
        // + 0.49.
        WipAdjustHelper.calcAdjustSubItemAmt(items, BigDecimal.ONE, 2);
        assertEquals(Arrays.asList("0.17", "0.17", "0.17", "0.49"), items.stream().map(i -> i.getSadjustamt().toPlainString()).collect(java.util.stream.Collectors.toList()));
        assertEquals(0, new BigDecimal("3.49").compareTo(items.get(3).getSafteradjustamt()));
        // With existing adjustments 1 and 3, the split follows them instead of wip: 8 × 1/4 = 2
        // and 8 × 3/4 = 6.
        List<WipAdjustSubItem> adjusted = Arrays.asList(item("90", "1"), item("10", "3"));
        WipAdjustHelper.calcAdjustSubItemAmt(adjusted, new BigDecimal("8"), 2);
        assertEquals(0, new BigDecimal("2").compareTo(adjusted.get(0).getSadjustamt()));
        assertEquals(0, new BigDecimal("6").compareTo(adjusted.get(1).getSadjustamt()));
        // With all amounts zero, 100 is split evenly at 33.33, and the first item takes the extra
        // 0.01.
        List<WipAdjustSubItem> zero = Arrays.asList(item("0", "0"), item("0", "0"), item("0", "0"));
        WipAdjustHelper.calcAdjustSubItemAmt(zero, new BigDecimal("100"), 2);
        assertEquals(0, new BigDecimal("33.34").compareTo(zero.get(0).getSadjustamt()));
    }

    private static WipAdjustSubItem item(String wip, String adjust) {
        WipAdjustSubItem item = new WipAdjustSubItem();
        item.setSwipamt(new BigDecimal(wip));
        item.setSadjustamt(new BigDecimal(adjust));
        return item;
    }

    @Test
    void adjustBillLookups() {
        // Start standard cost marks account 10 as init and 11 as not. Cost adjust bill 1 is status
        // C with voucher V1, and bill 2 is status A without one.
        sql("insert into sca_startstdcost(id, org, appnum) values (1, 1, 'aca')",
                "insert into sca_startstdcost_entryentity(id, parentid, seq, costaccount, isinit) values (1, 1, 1, 10, true), (2, 1, 2, 11, false)",
                "insert into cal_costadjust_subentity(id, billno, billstatus, isvoucher, vouchernum) values (1, 'CA1', 'C', true, 'V1'), (2, 'CA2', 'A', false, '')");
        assertEquals(List.of(10L), WipAdjustHelper.getCostAccount(1L, "aca").stream().map(r -> r.getLong("costaccountid")).collect(java.util.stream.Collectors.toList()));
        Map<Long, DynamicObject> bills = WipAdjustHelper.getIdAndAjustMap(Set.of(1L, 2L));
        assertEquals("V1", bills.get(1L).getString("vouchernum"));
        assertTrue(bills.get(1L).getBoolean("isvoucher"));
        assertEquals("A", bills.get(2L).getString("billstatus"));
        // Account 10's policy 90 calculates by cost element. Account 11's policy 0 has no row and
        // account 12 has no account row, and both give false.
        assertTrue(WipAdjustHelper.getCostElementByCostAccount(10L));
        assertFalse(WipAdjustHelper.getCostElementByCostAccount(11L));
        assertFalse(WipAdjustHelper.getCostElementByCostAccount(12L));
        // A BigDecimal comes back unchanged, while the Integer 10 gives ZERO.
        assertEquals(BigDecimal.TEN, WipAdjustHelper.getOrZero(BigDecimal.TEN));
        assertEquals(BigDecimal.ZERO, WipAdjustHelper.getOrZero(10));
    }
}

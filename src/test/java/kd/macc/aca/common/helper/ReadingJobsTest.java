/*
 * Checks the read-only lookups of the aca helpers against rows inserted through TestDb.sql after
 * each TestDb.reset(7L), with user 7 as the current user. It covers the alloc enum, closed
 * manufacturing orgs, started cost accounts, current periods, voucher lookups, saved filter
 * settings and duplicate adjustment bills.
 */
package kd.macc.aca.common.helper;

import static kd.macc.aca.common.helper.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.enums.AcaAllocEnum;

/** The lookups, on rows put into the stand-in's database. */
class ReadingJobsTest {

    @BeforeEach
    void setUp() {
        TestDb.reset(7L);
    }

    @Test
    void allocEnumGivesFirstConstantOfValueAndRefusesUnknownOne() {
        // getEnumByValue returns the first constant with the given value; a value that no constant
        // has throws KDBizException.
        assertSame(AcaAllocEnum.ALLOCSTATUS_ALLOC, AcaAllocEnum.getEnumByValue("1"));
        assertSame(AcaAllocEnum.ASSIST_PRODUCT_ALLOC, AcaAllocEnum.getEnumByValue("B"));
        assertEquals("已分配", AcaAllocEnum.getEnumByValue("1").getName());
        assertThrows(KDBizException.class, () -> AcaAllocEnum.getEnumByValue("Z"));
    }

    @Test
    void closedManufacturingOrgsAreThoseOfThePeriodAndOfTheUser() {
        // Orgs 2 and 3 both belong to accounting org 1; user 7 may use org 2 and user 8 may use
        // org 3, and both are closed in period 100.
        sql("insert into bos_org(id, accountorg) values (1, 0), (2, 1), (3, 1)",
                "insert into perm_userorg(id, user, org, appnum) values (1, 7, 2, 'aca'), (2, 8, 3, 'aca')",
                "insert into aca_closeaccounttable(id, calorg, manuorg, costaccount, closeperiod) values (1, 1, 2, 10, 100), (2, 1, 3, 10, 100)");
        // With a null manufacturing org, only the closed orgs the current user may use are
        // returned, here org 2.
        assertEquals(List.of(2L), AcaCloseAccountHelper.isCloseAccount(1L, 10L, (Long) null, 100L, "aca_wipadjustbill"));
        // An explicit org is checked as given, even one user 7 has no permission for.
        assertEquals(List.of(3L), AcaCloseAccountHelper.isCloseAccount(1L, 10L, 3L, 100L, "aca_wipadjustbill"));
        // An empty set returns every closed org of the period, with no user filter.
        assertEquals(Set.of(2L, 3L), new HashSet<>(AcaCloseAccountHelper.isCloseAccount(1L, 10L, Collections.emptySet(), 100L)));
        assertEquals(List.of(3L), AcaCloseAccountHelper.isCloseAccount(1L, 10L, Set.of(3L), 100L));
        // If nothing is closed for the period, the result is null rather than an empty list.
        assertNull(AcaCloseAccountHelper.isCloseAccount(1L, 10L, Set.of(2L), 101L));
    }

    @Test
    void startedCostAccountsFollowTheFilters() {
        // Account 11 is the main account. Account 10 is initialized on both aca start bills;
        // account 12 is uninitialized on the aca bill and initialized only on the sca bill.
        sql("insert into cal_bd_costaccount(id, name, number, calorg, enable, status, ismainaccount) values"
                        + " (10, 'A', '01', 1, true, 'C', false), (11, 'B', '02', 1, true, 'C', true), (12, 'C', '03', 1, true, 'C', false)",
                "insert into sca_startstdcost(id, billno, org, appnum) values (1, 'S1', 1, 'aca'), (2, 'S2', 1, 'aca'), (3, 'S3', 1, 'sca')",
                "insert into sca_startstdcost_entryentity(id, parentid, seq, costaccount, isinit, isenabled) values"
                        + " (1, 1, 1, 10, true, true), (2, 2, 1, 11, true, true), (3, 2, 2, 10, true, true), (4, 1, 2, 12, false, true), (5, 3, 1, 12, true, true)");
        // Account 12 is left out for org 1 because its initialized entry is on an sca bill.
        assertEquals(Set.of(10L, 11L), QueryServiceHelper.query("cal_bd_costaccount", "id",
                        new QFilter[]{AcaCostAccountHelper.getInitCostAccountIdsFilter(1L)}).stream().map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toSet()));
        assertTrue(QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{AcaCostAccountHelper.getInitCostAccountIdsFilter(2L)}).isEmpty());
        DynamicObjectCollection started = AcaCostAccountHelper.getCostAccountCollection("1");
        // There is one row per initialized aca entry, so 10 appears twice, with 11 first.
        assertEquals(Arrays.asList(11L, 10L, 10L), started.stream().map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toList()));
        assertEquals(11L, AcaCostAccountHelper.getCostAccountByAccoutOrgId(1L));
        // The combo list merges duplicates into two items, and the first caption is account 11's
        // name.
        assertEquals(2, AcaCostAccountHelper.getCostAccountItems("1").size());
        ComboItem first = AcaCostAccountHelper.getCostAccountItems("1").get(0);
        assertEquals("B", first.getCaption().getLocaleValue());
        assertEquals(12L, AcaCostAccountHelper.getUnInitCostAccountCollection("1").get(0).getLong("id"));
        // This count includes the uninitialized entry for account 12 as well as the three
        // initialized aca entries.
        assertEquals(3, AcaCostAccountHelper.getEndInitCostAccountCollection(1L).size());
        assertTrue(AcaCostAccountHelper.isInited(12L, "sca"));
        // Whether an account is initialized depends on the application.
        assertFalse(AcaCostAccountHelper.isInited(12L, "aca"));
        assertEquals(11L, AcaCostAccountHelper.getCostAccountsByOrgId(1L, "aca"));
        assertEquals(11L, AcaCostAccountHelper.getCostAccountByAccoutOrg(1L, "aca"));
        sql("update cal_bd_costaccount set ismainaccount = false");
        // With no main account the lookup returns 0L, not null.
        assertEquals(0L, AcaCostAccountHelper.getCostAccountByAccoutOrg(1L, "aca"));
    }

    @Test
    void currentPeriodOfCostAccount() {
        sql("insert into bd_period(id, begindate, enddate) values (100, '2026-03-01 00:00:00', '2026-03-31 00:00:00')",
                "insert into cal_sysctrlentity(id, org) values (1, 1)",
                "insert into cal_sysctrlentity_entry(id, parentid, seq, costaccount, currentperiod) values (1, 1, 1, 10, 100)");
        // The account id is passed as a string, and the current period id comes back as a Long.
        assertEquals(100L, AcaCostAccountHelper.getCurrentPeriodByCostAccountId("10"));
        assertEquals(Timestamp.valueOf("2026-03-01 00:00:00"), AcaCostAccountHelper.getCurrentPeriodStartDateByCostAccountId(10L));
        // An account with no control entry gives null for both the period and its start date.
        assertNull(AcaCostAccountHelper.getCurrentPeriodByCostAccountId("11"));
        assertNull(AcaCostAccountHelper.getCurrentPeriodStartDateByCostAccountId(11L));
    }

    @Test
    void billsWithFinanceVoucherAreFound() {
        // Bill 501 is the only one with the finance-voucher flag set and data type B; 502 has no
        // flag, 503 has type A, and 504 is not asked for.
        sql("insert into cal_costrecord_subentity(id, bizbillid, isfivoucher, datatype) values"
                + " (1, 501, true, 'B'), (2, 502, false, 'B'), (3, 503, true, 'A'), (4, 504, true, 'B')");
        assertEquals(List.of(501L), VoucherHelper.getExistVoucherBillIds(List.of(501L, 502L, 503L)));
        assertTrue(VoucherHelper.getExistVoucherBillIds(Collections.emptyList()).isEmpty());
    }

    @Test
    void filterSettingIsSavedPerUserAndTypeAndOverwritten() {
        FilterCondition condition = new FilterCondition();
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("costobject.number");
        row.setCompareType("67");
        row.setValue(List.of("CO-1"));
        condition.getFilterRow().add(row);
        // The second save for user 7 and type END replaces the first, and user 8 saves text that
        // is not JSON.
        WipAdjustFilterSaveHelper.saveFilterConfig(7L, "END", "{\"filterRow\":[]}");
        WipAdjustFilterSaveHelper.saveFilterConfig(7L, "END", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(condition));
        WipAdjustFilterSaveHelper.saveFilterConfig(8L, "END", "not json");
        assertEquals(condition, WipAdjustFilterSaveHelper.loadFilterCondition(7L, "END"));
        // There is one stored row per user and type, so overwriting added no row.
        assertEquals(2, QueryServiceHelper.query("aca_wipadjustfiltersave", "id", null).size());
        // A stored setting that cannot be parsed loads as null.
        assertNull(WipAdjustFilterSaveHelper.loadFilterCondition(8L, "END"));
        assertNull(WipAdjustFilterSaveHelper.loadFilterConfig(7L, "START"));
        // A type with nothing saved, or a null user, gives null.
        assertNull(WipAdjustFilterSaveHelper.loadFilterConfig(null, "END"));
    }

    @Test
    void duplicateAdjustBillIsAnotherBillWithTheSameKeys() {
        sql("insert into aca_wipadjustbill(id, billno, adjusttype, org, costcenter, costaccount, period, costobject) values"
                + " (1, 'W1', 'END', 1, 2, 10, 100, 300)");
        // Another bill number with the same adjustment type, org, cost center, account, period and
        // cost object counts as a duplicate.
        assertTrue(WipAdjustHelper.isExistCostObject("END", 1L, 2L, 10L, 100L, 300L, "W2"));
        // The bill with the same number is excluded, so a bill never counts as its own duplicate.
        assertFalse(WipAdjustHelper.isExistCostObject("END", 1L, 2L, 10L, 100L, 300L, "W1"));
        // A different adjustment type is not a duplicate.
        assertFalse(WipAdjustHelper.isExistCostObject("START", 1L, 2L, 10L, 100L, 300L, "W2"));
    }
}

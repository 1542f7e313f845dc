/*
 * Runs AcaCalcMutexHelper locks, MfgFeeBillToAllocHelper.generateAlloc and VoucherHelper against
 * rows inserted through TestDb.sql, starting each test from TestDb.reset(7L). The lock tests
 * switch the current user through RequestContext to act as different runs competing for the same
 * cost account, factory key or cost type. A null result from a lock call means it succeeded; a
 * string is the refusal message.
 */
package kd.macc.aca.common.helper;

import static kd.macc.aca.common.helper.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Period-end locks, fee bills to allocation bills, voucher parameters and write-back. */
class LockAndBillJobsTest {

    /**
     * All lock tests use the period-end lock type.
     */
    private static final String PDEND = AcaCalcMutexHelper.PDEND;

    @BeforeEach
    void setUp() {
        TestDb.reset(7L);
    }

    private static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /**
     * This builds the message returned when a held lock belongs to a named account or cost type,
     * by formatting the PDEND template with that name.
     */
    private static String tip(String name) {
        return String.format(AcaCalcMutexHelper.getErrTips(PDEND), name);
    }

    @Test
    void periodEndLockRefusesAnotherUserUntilReleased() {
        // Book A points to cost type 20, which getCostTypeIdBy and the cost type checks below use;
        // Book B has none.
        sql("insert into cal_bd_costaccount(id, name, costobject) values (10, 'Book A', 20), (11, 'Book B', 0)",
                "insert into cad_costtype(id, name) values (20, 'Type X')");
        // The cost type id comes back as a string.
        assertEquals("20", AcaCalcMutexHelper.getCostTypeIdBy(10L));
        assertNull(AcaCalcMutexHelper.checkMutexAndLock(PDEND, false, 10L, null));
        // Account 11 is locked with the factory keys F1 and F2.
        assertNull(AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F1,F2"));
        user(8L);
        // Another user gets the plain template without a name, both for the whole account and for
        // the factory-keyed lock.
        assertEquals(AcaCalcMutexHelper.getErrTips(PDEND), AcaCalcMutexHelper.checkMutexAndLock(PDEND, false, 10L, null));
        assertEquals(AcaCalcMutexHelper.getErrTips(PDEND), AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F1,F2"));
        // The set-based checks name the account that is already held.
        assertEquals(tip("Book A"), AcaCalcMutexHelper.checkAndRequireXMutexAll(PDEND, Set.of(10L)));
        assertEquals(tip("Book B"), AcaCalcMutexHelper.enableReentrantAll(PDEND, Set.of(11L)));
        user(7L);
        // Only the owner, user 7, releases, and each release uses the same arguments as the lock
        // it undoes.
        AcaCalcMutexHelper.releaseMuteInFinally(PDEND, false, 10L, null);
        AcaCalcMutexHelper.releaseMuteInFinally(PDEND, true, 11L, "F1,F2");
        // After the release, user 7 locks cost type 20 itself.
        assertNull(AcaCalcMutexHelper.checkAndRequireXMutex(PDEND, 20L));
        user(8L);
        // User 8 is refused, and the message names the cost type.
        assertEquals(tip("Type X"), AcaCalcMutexHelper.enableReentrant(PDEND, Set.of(20L)));
        assertNull(AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F1,F2"));
        // User 7 still holds cost type 20, yet user 8 can still lock account 10, which belongs to
        // that type.
        assertNull(AcaCalcMutexHelper.checkAndRequireXMutexAll(PDEND, Set.of(10L)));
    }

    @Test
    void failedAllOrNothingLockReleasesWhatItTook() {
        // User 7 holds account 11 before user 8 asks for both accounts.
        assertNull(AcaCalcMutexHelper.checkAndRequireXMutex(PDEND, 11L));
        user(8L);
        // LinkedHashSet keeps the order, so 10 is taken first, then 11 fails and the whole request
        // fails.
        assertFalse(AcaCalcMutexHelper.requireXMutex(PDEND, new LinkedHashSet<>(Arrays.asList(10L, 11L))));
        user(9L);
        // User 9 can take 10, so the failed request released the lock it had taken on 10.
        assertNull(AcaCalcMutexHelper.enableReentrant(PDEND, 10L));
        // Account 11 is still held by user 7.
        assertNotNull(AcaCalcMutexHelper.enableReentrant(PDEND, 11L));
    }

    @Test
    void factoryKeyHeldByAnotherRunRefusesTheLock() {
        assertNull(AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F1"));
        user(8L);
        // A different factory key on the same account does not conflict, so user 8 succeeds.
        assertNull(AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F2"));
        user(7L);
        AcaCalcMutexHelper.releaseMuteInFinally(PDEND, true, 11L, "F1");
        user(9L);
        // F2 is still held by user 8 after F1 is released, so user 9 is refused.
        assertEquals(AcaCalcMutexHelper.getErrTips(PDEND), AcaCalcMutexHelper.checkMutexAndLock(PDEND, true, 11L, "F2"));
        user(10L);
        // The number passed is the hash code of the text "11"; the factory-keyed locks on account
        // 11 do not hold a lock under it.
        assertNull(AcaCalcMutexHelper.enableReentrant(PDEND, "11".hashCode()));
    }

    @Test
    void auditedFeeBillsBecomeAllocationBills() {
        // Cost centers 2 and 3 share org duty 1, and cost center 4 has duty 4. FB1 goes to cost
        // object 300, FB2 and FB3 go to other cost centers, FB5 has status A, and FB6 has two
        // entries.
        sql("insert into bos_org_duty(id, number) values (1, '1'), (4, '4')",
                "insert into bos_costcenter(id, orgduty) values (2, 1), (3, 1), (4, 4)",
                "insert into aca_mfgfeebill(id, billno, billstatus, allocmold, org, costaccount, period, costcenter, totalamount) values"
                        + " (1, 'FB1', 'C', 'C', 1, 10, 100, 2, 100), (2, 'FB2', 'C', 'B', 1, 10, 100, 2, 200), (3, 'FB3', 'C', 'B', 1, 10, 100, 2, 300),"
                        + " (5, 'FB5', 'A', 'B', 1, 10, 100, 2, 500), (6, 'FB6', 'C', 'B', 1, 10, 100, 2, 600)",
                "insert into aca_mfgfeebill_mfgfeebillentry(id, parentid, seq, element, subelement, costobject, benefcostcenter) values"
                        + " (11, 1, 1, 41, 51, 300, 0), (21, 2, 1, 41, 51, 0, 3), (31, 3, 1, 41, 51, 0, 4), (51, 5, 1, 41, 51, 0, 3),"
                        + " (61, 6, 1, 41, 51, 0, 3), (62, 6, 2, 42, 52, 0, 2)");
        MfgFeeBillToAllocHelper.generateAlloc(new ArrayList<>(List.of(1L, 2L, 3L, 5L, 6L)));

        // allocBill gives one row per bill entry; the cost-object bill takes its number from the
        // fee bill's number plus "_1".
        DynamicObject co = allocBill("aca_mfgfeeallocco", 1L).get(0);
        assertEquals("FB1_1", co.getString("billno"));
        assertEquals("2", co.getString("allocstatus"));
        // The allocator is the current user set by TestDb.reset(7L).
        assertEquals(7L, co.getLong("allocor"));
        // compareTo is used so that a different scale of the stored amount does not fail the
        // check.
        assertEquals(0, new BigDecimal("100").compareTo(co.getBigDecimal("allocamt")));
        assertEquals(300L, co.getLong("costobject"));
        DynamicObject direct = allocBill("aca_mfgfeealloccc", 2L).get(0);
        assertEquals("2", direct.getString("usetype"));
        assertEquals(0, new BigDecimal("200").compareTo(direct.getBigDecimal("allocamt")));
        // FB3's beneficiary cost center has a different duty, and it ends up as a cost-object bill
        // instead of a cost-center bill.
        assertEquals(1, allocBill("aca_mfgfeeallocco", 3L).size());
        assertTrue(allocBill("aca_mfgfeealloccc", 3L).isEmpty());
        DynamicObjectCollection shared = allocBill("aca_mfgfeealloccc", 6L);
        assertEquals(2, shared.size());
        // FB6 has two entries, so its bill has two rows; the first is marked use type 1 and is not
        // allocated yet.
        assertEquals("1", shared.get(0).getString("usetype"));
        assertEquals("0", shared.get(0).getString("allocstatus"));
        // FB5 has status A, so it produces no allocation bill.
        assertTrue(allocBill("aca_mfgfeealloccc", 5L).isEmpty());
        DynamicObjectCollection stamped = QueryServiceHelper.query("aca_mfgfeebill", "auditor,auditdate", null);
        // All five fee bills, including FB5, get auditor 7 and an audit date.
        assertEquals(5, stamped.stream().filter(bill -> bill.getLong("auditor") == 7L && bill.getDate("auditdate") != null).count());
    }

    @Test
    void feeBillWithoutEntriesGivesNoAllocationBill() {
        // The bill is audited but has no entry rows.
        sql("insert into aca_mfgfeebill(id, billno, billstatus, allocmold, org, totalamount) values (4, 'FB4', 'C', 'B', 1, 400)");
        MfgFeeBillToAllocHelper.generateAlloc(new ArrayList<>(List.of(4L)));
        assertTrue(QueryServiceHelper.query("aca_mfgfeealloccc", "id", null).isEmpty());
    }

    private static DynamicObjectCollection allocBill(String entity, long srcBillId) {
        // The select uses entry fields, so the query gives one row per entry; costobject is added
        // only for the cost-object bill entity.
        return QueryServiceHelper.query(entity, "billno,allocstatus,usetype,allocor,entryentity.allocamt allocamt"
                + ("aca_mfgfeeallocco".equals(entity) ? ",entryentity.costobject costobject" : ""),
                new QFilter[]{new QFilter("srcbillid", "=", srcBillId)});
    }

    @Test
    void voucherParametersAreWrittenBackToCostRecords() {
        // Voucher V-1 exists in org 1, period 100 (id 900) and in org 2 (id 901); V-2 exists only
        // in period 99. Only bill 501 has a cost record.
        sql("insert into aca_matalloc(id, billno, org, costaccount, period, sourcebillid, vouchernum) values"
                        + " (1, 'MA1', 1, 10, 100, 501, 'V-1'), (2, 'MA2', 1, 10, 100, 502, 'V-2')",
                "insert into aca_finishcosttranfer(id, billno, org, costaccount, period, sourcebill, vouchernum, billtype) values"
                        + " (3, 'FT3', 1, 10, 100, 503, 'V-3', 1), (4, 'FT4', 1, 10, 100, 504, 'V-4', 0)",
                "insert into gl_voucher(id, billno, org, period) values (900, 'V-1', 1, 100), (901, 'V-1', 2, 100), (902, 'V-2', 1, 99)",
                "insert into cal_costrecord_subentity(id, bizbillid, costaccount, datatype) values (1, 501, 10, 'B')");
        // Only MA1 gets a row, matched to voucher 900 in its own org and period.
        List<Row> rows = rows(VoucherHelper.getVoucherParamDataSet("aca_matalloc", Set.of(1L, 2L), "0"));
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("MA1", 501L, 900L, "V-1"), Arrays.asList(rows.get(0).getString("billno"),
                rows.get(0).getLong("bizbillid"), rows.get(0).getLong("voucherid"), rows.get(0).getString("vouchernum")));
        // With a map argument, the voucher id is taken from the map for bill 1.
        assertEquals(900L, rows(VoucherHelper.getVoucherParamDataSet("aca_matalloc", Map.of(1L, 900L), "0")).get(0).getLong("voucherid"));
        List<Row> transfer = rows(VoucherHelper.getVoucherParamDataSet("aca_finishcosttranfer", Set.of(3L, 4L), "1"));
        assertEquals(1, transfer.size());
        // No voucher V-3 or V-4 exists, so the one transfer row has voucher id 0.
        assertEquals(0L, transfer.get(0).getLong("voucherid"));
        // An entity the helper does not handle gives null, not an empty DataSet.
        assertNull(VoucherHelper.getVoucherParamDataSet("aca_other", Set.of(1L), "0"));

        // An empty string means the write-back succeeded for every row.
        assertEquals("", VoucherHelper.writeBackVoucherToCostRecord(VoucherHelper.getVoucherParamDataSet("aca_matalloc", Set.of(1L), "0"), 10L, "0"));
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord_subentity", "voucherid,vouchernum", null);
        assertEquals(900L, record.getLong("voucherid"));
        assertEquals("V-1", record.getString("vouchernum"));
        // After this write-back, bill 501 counts as having a voucher.
        assertEquals(List.of(501L), VoucherHelper.getExistVoucherBillIds(List.of(501L)));

        String result = VoucherHelper.writeBackVoucherToCostRecord(VoucherHelper.getVoucherParamDataSet("aca_matalloc", Set.of(1L, 2L), "1"), 10L, "1");
        // Writing back again with "1" produces a message naming MA2 but not MA1, and bill 501 no
        // longer counts as having a voucher afterwards.
        assertTrue(result.contains("MA2") && !result.contains("MA1"), result);
        assertTrue(VoucherHelper.getExistVoucherBillIds(List.of(501L)).isEmpty());

        RowMeta meta = new RowMeta(new Field[]{new Field("billno", DataType.StringType), new Field("bizbillid", DataType.LongType),
                new Field("voucherid", DataType.LongType), new Field("vouchernum", DataType.StringType)});
        // A hand-built DataSet with a null bizbillid makes the write-back return a result starting
        // with "error:".
        DataSet broken = Algo.create("test").createDataSet(List.<Object[]>of(new Object[]{"MA9", null, 1L, "V-9"}).iterator(), meta);
        assertTrue(VoucherHelper.writeBackVoucherToCostRecord(broken, 10L, "0").startsWith("error:"));
    }

    private static List<Row> rows(DataSet dataSet) {
        // The rows are copied into a list so the DataSet can be counted and indexed.
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        return rows;
    }
}

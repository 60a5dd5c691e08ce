/*
 * Tests the guarantee application form in change mode, where an application is tied to an existing
 * guarantee contract. Opening with change parameters, or picking a contract, copies the contract's
 * head and entries into the form and locks some rows; switching the type to add clears them again.
 * The tests also cover the guarantee-way check, the tip listing the fields a reopened submitted
 * change alters, and the refusal to delete a guaranteed row that carries debt. setUp seeds
 * contracts 5002 to 5006, which differ in status, bizstatus and entries, plus four uses of 5002.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;

class GuaranteeApplyChangeEditTest {

    private static final String F = "gm_guaranteeapply";
    /**
     * Shared head fields for contracts and applications; the trailing comma lets the caller append
     * more keys, and keys written after HEAD replace these.
     */
    private static final String HEAD = "\"org\":100,\"amount\":1000,\"currency\":1,\"guarantee\":701,\"creditortype\":\"bank\","
            + "\"creditortext\":\"X\",\"guaranteeamount\":1000,\"begindate\":\"2026-01-01\",\"enddate\":\"2027-01-01\","
            + "\"guaranteeway\":\",1,\",\"description\":\"d\",";
    /**
     * %1$d puts the record id before a fixed digit, so row ids stay unique per record; for
     * contract 5002 the rows get ids 50021 to 50024.
     */
    private static final String ENTRIES = "\"entry_guaranteeorg\":[{\"id\":%1$d1,\"a_guaranteetype\":\"1\",\"a_guaranteeorg\":100,"
            + "\"a_guaranteeorgtext\":\"A公司\",\"a_gratio\":100,\"a_gamount\":1000}],"
            + "\"entry_guaranteedorg\":[{\"id\":%1$d2,\"b_reguaranteetype\":\"2\",\"b_guaranteedorg\":101,\"b_guaranteedorgtext\":\"B公司\"},"
            + "{\"id\":%1$d3,\"b_reguaranteetype\":\"3\",\"b_guaranteedorg\":102,\"b_guaranteedorgtext\":\"C公司\"}],"
            + "\"censureentity\":[{\"id\":%1$d4,\"ce_type\":\"1\",\"ce_ensure\":100,\"ce_ensuretext\":\"A公司\"}]";

    @BeforeEach
    void setUp() {
        Store.clear();
        Store.load("/data/sample.json");
        String future = LocalDate.now().plusDays(30).toString();
        String past = LocalDate.now().minusDays(1).toString();
        // All four uses name gdebtorg 102, the org of the C公司 guaranteed row in 5002. The expected
        // dutyamount of 710 equals 7201's 100 × 7.1 alone, so the credit-limit, expired and
        // status-A uses add nothing.
        Store.add("{\"gm_guaranteecontract\":[" + contract(5002, "C", "doing", ENTRIES) + ","
                + contract(5003, "B", "doing", "\"entry_guaranteedorg\":[{\"id\":1,\"b_guaranteedorg\":101}]") + ","
                + contract(5004, "C", "closed", "\"entry_guaranteedorg\":[{\"id\":2,\"b_guaranteedorg\":101}]") + ","
                + contract(5005, "C", "doing", "\"entry_guaranteedorg\":[{\"id\":3,\"b_guaranteedorg\":101},{\"id\":5,\"b_guaranteedorg\":102}]") + ","
                + contract(5006, "C", "doing", "\"entry_guaranteeorg\":[{\"id\":4,\"a_guaranteeorg\":102}]") + "],"
                + "\"gm_guaranteeuse\":["
                + use(7201, "C", "cfm_loanbill", 2, 100, future) + "," + use(7202, "C", "cfm_creditlimit", 1, 500, future) + ","
                + use(7203, "C", "cfm_loanbill", 1, 50, past) + "," + use(7204, "A", "cfm_loanbill", 1, 30, future) + "]}");
        Host.signIn(1L, 100L);
    }

    private static String contract(long id, String status, String biz, String entries) {
        // The entries are formatted with this contract's id, so each contract's row ids derive
        // from it.
        return "{\"id\":" + id + ",\"billno\":\"GC-" + id + "\"," + HEAD + "\"billstatus\":\"" + status
                + "\",\"bizstatus\":\"" + biz + "\",\"creator\":1," + String.format(entries, id) + "}";
    }

    private static String use(long id, String status, String type, long ccy, int balance, String end) {
        return "{\"id\":" + id + ",\"gcontract\":5002,\"billstatus\":\"" + status + "\",\"gsrcbilltype\":\"" + type
                + "\",\"gdebtorg\":102,\"gdebtcurrency\":" + ccy + ",\"gdebtbalance\":" + balance
                + ",\"gexchrate\":7.1,\"gdebtenddate\":\"" + end + "\"}";
    }

    /**
     * Opens a new application with change=true and guaContractId 5002 as show parameters, as done
     * when starting a change from a contract.
     */
    private static FormView openChange() {
        Map<String, Object> params = new HashMap<>();
        params.put("change", true);
        params.put("guaContractId", 5002L);
        return Host.openNew(F, params);
    }

    private static List<DynamicObject> rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static String caption(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).getCaption().toString();
    }

    /** Checks the form filled from contract 5002 and its locks. */
    private static void assertFilled(FormView view) {
        // The form points to contract 5002, and its text shows the contract's bill number.
        assertEquals(5002L, ((DynamicObject) view.getModel().getValue("guacontract")).getPkValue());
        assertEquals("GC-5002", view.getModel().getValue("guacontracttext"));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) view.getModel().getValue("amount")));
        assertEquals("d", view.getModel().getValue("description"));
        assertEquals(",1,", view.getModel().getValue("guaranteeway"));
        // dutyamount 710 is the converted balance of use 7201 (100 × 7.1).
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) view.getModel().getValue("dutyamount")));
        assertEquals(2, rows(view, "entry_guaranteedorg").size());
        assertEquals("C公司", rows(view, "entry_guaranteedorg").get(1).get("b_guaranteedorgtext"));
        // Copied rows get id 0 rather than the contract's row id 50023, so saving the application
        // creates new rows.
        assertEquals(0L, rows(view, "entry_guaranteedorg").get(1).getLong("id"));
        assertEquals(1, rows(view, "censureentity").size());
        // Row 0 (org 101) stays editable, while row 1 (C公司, org 102, with debt in the uses) is
        // locked, as are the guarantor org and its duty amount.
        assertTrue(view.isEnable("b_reguaranteetype", 0));
        assertFalse(view.isEnable("b_reguaranteetype", 1));
        assertFalse(view.isEnable("b_guaranteedorgtext", 1));
        assertFalse(view.isEnable("a_guaranteeorg", 0));
        assertFalse(view.isEnable("a_gdutyamount", 0));
    }

    @Test
    void openWithContractFillsAndLocks() {
        FormView view = openChange();
        assertEquals("change", view.getModel().getValue("applytype"));
        // Opened from a contract, the type and the contract cannot be changed.
        assertFalse(view.isEnable("applytype"));
        assertFalse(view.isEnable("guacontracttext"));
        assertFilled(view);
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void contractTextOffersContractsOfUserOrgsAndPickFills() {
        FormView view = Host.openNew(F, null);
        Host.enter(view, "applytype", "change");
        Host.click(view, "guacontracttext");
        // The offer includes 5001 from the sample data and excludes 5003 (status B), 5004
        // (bizstatus closed) and 5006 (only a guarantor row, org 102).
        List<Object> offered = Host.offered(view).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(5001L) && offered.contains(5002L) && offered.contains(5005L));
        assertFalse(offered.contains(5003L) || offered.contains(5004L) || offered.contains(5006L));
        // A pick with no record clears the contract and empties the copied entries.
        Host.pick(view);
        assertNull(view.getModel().getValue("guacontract"));
        assertTrue(rows(view, "entry_guaranteedorg").isEmpty());
        Host.click(view, "guacontracttext");
        Host.pick(view, 5002L);
        assertFilled(view);
        Host.click(view, "guacontracttext");
        // Picking 5005 replaces 5002's data; its row 1 is editable because no use references 5005.
        Host.pick(view, 5005L);
        assertTrue(view.isEnable("b_reguaranteetype", 1));
    }

    @Test
    void applyTypeSetsCaptionsAndSwitchClearsContract() {
        FormView view = Host.openNew(F, null);
        Host.enter(view, "applytype", "change");
        // Change mode relabels the fields for an existing contract and makes guacontract required.
        assertEquals("担保合约金额", caption(view, "amount"));
        assertEquals("限制性条款说明", caption(view, "description"));
        assertEquals("担保开始日期", caption(view, "begindate"));
        assertEquals("担保结束日期", caption(view, "enddate"));
        assertTrue(((FieldEdit) view.getControl("guacontract")).isMustInput());
        Host.click(view, "guacontracttext");
        Host.pick(view, 5002L);
        // Switching back to add restores the add captions, drops the must-input flags and clears
        // the contract and all three entries.
        Host.enter(view, "applytype", "add");
        assertEquals("担保申请金额", caption(view, "amount"));
        assertEquals("备注", caption(view, "description"));
        assertEquals("预计担保开始日期", caption(view, "begindate"));
        assertEquals("预计担保结束日期", caption(view, "enddate"));
        for (String key : new String[]{"guacontract", "guacontracttext", "description"}) {
            assertFalse(((FieldEdit) view.getControl(key)).isMustInput(), key);
        }
        assertNull(view.getModel().getValue("guacontract"));
        assertEquals("", view.getModel().getValue("guacontracttext"));
        assertTrue(rows(view, "entry_guaranteeorg").isEmpty());
        assertTrue(rows(view, "entry_guaranteedorg").isEmpty());
        assertTrue(rows(view, "censureentity").isEmpty());
    }

    @Test
    void guaranteeWayMustKeepContractWays() {
        FormView view = openChange();
        // The contract's way is ,1,. Dropping it gives a field tip, keeping it while adding 3
        // clears the tip, and an empty value gives the tip again.
        Host.enter(view, "guaranteeway", ",3,");
        assertEquals("原始的担保方式不能去掉", view.fieldTips.get("guaranteeway"));
        Host.enter(view, "guaranteeway", ",1,3,");
        assertNull(view.fieldTips.get("guaranteeway"));
        Host.enter(view, "guaranteeway", "");
        assertEquals("原始的担保方式不能去掉", view.fieldTips.get("guaranteeway"));

        FormView empty = Host.openNew(F, null);
        Host.enter(empty, "applytype", "change");
        Host.enter(empty, "guaranteeway", ",1,");
        // In change mode without a contract, the check cannot compare and asks for a contract
        // instead.
        assertTrue(empty.tips.contains("请选择担保合同"));
        FormView add = Host.openNew(F, null);
        Host.enter(add, "applytype", "add");
        Host.enter(add, "guaranteeway", ",1,");
        // In add mode the guarantee way is not checked.
        assertTrue(add.tips.isEmpty());
    }

    private static FormView reopen(long id, String head, String entries) {
        // Stores an application of type change on contract 5002 with billstatus B; head keys come
        // after HEAD, so they replace its values (8005 overrides the status to A).
        Store.add("{\"gm_guaranteeapply\":[{\"id\":" + id + ",\"applytype\":\"change\",\"guacontract\":5002,"
                + "\"billstatus\":\"B\"," + HEAD + head + String.format(entries, id) + "}]}");
        return Host.openRecord(F, id, OperationStatus.EDIT);
    }

    @Test
    void reopenedSubmittedChangeTipsChangedFields() {
        FormView view = reopen(8001, "\"amount\":1200,", ENTRIES);
        assertEquals(1, view.tips.size());
        // The tip lists the changed amount with four decimals, under the add-mode caption.
        assertEquals("以下字段有修改：\n担保申请金额 从 1000.0000 修改为 1200.0000\n", view.tips.get(0));

        // An application identical to the contract gives no tip.
        assertTrue(reopen(8002, "", ENTRIES).tips.isEmpty());

        String tip = reopen(8003, "\"currency\":2,\"creditortype\":\"other\",\"isneedreg\":true,\"creditortext\":\"Y\",",
                ENTRIES).tips.get(0);
        // Currency, creditor type and the need-reguarantee flag are reported as changed only,
        // while the creditor name shows its old and new values.
        assertEquals("以下字段有修改：\n币种有修改\n债权人类型有修改\n债权人名称 从 X 修改为 Y\n需要反担保有修改\n", tip);
        // A change in an entry row gives one summary line rather than per-field lines.
        assertEquals("[担保信息有修改]", reopen(8004, "", ENTRIES.replace("\"a_gamount\":1000", "\"a_gamount\":900")).tips.toString());
        // With billstatus A the comparison is skipped even though the amount differs.
        assertTrue(reopen(8005, "\"amount\":1200,\"billstatus\":\"A\",", ENTRIES).tips.isEmpty());
        Store.add("{\"gm_guaranteecontract\":[" + contract(5007, "C", "doing", ENTRIES).replace("\"enddate\":\"2027-01-01\",", "") + "]}");
        tip = reopen(8008, "\"guacontract\":5007,", ENTRIES).tips.get(0);
        // Contract 5007 has no end date, so the tip shows null as the old value.
        assertTrue(tip.startsWith("以下字段有修改：\n") && tip.contains("结束日期 从 null 修改为 ") && tip.endsWith("2027\n"), tip);
    }

    @Test
    void guaranteedRowWithDebtCannotBeDeleted() {
        FormView view = openChange();
        // Deleting row 1 (C公司, with debt) is refused with a tip, and both rows stay.
        Host.deleteRows(view, "entry_guaranteedorg", 1);
        assertEquals(2, rows(view, "entry_guaranteedorg").size());
        assertTrue(view.tips.contains("被担保人“C公司”已发生债务关联，不允许删除。"), view.tips.toString());
        Host.deleteRows(view, "entry_guaranteedorg", 0);
        assertEquals(1, rows(view, "entry_guaranteedorg").size());
        // After row 0 is deleted, the C公司 row moves to index 0 and stays locked.
        assertFalse(view.isEnable("b_reguaranteetype", 0));
    }

    @Test
    void existingChangeApplicationLocksTypeAndContract() {
        // Reopening a saved change application locks the type, the contract and the guarantor org,
        // while an add application leaves them editable.
        FormView view = reopen(8006, "", ENTRIES);
        assertFalse(view.isEnable("applytype"));
        assertFalse(view.isEnable("guacontracttext"));
        assertFalse(view.isEnable("a_guaranteeorg", 0));
        FormView add = reopen(8007, "\"applytype\":\"add\",", ENTRIES);
        assertTrue(add.isEnable("applytype") && add.isEnable("guacontracttext") && add.isEnable("a_guaranteeorg", 0));
    }
}

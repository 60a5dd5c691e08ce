/*
 * Drives the guarantee contract and guarantee application edit forms through a test host backed by
 * an in-memory store. Before every test the store is reloaded from sample data and Host.signIn(1,
 * 100) is called. Each test opens a new or stored bill, enters values, presses buttons or toolbar
 * items and opens pickers. It then checks field values, row counts, visible tabs and the last tip
 * shown. Small helpers read values by primary key, compare decimals numerically, and build JSON
 * for pledge bills and quotas added to the store.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;

class AbstractGuaranteeEditTest {

    private static final String GC = "gm_guaranteecontract";
    private static final String GA = "gm_guaranteeapply";

    @BeforeEach
    void setUp() {
        // Clearing first keeps rows that earlier tests added through Store.add from leaking into
        // this one.
        Store.clear();
        Store.load("/data/sample.json");
        Host.signIn(1, 100);
    }

    /**
     * A null amount leaves the header amount unset, which tests need in order to trigger the
     * fill-the-amount-first tips.
     */
    private static FormView open(String form, Object amount) {
        FormView v = Host.openNew(form, null);
        if (amount != null) {
            Host.enter(v, "amount", amount);
        }
        return v;
    }

    /**
     * References are reduced to their primary key so assertions compare plain ids such as 100L;
     * the tests pass row -1 when reading header fields.
     */
    private static Object val(FormView v, String field, int row) {
        Object o = v.getModel().getValue(field, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    /**
     * compareTo ignores scale, so "12.5" matches 12.50; a null field value makes compareTo throw
     * and fails the test.
     */
    private static void eq(String expected, FormView v, String field, int row) {
        BigDecimal actual = (BigDecimal) v.getModel().getValue(field, row);
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + "#" + row + " is " + actual);
    }

    /**
     * Returns only the most recent tip, or null when none was shown.
     */
    private static String tip(FormView v) {
        return v.tips.isEmpty() ? null : v.tips.get(v.tips.size() - 1);
    }

    private static int rows(FormView v, String entry) {
        return v.getModel().getEntryRowCount(entry);
    }

    private static String tab(FormView v, String key) {
        return ((Tab) v.getControl(key)).getCurrentTab();
    }

    private static List<Object> ids(List<DynamicObject> offered) {
        return offered.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * With header 2000, a new guarantor row starts at 100 percent and 2000, and 12.5 percent gives
     * 250. Entering 250 back gives 12.5 percent. Entering 3000 exceeds the header, so the amount
     * stays at 250 and a tip is shown. Raising the header to 4000 keeps 12.5 percent and
     * recomputes the amount as 500.
     */
    @Test
    void ratiosAndAmountsFollowTheHeaderAmount() {
        FormView v = open(GC, 2000);
        Host.press(v, "newentryguaorg");
        eq("100", v, "a_gratio", 0);
        eq("2000", v, "a_gamount", 0);
        Host.enter(v, "a_gratio", new BigDecimal("12.5"), 0);
        eq("250", v, "a_gamount", 0);
        Host.enter(v, "a_gratio", 50, 0);
        Host.enter(v, "a_gamount", 250, 0);
        eq("12.5", v, "a_gratio", 0);
        Host.enter(v, "a_gamount", 3000, 0);
        eq("250", v, "a_gamount", 0);
        assertEquals("“担保金额”不允许大于“担保合约金额”。", tip(v));
        Host.enter(v, "amount", 4000);
        eq("500", v, "a_gamount", 0);

        // Without a header amount, each form names its own amount field in the tip.
        for (String form : new String[]{GC, GA}) {
            FormView w = open(form, null);
            Host.press(w, "newentryguaorg");
            Host.enter(w, "a_gamount", 100, 0);
            assertEquals(GC.equals(form) ? "请先填写“担保合约金额”。" : "请先填写“担保申请金额”。", tip(w));
        }
    }

    /**
     * Two guaranteed rows on a 1000 header: the second starts at 0. Setting row 0 to forty percent
     * leaves sixty percent, 600, for row 1. A value of 120 is refused, so row 0 keeps 40 and a tip
     * appears.
     */
    @Test
    void guaranteedRowsShareTheFullRatio() {
        FormView v = open(GC, 1000);
        Host.press(v, "newentryguaedorg");
        Host.press(v, "newentryguaedorg");
        eq("0", v, "b_gratio", 1);
        Host.enter(v, "b_gratio", 40, 0);
        eq("400", v, "b_gamount", 0);
        eq("60", v, "b_gratio", 1);
        eq("600", v, "b_gamount", 1);
        Host.enter(v, "b_gratio", 120, 0);
        eq("40", v, "b_gratio", 0);
        eq("400", v, "b_gamount", 0);
        assertEquals("“被担保比例”之和不允许大于100%。", tip(v));

        // Choosing variety 702, flagged creditguarantee, resets both ratios to zero and lifts the
        // 100 percent cap. After that, 120 percent on 1000 gives 1200, the other row stays 0, and
        // no tip appears.
        Store.add("{\"gm_guaranteevarieties\":[{\"id\":702,\"name\":\"信用\",\"creditguarantee\":true}]}");
        Host.enter(v, "guarantee", 702);
        eq("0", v, "b_gratio", 0);
        eq("0", v, "b_gratio", 1);
        v.tips.clear();
        Host.enter(v, "b_gratio", 120, 0);
        eq("1200", v, "b_gamount", 0);
        eq("0", v, "b_gratio", 1);
        assertTrue(v.tips.isEmpty());
    }

    /**
     * Turning cross guarantee on clears both entries and limits the guarantor type combo to codes
     * 1 and 2. After that, each guarantor row creates and updates a mirrored guaranteed row.
     */
    @Test
    void crossGuaranteeMirrorsGuarantorRows() {
        FormView v = open(GC, 2000);
        Host.press(v, "newentryguaorg");
        Host.press(v, "newentryguaedorg");
        Host.enter(v, "iscrossguarantee", true);
        assertEquals(0, rows(v, "entry_guaranteeorg") + rows(v, "entry_guaranteedorg"));
        List<ComboItem> items = ((ComboEdit) v.getControl("a_guaranteetype")).getComboItems();
        assertEquals(Arrays.asList("1", "2"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));

        Host.press(v, "newentryguaorg");
        Host.press(v, "newentryguaorg");
        assertEquals(2, rows(v, "entry_guaranteedorg"));
        Host.enter(v, "a_guaranteetype", "2", 1);
        Host.enter(v, "a_guaranteeorg", 101, 1);
        Host.enter(v, "a_guaranteeorgtext", "B公司", 1);
        // Row 1 at 30 percent of 2000 mirrors as 600; entering 500 directly converts back to 25
        // percent on the mirror.
        Host.enter(v, "a_gratio", 30, 1);
        assertEquals("2", val(v, "b_reguaranteetype", 1));
        assertEquals(101L, val(v, "b_guaranteedorg", 1));
        assertEquals("B公司", val(v, "b_guaranteedorgtext", 1));
        eq("30", v, "b_gratio", 1);
        eq("600", v, "b_gamount", 1);
        Host.enter(v, "a_gamount", 500, 1);
        eq("25", v, "b_gratio", 1);
        eq("500", v, "b_gamount", 1);
        // Deleting guarantor row 0 removes its mirror, leaving the former row 1 mirror at index 0.
        Host.deleteRows(v, "entry_guaranteeorg", 0);
        assertEquals(1, rows(v, "entry_guaranteedorg"));
        assertEquals("B公司", val(v, "b_guaranteedorgtext", 0));
    }

    /**
     * The own-org type fills the signed-in org id and its name. Choosing it again on a second row
     * is rejected: the type is cleared and a tip is shown.
     */
    @Test
    void ownOrgIsTakenOncePerEntry() {
        FormView v = open(GC, 2000);
        Host.press(v, "newentryguaorg");
        Host.press(v, "newentryguaorg");
        Host.enter(v, "a_guaranteetype", "1", 0);
        assertEquals(100L, val(v, "a_guaranteeorg", 0));
        assertEquals("A公司", val(v, "a_guaranteeorgtext", 0));
        Host.enter(v, "a_guaranteetype", "1", 1);
        assertEquals("", val(v, "a_guaranteetype", 1));
        assertEquals("“担保人分录”信息只能选择一个“本组织”。", tip(v));
    }

    /**
     * Way codes 3 and 4 show only the mortgage and pledge tabs and activate the mortgage tab. The
     * shared toolbar therefore adds, copies and deletes rows in morentity.
     */
    @Test
    void waysShowTheirTabsAndToolbarsEditTheActiveEntry() {
        FormView v = open(GC, 2000);
        Host.enter(v, "guaranteeway", ",3,4,");
        assertFalse(v.isVisible("tabensure"));
        assertTrue(v.isVisible("tabmortgage") && v.isVisible("tabpledge"));
        assertEquals("tabmortgage", tab(v, "tabap"));
        Host.clickItem(v, "advcontoolbarap", "addentry");
        Host.clickItem(v, "advcontoolbarap", "copyentry");
        assertEquals(2, rows(v, "morentity"));
        Host.clickItem(v, "advcontoolbarap", "delentry");
        assertEquals(1, rows(v, "morentity"));

        // With way 1, a guarantee row added after an own-org guarantor exists gets type 2 and the
        // own org prefilled, while the two rows added earlier stay empty.
        Host.enter(v, "guaranteeway", ",1,");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        Host.press(v, "newentryguaorg");
        Host.enter(v, "a_guaranteetype", "1", 0);
        Host.clickItem(v, "advcontoolbarap", "addentry");
        assertEquals("2", val(v, "e_type", 2));
        assertEquals(100L, val(v, "e_ensure", 2));
        assertEquals("", val(v, "e_type", 0));
        Host.enter(v, "e_type", "3", 2);
        // Adding way 2 afterwards fills the empty rows 0 and 1 from the own-org guarantor, but
        // leaves row 2, already switched to type 3, untouched.
        Host.selectRow(v, "ensureentity", 0);
        Host.enter(v, "guaranteeway", ",1,2,");
        for (int row = 0; row < 2; row++) {
            assertEquals("2", val(v, "e_type", row));
            assertEquals(100L, val(v, "e_ensure", row));
            assertEquals("A公司", val(v, "e_ensuretext", row));
        }
        assertEquals("3", val(v, "e_type", 2));

        // Requiring registration makes the counter-guarantee way mandatory, and counter way 1
        // activates tabcensure on the second tab strip.
        Host.enter(v, "isneedreg", true);
        assertTrue(((FieldEdit) v.getControl("countorguaway")).isMustInput());
        Host.enter(v, "countorguaway", ",1,");
        assertEquals("tabcensure", tab(v, "tabap2"));
        Host.clickItem(v, "advcontoolbarap3", "addcentry");
        Host.clickItem(v, "advcontoolbarap3", "addcentry");
        Host.enter(v, "ce_type", "3", 1);
        Host.selectRow(v, "censureentity", 0);
        // Once an own-org guaranteed row exists, changing the counter ways fills the empty counter
        // row 0 from it and leaves row 1 with type 3 alone.
        Host.press(v, "newentryguaedorg");
        Host.enter(v, "b_reguaranteetype", "1", 0);
        Host.enter(v, "countorguaway", ",1,3,");
        assertTrue(v.isVisible("tabcmortgage") && !v.isVisible("tabcpledge"));
        assertEquals("2", val(v, "ce_type", 0));
        assertEquals(100L, val(v, "ce_ensure", 0));
        assertEquals("3", val(v, "ce_type", 1));
        // Turning registration off makes the counter way optional, clears its value, and hides the
        // counter tab and its panel.
        Host.enter(v, "isneedreg", false);
        assertFalse(((FieldEdit) v.getControl("countorguaway")).isMustInput());
        assertEquals("", val(v, "countorguaway", -1));
        assertFalse(v.isVisible("tabcensure") || v.isVisible("advconap2"));
    }

    /**
     * With header 2000, 20 percent gives 400, and an amount of 300 gives 15 percent. A header of
     * 2005 recomputes 15 percent as 300.75. An amount of 3000 is capped to the header at 100
     * percent, and that 100 percent then follows the header up to 3000.
     */
    @Test
    void ensureRowsTieRateAndAmount() {
        FormView v = open(GC, 2000);
        Host.enter(v, "guaranteeway", ",1,");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        Host.enter(v, "e_ensurerate", 20, 0);
        eq("400", v, "e_amount", 0);
        Host.enter(v, "e_amount", 300, 0);
        eq("15", v, "e_ensurerate", 0);
        Host.enter(v, "amount", 2005);
        eq("300.75", v, "e_amount", 0);
        Host.enter(v, "e_amount", 3000, 0);
        eq("2005", v, "e_amount", 0);
        eq("100", v, "e_ensurerate", 0);
        Host.enter(v, "amount", 3000);
        eq("3000", v, "e_amount", 0);
        // Switching a filled row to type 3 clears the guarantor reference and its text.
        Host.enter(v, "e_ensure", 101, 0);
        Host.enter(v, "e_ensuretext", "B公司", 0);
        Host.enter(v, "e_type", "3", 0);
        assertNull(val(v, "e_ensure", 0));
        assertEquals("", val(v, "e_ensuretext", 0));
    }

    /**
     * The status argument packs a one-letter bill status followed by the pledge status, so
     * Cpledging splits into C and pledging. pledgevalue and totalpledgevalue are id/10 and id/5 in
     * integer division, so 7812 gives 781 and 1562. A share of 0 writes no share-org row.
     */
    private static String pledge(int id, String attr, int cur, String status, String range, int person, int org, int share) {
        return "{\"id\":" + id + ",\"billno\":\"P" + id + "\",\"attribute\":\"" + attr + "\",\"currencyid\":" + cur
                + ",\"billstatus\":\"" + status.charAt(0) + "\",\"pledgestatus\":\"" + status.substring(1) + "\",\"usablerange\":\""
                + range + "\",\"realrightpersonid\":" + person + ",\"org\":" + org + ",\"pledgevalue\":" + id / 10
                + ",\"totalpledgevalue\":" + id / 5 + ",\"shareorgentry\":[" + (share == 0 ? "" : "{\"id\":" + id + ",\"eorg\":" + share + "}") + "]}";
    }

    /**
     * Adds eleven pledge bills, 7802 to 7812. They differ in usable range, rights holder, owning
     * org, share org, currency, bill status, pledge status and attribute, so each picker's filter
     * can be checked against a known set.
     */
    private static void addPledges() {
        String ok = "Cpledging";
        Store.add("{\"gm_pledgebill\":[" + String.join(",",
                pledge(7802, "mortgage", 1, ok, "share", 102, 102, 0),
                pledge(7803, "mortgage", 1, ok, "specifyshare", 100, 100, 0),
                pledge(7804, "mortgage", 1, ok, "specifyshare", 102, 100, 102),
                pledge(7805, "mortgage", 1, ok, "org", 102, 100, 0),
                pledge(7806, "mortgage", 1, ok, "org", 100, 102, 0),
                pledge(7807, "mortgage", 2, ok, "share", 100, 100, 0),
                pledge(7808, "mortgage", 1, "Apledging", "share", 100, 100, 0),
                pledge(7809, "mortgage", 1, "Ccancelpledge", "share", 100, 100, 0),
                pledge(7810, "pledge", 1, ok, "share", 100, 100, 0),
                pledge(7811, "mortgage", 1, ok, "specifyshare", 102, 100, 101),
                pledge(7812, "mortgage", 1, ok, "org", 101, 100, 0)) + "]}");
    }

    /**
     * No picker opens until a guarantor exists. With the own-org guarantor, the mortgage picker
     * offers 7801 from the sample data plus 7802, 7803 and 7811. It leaves out the rest, including
     * the other-currency, unaudited, released and pledge-attribute bills.
     */
    @Test
    void pledgePickersOfferUsableBillsAndFillRows() {
        addPledges();
        FormView v = open(GC, 2000);
        Host.enter(v, "guaranteeway", ",3,");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        assertNull(Host.openPicker(v, "m_pleg", 1));
        Host.press(v, "newentryguaorg");
        Host.enter(v, "a_guaranteetype", "1", 0);
        assertEquals(Arrays.asList(7801L, 7802L, 7803L, 7811L), ids(Host.openPicker(v, "m_pleg", 1)));
        // Picking two bills while on row 1 fills that row and appends a row for the second, so the
        // entry grows to 3. Row 2's amount, 780, is bill 7802's pledgevalue of 7802/10.
        Host.pick(v, 7801L, 7802L);
        assertEquals(3, rows(v, "morentity"));
        assertNull(val(v, "m_pleg", 0));
        assertEquals(7801L, val(v, "m_pleg", 1));
        eq("1500000", v, "m_pledgevalue", 1);
        eq("3000000", v, "m_totalpledgevalue", 1);
        eq("780", v, "m_amount", 2);
        // Bills already picked on other rows drop out of the picker offered for row 0.
        assertEquals(Arrays.asList(7803L, 7811L), ids(Host.openPicker(v, "m_pleg", 0)));

        // The link opens the picked pledge bill read-only in a new main tab.
        Host.clickLink(v, "m_pleg", 2);
        FormShowParameter shown = v.shownForms.get(v.shownForms.size() - 1);
        assertEquals("gm_pledgebill", shown.getFormId());
        assertEquals(7802L, shown.getPkId());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // Changing the currency clears the picked pledges and their values, and clearing the
        // currency blocks the picker with a tip.
        Host.enter(v, "currency", 2);
        assertNull(val(v, "m_pleg", 1));
        eq("0", v, "m_pledgevalue", 2);
        Host.enter(v, "currency", 0);
        assertNull(Host.openPicker(v, "m_pleg", 0));
        assertEquals("请填写“币种”。", tip(v));
    }

    /**
     * Builds an audited quota whose guarantor and guaranteed party are the same org, with an
     * inclusive date range.
     */
    private static String quota(int id, int org, String type, LocalDate start, LocalDate end, int available) {
        return "{\"id\":" + id + ",\"billstatus\":\"C\",\"guaranteeorg\":" + org + ",\"guaranteedorg\":" + org + ",\"guaranteedtype\":\"" + type
                + "\",\"startdate\":\"" + start + "\",\"enddate\":\"" + end + "\",\"availablequota\":" + available + "}";
    }

    /**
     * Each missing prerequisite blocks the picker with its own tip, checked in order: entry, type,
     * guarantor, begin date. Quota 7903 ended yesterday, so only 7902 and 7904 cover today. Quota
     * 7902's available 500 is below the row's 1000, so picking it is refused and cleared.
     */
    @Test
    void quotaPickersNeedTheRowAndCheckTheAvailableQuota() {
        LocalDate today = LocalDate.now();
        Store.add("{\"gm_guaranteequota\":[" + quota(7902, 101, "3", today.minusDays(5), today.plusDays(5), 500) + ","
                + quota(7903, 101, "3", today.minusDays(9), today.minusDays(1), 5000) + ","
                + quota(7904, 101, "3", today, today.plusDays(9), 5000) + "]}");
        FormView v = open(GC, 1000);
        assertNull(Host.openPicker(v, "a_guaranteequota", 0));
        assertEquals("“担保人分录”信息不能为空。", tip(v));
        Host.press(v, "newentryguaorg");
        assertNull(Host.openPicker(v, "a_guaranteequota", 0));
        assertEquals("“担保人类型”不能为空。", tip(v));
        Host.enter(v, "a_guaranteetype", "2", 0);
        assertNull(Host.openPicker(v, "a_guaranteequota", 0));
        assertEquals("“担保人”不能为空。", tip(v));
        Host.enter(v, "a_guaranteeorg", 101, 0);
        assertNull(Host.openPicker(v, "a_guaranteequota", 0));
        assertEquals("预计担保开始日期不能为空。", tip(v));
        Host.enter(v, "begindate", today.toString());
        assertEquals(Arrays.asList(7902L, 7904L), ids(Host.openPicker(v, "a_guaranteequota", 0)));
        Host.pick(v, 7902L);
        assertEquals("“担保额度”金额不足，请重新选择。", tip(v));
        assertNull(val(v, "a_guaranteequota", 0));
        Host.openPicker(v, "a_guaranteequota", 0);
        Host.pick(v, 7904L);
        assertEquals(7904L, val(v, "a_guaranteequota", 0));
    }

    /**
     * Signing in under org 102 gives currency 2 on new bills of both forms, and changing the
     * creditor type clears the creditor.
     */
    @Test
    void newBillTakesBaseCurrencyAndCreditorTypeResetsCreditor() {
        Host.signIn(1, 102);
        for (String form : new String[]{GC, GA}) {
            FormView v = open(form, null);
            assertEquals(2L, val(v, "currency", -1));
            Host.enter(v, "creditor", 101);
            Host.enter(v, "creditortype", "bank");
            assertNull(val(v, "creditor", -1));
        }
    }

    /**
     * Three guaranteed rows on a 1000 header: 300 on row 0 is 30 percent, and the last row takes
     * the remaining 70 percent, or 700. Entering 800 on row 1 would push the sum past 1000, so it
     * is zeroed with a tip. Entering 1200 exceeds the header on its own and gets a different tip.
     * Raising the header to 2000 keeps the ratios, giving 600 and 1400.
     */
    @Test
    void guaranteedAmountsAndTypesKeepTheirRules() {
        FormView v = open(GC, 1000);
        for (int i = 0; i < 3; i++) {
            Host.press(v, "newentryguaedorg");
        }
        Host.enter(v, "b_gamount", 300, 0);
        eq("30", v, "b_gratio", 0);
        eq("70", v, "b_gratio", 2);
        eq("700", v, "b_gamount", 2);
        Host.enter(v, "b_gamount", 800, 1);
        eq("0", v, "b_gamount", 1);
        eq("0", v, "b_gratio", 1);
        assertEquals("“被担保金额”之和不允许大于“担保合约金额”。", tip(v));
        Host.enter(v, "b_gamount", 1200, 1);
        assertEquals("“被担保金额”不允许大于“担保合约金额”。", tip(v));
        Host.enter(v, "amount", 2000);
        eq("600", v, "b_gamount", 0);
        eq("1400", v, "b_gamount", 2);

        // The own-org type fills org 100 and its name once per entry, and switching the row to
        // type 3 clears both.
        Host.enter(v, "b_reguaranteetype", "1", 0);
        assertEquals(100L, val(v, "b_guaranteedorg", 0));
        assertEquals("A公司", val(v, "b_guaranteedorgtext", 0));
        Host.enter(v, "b_reguaranteetype", "1", 1);
        assertEquals("", val(v, "b_reguaranteetype", 1));
        assertEquals("“被担保人分录”信息只能选择一个“本组织”。", tip(v));
        Host.enter(v, "b_reguaranteetype", "1", 0);
        Host.enter(v, "b_reguaranteetype", "3", 0);
        assertNull(val(v, "b_guaranteedorg", 0));
        assertEquals("", val(v, "b_guaranteedorgtext", 0));
    }

    /**
     * In cross mode the own-org guarantor mirrors as an own-org guaranteed row, and a second
     * own-org choice leaves its mirror's type empty. Ratio 40 then yields 1200 on a 3000 header
     * and survives choosing variety 701. Leaving cross mode restores all three guarantor types.
     */
    @Test
    void crossModeOwnOrgAndHeaderAmountReachTheGuaranteedRow() {
        FormView v = open(GC, 2000);
        Host.enter(v, "iscrossguarantee", true);
        Host.press(v, "newentryguaorg");
        Host.press(v, "newentryguaorg");
        Host.enter(v, "a_guaranteetype", "1", 0);
        assertEquals("1", val(v, "b_reguaranteetype", 0));
        assertEquals(100L, val(v, "b_guaranteedorg", 0));
        Host.enter(v, "a_guaranteetype", "1", 1);
        assertEquals("", val(v, "b_reguaranteetype", 1));
        Host.enter(v, "a_gratio", 40, 1);
        Host.enter(v, "amount", 3000);
        eq("1200", v, "b_gamount", 1);
        Host.enter(v, "guarantee", 701);
        eq("40", v, "b_gratio", 1);
        Host.enter(v, "iscrossguarantee", false);
        assertEquals(3, ((ComboEdit) v.getControl("a_guaranteetype")).getComboItems().size());
    }

    /**
     * The counter mortgage picker draws on guaranteed parties, so it stays closed while only
     * guarantors exist. With guaranteed org 101, the main picker also offers 7812, and the counter
     * picker offers 7802, 7811 and 7812. Once 7812 is taken on the counter side, the main picker
     * drops it again.
     */
    @Test
    void counterPledgePickersUseGuaranteedPartiesAndSkipBillsUsedOnEitherSide() {
        addPledges();
        FormView v = open(GC, 2000);
        Host.enter(v, "isneedreg", true);
        Host.enter(v, "countorguaway", ",3,");
        Host.clickItem(v, "advcontoolbarap3", "addcentry");
        Host.press(v, "newentryguaorg");
        Host.enter(v, "a_guaranteetype", "1", 0);
        assertNull(Host.openPicker(v, "cm_pleg", 0));
        Host.press(v, "newentryguaedorg");
        Host.enter(v, "b_reguaranteetype", "2", 0);
        Host.enter(v, "b_guaranteedorg", 101, 0);
        Host.enter(v, "guaranteeway", ",3,");
        Host.clickItem(v, "advcontoolbarap", "addentry");
        assertEquals(Arrays.asList(7801L, 7802L, 7803L, 7811L, 7812L), ids(Host.openPicker(v, "m_pleg", 0)));
        assertEquals(Arrays.asList(7802L, 7811L, 7812L), ids(Host.openPicker(v, "cm_pleg", 0)));
        Host.pick(v, 7812L);
        // The counter row takes its values from bill 7812: pledge value 7812/10, total 7812/5, and
        // an amount equal to the pledge value.
        eq("781", v, "cm_pledgevalue", 0);
        eq("1562", v, "cm_totalpledgevalue", 0);
        eq("781", v, "cm_amount", 0);
        assertEquals(Arrays.asList(7801L, 7802L, 7803L, 7811L), ids(Host.openPicker(v, "m_pleg", 0)));
    }

    /**
     * Each missing prerequisite blocks the guaranteed-quota picker with its own tip. Type 2 with
     * org 102 matches only 7904. Type 3 clears the party, so matching falls back to type alone and
     * finds only 7902, whose 1000 covers the row.
     */
    @Test
    void guaranteedQuotaPickerChecksItsRow() {
        LocalDate today = LocalDate.now();
        Store.add("{\"gm_guaranteequota\":[" + quota(7902, 101, "3", today, today, 1000) + ","
                + quota(7903, 101, "2", today, today, 900) + "," + quota(7904, 102, "2", today, today, 900) + "]}");
        FormView v = open(GA, 1000);
        assertNull(Host.openPicker(v, "b_guaranteequota", 0));
        assertEquals("被担保人分录信息不能为空。", tip(v));
        Host.press(v, "newentryguaedorg");
        assertNull(Host.openPicker(v, "b_guaranteequota", 0));
        assertEquals("“被担保人类型”不能为空。", tip(v));
        Host.enter(v, "b_reguaranteetype", "2", 0);
        assertNull(Host.openPicker(v, "b_guaranteequota", 0));
        assertEquals("“被担保人”不能为空。", tip(v));
        Host.enter(v, "begindate", today.toString());
        Host.enter(v, "b_guaranteedorg", 102, 0);
        assertEquals(Arrays.asList(7904L), ids(Host.openPicker(v, "b_guaranteequota", 0)));
        Host.enter(v, "b_reguaranteetype", "3", 0);
        assertEquals(Arrays.asList(7902L), ids(Host.openPicker(v, "b_guaranteequota", 0)));
        Host.pick(v, 7902L);
        assertEquals(7902L, val(v, "b_guaranteequota", 0));
    }

    /**
     * Opening a stored cross-guarantee bill for edit recomputes the pledge values of 7801 without
     * marking the model changed. It also activates the selected way tab on each strip, keeps the
     * counter way mandatory, and limits guarantor types to two.
     */
    @Test
    void aStoredBillShowsItsWaysAndPledgeValuesUnchanged() {
        Store.add("{\"gm_guaranteecontract\":[{\"id\":5002,\"org\":100,\"iscrossguarantee\":true,\"guaranteeway\":\",2,3,\","
                + "\"isneedreg\":true,\"countorguaway\":\",4,\",\"morentity\":[{\"id\":1,\"m_pleg\":7801}]}]}");
        FormView v = Host.openRecord(GC, 5002, kd.bos.bill.OperationStatus.EDIT);
        eq("1500000", v, "m_pledgevalue", 0);
        eq("3000000", v, "m_totalpledgevalue", 0);
        assertFalse(v.getModel().getDataChanged());
        assertEquals("tabensureamt", tab(v, "tabap"));
        assertEquals("tabcpledge", tab(v, "tabap2"));
        assertTrue(((FieldEdit) v.getControl("countorguaway")).isMustInput());
        assertEquals(2, ((ComboEdit) v.getControl("a_guaranteetype")).getComboItems().size());
    }
}

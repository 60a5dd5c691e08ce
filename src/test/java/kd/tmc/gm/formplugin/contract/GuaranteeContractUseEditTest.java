/*
 * Checks how guarantee contract 5101, opened for viewing, lists its guarantee uses. Uses whose
 * source is a loan bill become rows of guaranteedebt_entry, and uses of credit limits become rows
 * of creditlimit_entity. Clicking a link on such a row opens the source record in a new tab, or
 * shows a tip when the record is gone. Each test builds uses from one template and overrides
 * single keys, so each case differs from the default in the fields it names.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;

class GuaranteeContractUseEditTest {

    /**
     * One year ahead, so default uses are not yet due; the status test moves the date to today or
     * yesterday to change a row's state.
     */
    private static final String END = LocalDate.now().plusYears(1).toString();

    @BeforeEach
    void setUp() {
        Store.clear();
        Store.load("/data/sample.json");
        Store.add("{\"gm_guaranteecontract\":[{\"id\":5101,\"billno\":\"GC-T\",\"org\":100,\"currency\":1,\"billstatus\":\"C\"}]}");
        Host.signIn(1L, 100L);
    }

    /** An audited use of contract 5101; later keys replace the defaults. */
    private static String use(int id, String more) {
        // The extra keys follow the defaults, so a repeated key takes the later value; more must
        // not be empty, since the template always writes a comma before it.
        return "{\"id\":" + id + ",\"gcontract\":5101,\"billstatus\":\"C\",\"gsrcbilltype\":\"cfm_loanbill\",\"gsrcbillid\":7501,"
                + "\"gdebtcurrency\":1,\"gdebtbalance\":10,\"gratio\":100,\"gcparty\":\"P\",\"gdebtenddate\":\"" + END + "\"," + more + "}";
    }

    private static FormView open(String... uses) {
        // All given uses go into one gm_guaranteeuse array before the contract opens in VIEW
        // status, so the entries are filled on open.
        Store.add("{\"gm_guaranteeuse\":[" + String.join(",", uses) + "]}");
        return Host.openRecord("gm_guaranteecontract", 5101L, OperationStatus.VIEW);
    }

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static void assertAmt(String expected, Object actual) {
        // compareTo ignores scale, so 710 and 710.00 match, and the message shows both values on
        // failure.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void openContractShowsDebtsAndCreditLimits() {
        // A debt in currency 2 with balance 100 and gexchrate 7.1 is expected to show balance 710
        // (100 × 7.1), while gdebtamount shows gsrcbillbizamount 300 unchanged and the currency
        // stays 2.
        FormView view = open(use(9101, "\"gdebtcurrency\":2,\"gdebtbalance\":100,\"gexchrate\":7.1,\"gsrcbillbizamount\":300,\"gsrcbillno\":\"LN-1\""),
                use(9102, "\"gsrcbilltype\":\"cfm_creditlimit\",\"gsrcbillid\":7601"));
        DynamicObjectCollection debts = rows(view, "guaranteedebt_entry");
        assertEquals(1, debts.size());
        DynamicObject debt = debts.get(0);
        assertEquals("LN-1", debt.get("gsrcbillno"));
        assertEquals(2L, debt.getLong("gdebtcurrency"));
        assertAmt("710", debt.get("gdebtbalance"));
        assertAmt("300", debt.get("gdebtamount"));
        assertEquals("A", debt.get("gstatus"));
        DynamicObjectCollection limits = rows(view, "creditlimit_entity");
        assertEquals(1, limits.size());
        assertEquals(7601L, limits.get(0).getLong("creditlimitno"));
        assertEquals(1L, limits.get(0).getLong("creditlimitcurrency"));
        // The credit limit's amounts come from record 7601 in the sample data, not from the use.
        assertAmt("10000000", limits.get(0).get("creditlimittotalamt"));
        assertAmt("8000000", limits.get(0).get("creditlimitavaamt"));
        // Filling the entries on open must leave the model unchanged, so closing the view raises
        // no save prompt.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void newContractShowsEmptyEntries() {
        FormView view = Host.openNew("gm_guaranteecontract", null);
        assertTrue(rows(view, "guaranteedebt_entry").isEmpty());
        assertTrue(rows(view, "creditlimit_entity").isEmpty());
    }

    @Test
    void clickLinksOpenSourceBillAndCreditLimitInNewTab() {
        // 9104's source type is cfm_loanbill_b_l, yet its link is expected to open form
        // cfm_loanbill; 9105 only adds an empty gcomment.
        FormView view = open(use(9104, "\"gsrcbilltype\":\"cfm_loanbill_b_l\""), use(9105, "\"gcomment\":\"\""),
                use(9106, "\"gsrcbilltype\":\"cfm_creditlimit\",\"gsrcbillid\":7601"));
        Host.clickLink(view, "gsrcbillno", 0);
        Host.clickLink(view, "gsrcbillno", 1);
        Host.clickLink(view, "creditlimitno", 0);
        assertTrue(view.tips.isEmpty(), view.tips.toString());
        assertEquals(3, view.shownForms.size());
        for (int i = 0; i < 3; i++) {
            FormShowParameter shown = view.shownForms.get(i);
            // The two debt links open BillShowParameter on loan bill 7501, the credit-limit link
            // opens BaseShowParameter on 7601, and all three open read-only in a main new tab.
            assertTrue(i < 2 ? shown instanceof BillShowParameter : shown instanceof BaseShowParameter);
            assertEquals(i < 2 ? "cfm_loanbill" : "cfm_creditlimit", shown.getFormId());
            assertEquals(i < 2 ? 7501L : 7601L, ((Number) shown.getPkId()).longValue());
            assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
            assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        }
    }

    @Test
    void goneRecordTipsAndOpensNothing() {
        // Source bill 9999 does not exist, and clearing the store after opening removes credit
        // limit 7601, so both clicks give the same tip and open no form.
        FormView view = open(use(9107, "\"gsrcbillid\":9999"), use(9108, "\"gsrcbilltype\":\"cfm_creditlimit\",\"gsrcbillid\":7601"));
        Host.clickLink(view, "gsrcbillno", 0);
        Store.clear(); // the credit limit is deleted while the contract is open
        Host.clickLink(view, "creditlimitno", 0);
        assertEquals(2, view.tips.size());
        assertEquals("数据已不存在，请检查。", view.tips.get(0));
        assertTrue(view.shownForms.isEmpty());
    }

    @Test
    void rowsFollowStatusCounterpartyConversionAndFilters() {
        String today = LocalDate.now().toString();
        // Credit limit 9201 in currency 2 supplies the first limit row's number, currency and
        // amounts.
        Store.add("{\"cfm_creditlimit\":[{\"id\":9201,\"currency\":2,\"totalamt\":5,\"avaramt\":3}]}");
        // These are six loan-bill uses and two credit-limit uses. 9114 belongs to contract 5001
        // and 9115 has status B, and only three debt rows are expected.
        FormView view = open(use(9110, "\"gdebtbalance\":0,\"gcreditortext\":\"T\""),
                use(9111, "\"gratio\":0"),
                use(9112, "\"gexchrate\":7.1,\"gdebtenddate\":\"" + today + "\""),
                use(9113, "\"gdebtenddate\":\"" + LocalDate.now().minusDays(1) + "\""),
                use(9114, "\"gcontract\":5001"),
                use(9115, "\"billstatus\":\"B\""),
                use(9116, "\"gsrcbilltype\":\"cfm_creditlimit\",\"gsrcbillid\":9201"),
                use(9117, "\"gsrcbilltype\":\"cfm_creditlimit\",\"gsrcbillid\":9999"));
        DynamicObjectCollection debts = rows(view, "guaranteedebt_entry");
        assertEquals(3, debts.size());
        // The first row takes its counterparty from gcreditortext T instead of the default gcparty
        // P.
        assertEquals("B", debts.get(0).get("gstatus"));
        assertEquals("T", debts.get(0).get("gcparty"));
        assertEquals("C", debts.get(1).get("gstatus"));
        assertEquals("P", debts.get(1).get("gcparty"));
        assertEquals("A", debts.get(2).get("gstatus"));
        // The third row keeps the default balance of 10.
        assertAmt("10", debts.get(2).get("gdebtbalance"));
        DynamicObjectCollection limits = rows(view, "creditlimit_entity");
        assertEquals(2, limits.size());
        assertEquals(9201L, limits.get(0).getLong("creditlimitno"));
        assertEquals(2L, limits.get(0).getLong("creditlimitcurrency"));
        assertAmt("5", limits.get(0).get("creditlimittotalamt"));
        assertAmt("3", limits.get(0).get("creditlimitavaamt"));
        // A use whose credit limit 9999 does not exist still gives a row, but with an empty number
        // and currency.
        assertNull(limits.get(1).get("creditlimitno"));
        assertNull(limits.get(1).get("creditlimitcurrency"));
    }
}

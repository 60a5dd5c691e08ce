/*
 * Tests the fee detail of letter of guarantee 6001, opened in edit mode before each test.
 * totalfeeamount and feerate must follow changes to the amount, dates, fee amounts, exchange rates
 * and fee rows. New fee rows need both a fund org and an applicant, and the pickers for pay org,
 * account and fee bill filter what they offer.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LetterOfGuaranteeFeeDetailEditTest {

    /**
     * A fresh view per test, opened after the store is reloaded, so edits never carry over.
     */
    private FormView letter;

    @BeforeEach
    void setUp() {
        Store.clear();
        Store.load("/data/sample.json");
        Host.signIn(1L, 100L);
        letter = Host.openRecord("gm_letterofguarantee", 6001L, OperationStatus.EDIT);
    }

    private Object get(String field) {
        return letter.getModel().getValue(field);
    }

    private Object get(String field, int row) {
        return letter.getModel().getValue(field, row);
    }

    private static List<Long> ids(List<DynamicObject> records) {
        return records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /** total × 365 × 100 ÷ (amount × term). */
    private static BigDecimal rate(int total, int amount, int term) {
        // Multiplying by a long avoids int overflow; e.g. 1210 × 36500 ÷ (1000000 × 364) =
        // 0.121332 to 6 places, rounded half up.
        return BigDecimal.valueOf(total * 36500L).divide(BigDecimal.valueOf((long) amount * term), 6, RoundingMode.HALF_UP);
    }

    private void assertFee(int total, int amount, int term) {
        assertEquals(0, BigDecimal.valueOf(total).compareTo((BigDecimal) get("totalfeeamount")));
        assertEquals(0, rate(total, amount, term).compareTo((BigDecimal) get("feerate")), "rate " + get("feerate"));
    }

    @Test
    void openedLetterShowsTotalFeeAndRate() {
        // The sample letter's fees total 1210 on an amount of 1000000 over a 364-day term.
        assertFee(1210, 1000000, 364);
    }

    @Test
    void amountDatesFeesRatesAndDeletesRecompute() {
        Host.enter(letter, "amount", 2000000);
        assertFee(1210, 2000000, 364);
        // Moving the expiry to 2027-12-31 stretches the term to 729 days, and the later start date
        // brings it back to 364.
        Host.enter(letter, "expiredate", "2027-12-31");
        assertFee(1210, 2000000, 729);
        Host.enter(letter, "startdate", "2027-01-01");
        assertFee(1210, 2000000, 364);
        // Row 0's fee goes from 500 to 600, so the total rises by 100 to 1310; exchange rate 7 on
        // row 1 then lowers it by 10 to 1300.
        Host.enter(letter, "feeamt", 600, 0);
        assertFee(1310, 2000000, 364);
        Host.enter(letter, "excrate", 7, 1);
        assertFee(1300, 2000000, 364);
        Host.deleteRows(letter, "feedetail", 0);
        // Deleting row 0 removes its 600, leaving 700.
        assertFee(700, 2000000, 364);
        Host.enter(letter, "guaranteeterm", "");
        Host.enter(letter, "amount", 1000000);
        // With the term cleared, the rate falls to zero instead of dividing by an empty term.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) get("feerate")));
    }

    @Test
    void newFeeRowNeedsFundOrgAndApplicant() {
        FormView created = Host.openNew("gm_letterofguarantee", null);
        Host.press(created, "newentryfee");
        // The first press without org and applicant gives the tip and adds no row.
        assertEquals("基本信息中的资金组织和保函申请人不能为空。", created.tips.get(0));
        Host.enter(created, "applyorg", 101L);
        Host.enter(created, "org", null);
        Host.press(created, "newentryfee");
        // Setting only the applicant still fails and adds a second tip; once org 100 is set too, a
        // row is added.
        assertEquals(2, created.tips.size());
        assertEquals(0, created.getModel().getEntryRowCount("feedetail"));
        Host.enter(created, "org", 100L);
        Host.press(created, "newentryfee");
        assertEquals(1, created.getModel().getEntryRowCount("feedetail"));
    }

    @Test
    void payOrgPickerAndApplicantChange() {
        Host.enter(letter, "applyorg", 101L);
        // Row 1's pay-org picker offers the fund org 100 and the applicant 101, plus the reissue
        // org 102 when it is set.
        assertEquals(Arrays.asList(100L, 101L), ids(Host.openPicker(letter, "feeorg", 1)));
        Host.enter(letter, "applyreissueorg", 102L);
        assertEquals(Arrays.asList(100L, 101L, 102L), ids(Host.openPicker(letter, "feeorg", 1)));
        Host.enter(letter, "applyreissueorg", null);
        Host.openPicker(letter, "feeorg", 1);
        Host.pick(letter, 101L);
        Host.enter(letter, "feeacctbank", 901L, 1);
        // Changing the applicant clears row 1's pay org 101 and its account, while row 0's org 100
        // and account stay.
        Host.enter(letter, "applyorg", 102L);
        assertNull(get("feeorg", 1));
        assertNull(get("feeacctbank", 1));
        assertEquals(100L, ((DynamicObject) get("feeorg", 0)).getLong("id"));
        assertNotNull(get("feeacctbank", 0));
    }

    @Test
    void accountPickerNeedsPayOrgAndOffersItsNormalAccounts() {
        // Account 902 of org 100 is frozen and 903 belongs to org 101, so neither should be
        // offered for org 100.
        Store.add("{\"am_accountbank\": [{\"id\": 902, \"company\": 100, \"acctstatus\": \"freeze\", \"currency\": [1]},"
                + " {\"id\": 903, \"company\": 101, \"acctstatus\": \"normal\", \"currency\": [1]}]}");
        Host.enter(letter, "feeorg", null, 1);
        // Without a pay org the account picker does not open (null) and adds the tip.
        assertNull(Host.openPicker(letter, "feeacctbank", 1));
        assertEquals("费用信息中的付款组织不能为空。", letter.tips.get(letter.tips.size() - 1));
        assertEquals(Arrays.asList(901L), ids(Host.openPicker(letter, "feeacctbank", 0)));
    }

    @Test
    void feeNumberPickerOffersOpenBillsAndFillsRows() {
        // Apart from 852 (org 101), these bills each differ in one point: 853 is in status B, 854
        // has nothing to pay, 855 already names LG-2026-001 in its entry, and 856 belongs to org
        // 102.
        Store.add("{\"cfm_feebill\": ["
                + "{\"id\": 852, \"billno\": \"FB-2\", \"org\": 101, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 50},"
                + "{\"id\": 853, \"billno\": \"FB-3\", \"org\": 100, \"billstatus\": \"B\", \"currency\": 1, \"enpayamt\": 50},"
                + "{\"id\": 854, \"billno\": \"FB-4\", \"org\": 100, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 0},"
                + "{\"id\": 855, \"billno\": \"FB-5\", \"org\": 100, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 50,"
                + " \"entry\": [{\"id\": 1, \"srcbillno\": \"LG-2026-001\"}]},"
                + "{\"id\": 856, \"billno\": \"FB-6\", \"org\": 102, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 50}]}");
        Host.enter(letter, "applyorg", 101L);
        // With applicant 101, the fee-bill picker offers the sample's 851 and 852.
        assertEquals(Arrays.asList(851L, 852L), ids(Host.openPicker(letter, "feenumber", 0)));
        // The first picked bill fills row 0, taking bill number, amount 50 and org 101 and
        // clearing the account; the second is added as row 2, after the existing rows.
        Host.pick(letter, 852L, 851L);
        assertEquals("FB-2", get("feenumber", 0));
        assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) get("feeamt", 0)));
        assertEquals(101L, ((DynamicObject) get("feeorg", 0)).getLong("id"));
        assertNull(get("feeacctbank", 0));
        assertEquals("FB-2026-001", get("feenumber", 2));
        assertEquals(100L, ((DynamicObject) get("feeorg", 2)).getLong("id"));
    }
}

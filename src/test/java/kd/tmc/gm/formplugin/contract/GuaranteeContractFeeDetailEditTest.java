/*
 * Drives the fee-detail entry of guarantee contract 5001 through the Host test driver and checks
 * model values, picker offers and tips. setUp resets the Store to the sample data before each
 * test, so rows added by one test never reach the next. The tests cover the fee-org picker and
 * rate recomputation, the fee-number picker over fee bills, and the refusal to add a fee row when
 * the fund org is empty.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuaranteeContractFeeDetailEditTest {

    @BeforeEach
    void setUp() {
        // Clearing before loading matters because Store.add calls in a test extend the loaded data
        // rather than replace it.
        Store.clear();
        Store.load("/data/sample.json");
        Host.signIn(1L, 100L);
    }

    @Test
    void feeOrgPickerOffersContractOrgAndRateUsesContractDates() {
        FormView contract = Host.openRecord("gm_guaranteecontract", 5001L, OperationStatus.EDIT);
        Host.press(contract, "newentryfee");
        // The feeorg picker for row 0 offers exactly one record, id 100, the same org id passed to
        // signIn.
        List<DynamicObject> offered = Host.openPicker(contract, "feeorg", 0);
        assertEquals(1, offered.size());
        assertEquals(100L, offered.get(0).getLong("id"));
        // With exchange rate 1 on row 0, the fee of 1000 enters the total in the same currency.
        Host.enter(contract, "excrate", 1, 0);
        Host.enter(contract, "feeamt", 1000, 0);
        // 2026-01-01 .. 2027-12-31: term 729 days
        assertEquals(0, new BigDecimal("0.025034").compareTo((BigDecimal) contract.getModel().getValue("feerate")));
        // Shortening the term from 729 to 364 days roughly doubles the rate (0.025034 × 729 / 364
        // ≈ 0.050137), so the rate divides by the term taken from the contract's dates.
        Host.enter(contract, "enddate", "2026-12-31");
        assertEquals(0, new BigDecimal("0.050137").compareTo((BigDecimal) contract.getModel().getValue("feerate")));
    }

    @Test
    void feeNumberPickerOffersOpenBillsOfContractOrgAndFillsRows() {
        // 852 belongs to org 101, while 853 and 854 belong to org 100 and name different source
        // bills in their entries; the picker's result below fixes which of these are offered.
        Store.add("{\"cfm_feebill\": ["
                + "{\"id\": 852, \"billno\": \"FB-2\", \"org\": 101, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 50},"
                + "{\"id\": 853, \"billno\": \"FB-3\", \"org\": 100, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 50,"
                + " \"entry\": [{\"id\": 1, \"srcbillno\": \"GC-2026-001\"}]},"
                + "{\"id\": 854, \"billno\": \"FB-4\", \"org\": 100, \"billstatus\": \"C\", \"currency\": 1, \"enpayamt\": 60,"
                + " \"entry\": [{\"id\": 2, \"srcbillno\": \"GC-2026-009\"}]}]}");
        FormView contract = Host.openRecord("gm_guaranteecontract", 5001L, OperationStatus.EDIT);
        Host.press(contract, "newentryfee");
        // Row 0's feeorg is set to 101 before the picker opens; the picked bills later overwrite
        // it.
        Host.enter(contract, "feeorg", 101L, 0);
        List<DynamicObject> offered = Host.openPicker(contract, "feenumber", 0);
        assertEquals(2, offered.size());
        assertEquals(854L, offered.get(1).getLong("id"));
        // Picking two bills fills row 0 and adds row 1, and both rows take feeorg 100, replacing
        // the 101 entered on row 0.
        Host.pick(contract, 851L, 854L);
        assertEquals(100L, ((DynamicObject) contract.getModel().getValue("feeorg", 0)).getLong("id"));
        assertEquals("FB-4", contract.getModel().getValue("feenumber", 1));
        assertEquals(100L, ((DynamicObject) contract.getModel().getValue("feeorg", 1)).getLong("id"));
        // totalfeeamount is recomputed over both filled rows once the pick is done.
        assertEquals(0, new BigDecimal(860).compareTo((BigDecimal) contract.getModel().getValue("totalfeeamount")));
    }

    @Test
    void newFeeRowNeedsFundOrg() {
        FormView contract = Host.openNew("gm_guaranteecontract", null);
        // Clearing org on a new contract makes newentryfee fail with the tip, and no feedetail row
        // is added.
        Host.enter(contract, "org", null);
        Host.press(contract, "newentryfee");
        assertTrue(contract.tips.contains("基本信息中的资金组织不能为空。"));
        assertEquals(0, contract.getModel().getEntryRowCount("feedetail"));
    }
}

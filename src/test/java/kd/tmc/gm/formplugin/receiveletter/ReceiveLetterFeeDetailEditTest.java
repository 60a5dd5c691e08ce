/*
 * Checks the fee rows of a receive letter opened for edit: when the fee currency cell locks, which
 * fee org each row gets, and which accounts the fee account picker offers. Each test starts from
 * one letter with three fee rows, a disabled currency 3 and three accounts of company 100.
 */
package kd.tmc.gm.formplugin.receiveletter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReceiveLetterFeeDetailEditTest {

    private FormView letter;

    @BeforeEach
    void setUp() {
        // Clearing first keeps data from an earlier test out of this one.
        Store.clear();
        Store.load("/data/sample.json");
        Store.add("{\"gm_receiveletter\": [{\"id\": 9001, \"billno\": \"RL-1\", \"org\": 100, \"amount\": 1000, \"currency\": 1,"
                + " \"feedetail\": [{\"id\": 1, \"feenumber\": \"FY-1\", \"feecurrency\": 1, \"feeorg\": 101},"
                + " {\"id\": 2, \"feescheme\": 801, \"feecurrency\": 1}, {\"id\": 3, \"feecurrency\": 2}]}],"
                + " \"bd_currency\": [{\"id\": 3, \"number\": \"EUR\", \"enable\": false}],"
                + " \"am_accountbank\": [{\"id\": 902, \"company\": 100, \"acctstatus\": \"normal\", \"currency\": [2]},"
                + " {\"id\": 903, \"company\": 100, \"acctstatus\": \"normal\", \"currency\": [1]},"
                + " {\"id\": 904, \"company\": 100, \"acctstatus\": \"normal\", \"currency\": [3]}]}");
        Host.signIn(1L, 100L);
        letter = Host.openRecord("gm_receiveletter", 9001L, OperationStatus.EDIT);
    }

    /**
     * Ids of the rows the picker offers, comma-joined; an empty picker gives an empty string.
     */
    private String offeredAccounts(int row) {
        return Host.openPicker(letter, "feeacctbank", row).stream().map(r -> r.getString("id")).collect(Collectors.joining(","));
    }

    @Test
    void feeCurrencyLockFeeOrgAndAccountPicker() {
        // Rows 0 and 1 hold a fee number or a fee scheme and should be locked; row 2 holds only a
        // currency.
        assertFalse(letter.isEnable("feecurrency", 0));
        assertFalse(letter.isEnable("feecurrency", 1));
        assertTrue(letter.isEnable("feecurrency", 2));
        Host.enter(letter, "feescheme", 801L, 2);
        assertFalse(letter.isEnable("feecurrency", 2));
        Host.enter(letter, "feescheme", null, 1);
        assertTrue(letter.isEnable("feecurrency", 1));
        Host.press(letter, "newentryfee");
        // Row 3 is the added row; row 0's fee org 101 is expected to become the letter's org 100
        // too.
        for (int row = 0; row < 4; row++) {
            assertEquals(100L, ((DynamicObject) letter.getModel().getValue("feeorg", row)).getLong("id"));
        }
        // 903 matches row 0's currency 1, while 902 and 904 do not; 901 comes from the loaded
        // sample data.
        assertEquals("901,903", offeredAccounts(0));
    }

    @Test
    void accountPickerNeedsFeeCurrencyHeldAndEnabled() {
        Host.press(letter, "newentryfee");
        Host.enter(letter, "feecurrency", 3L, 3);
        // Disabled currency 3 offers nothing; with no currency, no account is filtered out.
        assertEquals("", offeredAccounts(3));
        Host.enter(letter, "feecurrency", null, 3);
        assertEquals("901,902,903,904", offeredAccounts(3));
    }
}

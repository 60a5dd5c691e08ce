/*
 * Tests the home card that lists letters of guarantee expiring soon. Each test adds letters
 * numbered T<id> that started 9 days ago and expire a given number of days from today. It then
 * opens the card and compares only the T rows, in the order shown.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class GuarLetterExpireWarnPluginTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        Store.load("/data/sample.json");
        Host.signIn(1L, 100L);
    }

    /** Letter T<id> of org and applying org, expiring in days from today. */
    private static void letter(int id, int org, int applyorg, boolean reissue, int days, String status, String biz) {
        // %1$d reuses the id for the bill number, amount and beneficiary, so letter 3 is T3 with
        // amount 3 and beneficiary B3.
        Store.add(String.format("{gm_letterofguarantee:[{id:%d,billno:'T%1$d',org:%d,applyorg:%d,isreissue:%b,amount:%1$d,"
                + "currency:2,startdate:'%s',expiredate:'%s',billstatus:'%s',bizstatus:'%s',finorginfo:402,textbeneficiary:'B%1$d'}]}",
                id, org, applyorg, reissue, LocalDate.now().minusDays(9), LocalDate.now().plusDays(days), status, biz));
    }

    /** The card's rows of the test's letters (the sample's fixed-date letters left out). */
    private static List<DynamicObject> shown() {
        // Keeping only T bill numbers leaves out the sample's fixed-date letters, whose presence
        // depends on today's date.
        return Host.openNew("gm_letterexpirewarn", null).getModel().getEntryEntity("entryentity").stream()
                .filter(r -> r.getString("billno").startsWith("T")).collect(Collectors.toList());
    }

    private static String billnos() {
        return shown().stream().map(r -> r.getString("billno")).collect(Collectors.joining(","));
    }

    @Test
    void listsLettersExpiringWithin30DaysSoonestFirst() {
        // Days to expiry are 10, 3 and 20 for the three letters expected, which appear soonest
        // first as T2, T1, T3. T4 (40 days), T5 (yesterday), T6 (status A), T7 (cancelled) and T8
        // (org 102, not reissued) are left out.
        letter(1, 100, 100, false, 10, "C", "doing");
        letter(2, 101, 101, false, 3, "C", "doing");
        letter(3, 102, 100, true, 20, "C", "doing");
        letter(4, 100, 100, false, 40, "C", "doing");
        letter(5, 100, 100, false, -1, "C", "doing");
        letter(6, 100, 100, false, 5, "A", "doing");
        letter(7, 100, 100, false, 5, "C", "cancelled");
        letter(8, 102, 102, false, 5, "C", "doing");
        List<DynamicObject> rows = shown();
        assertEquals("T2,T1,T3", rows.stream().map(r -> r.getString("billno")).collect(Collectors.joining(",")));
        DynamicObject r = rows.get(2);
        // Row T3 shows org A公司, institution 平安融资担保有限公司, amount 3, beneficiary B3, currency 美元, id
        // 3 and the start and expiry dates.
        assertEquals("A公司 平安融资担保有限公司 3 B3 美元 3 " + LocalDate.now().minusDays(9) + " " + LocalDate.now().plusDays(20),
                String.format("%s %s %s %s %s %s %tF %tF", r.get("org"), r.get("finorginfo"), r.getBigDecimal("amount").intValue(),
                        r.get("textbeneficiary"), r.get("currency"), r.get("id"), r.get("startdate"), r.get("expiredate")));
    }

    @Test
    void windowRunsFromTodayTo30DaysAndClaimedLettersAreLeftOut() {
        // Expiry today and in 30 days both count, while 31 days, a claimed letter and a status-B
        // letter do not.
        letter(1, 100, 100, false, 0, "C", "doing");
        letter(2, 100, 100, false, 30, "C", "doing");
        letter(3, 100, 100, false, 31, "C", "doing");
        letter(4, 100, 100, false, 5, "C", "claimed");
        letter(5, 101, 101, false, 5, "B", "doing");
        assertEquals("T1,T2", billnos());
    }

    @Test
    void reissuedLettersOfOtherOrgsNeedAnAuthorisedApplyingOrgAndKeepTheStatusRules() {
        // For org 102, only the reissued letter applied by org 101 is shown. Applying org 102, a
        // non-reissued letter, a cancelled letter and a status-B letter are all left out.
        letter(1, 102, 101, true, 5, "C", "doing");
        letter(2, 102, 102, true, 5, "C", "doing");
        letter(3, 102, 100, false, 5, "C", "doing");
        letter(4, 102, 100, true, 5, "C", "cancelled");
        letter(5, 102, 100, true, 5, "B", "doing");
        assertEquals("T1", billnos());
    }
}

/*
 * Tests the pie chart that sums letters of guarantee per financial institution in the signed-in
 * org's base currency. Tests add letters, institutions and exchange rates, then open the chart and
 * read its slices as name=amount in the order shown, with trailing zeros stripped.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.chart.PieChart;
import kd.bos.host.Host;
import kd.bos.host.Store;

class LetterOfGuaranteeAnalysisHistogramChartPluginTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        Store.load("/data/sample.json");
        // USD into CNY from today on; the sample's letters: 中国银行 2100000 CNY, 平安 500000 CNY + 200000 USD.
        Store.add("{bd_exrate:[{id:91,currency:2,tarcurrency:1,rate:7,effectdate:'" + LocalDate.now() + "'}]}");
        Host.signIn(1L, 100L);
    }

    private static void letter(int id, int org, int applyorg, boolean reissue, String status, int fin, int currency, int amount) {
        // Store.add accepts unquoted keys and single-quoted strings.
        Store.add(String.format("{gm_letterofguarantee:[{id:%d,org:%d,applyorg:%d,isreissue:%b,billstatus:'%s',finorginfo:%d,"
                + "currency:%d,amount:%d}]}", id, org, applyorg, reissue, status, fin, currency, amount));
    }

    /** The slices shown, name=amount, in order. */
    private static String slices() {
        PieChart chart = Host.openNew("gm_letteranalysischart", null).getControl("piechartap");
        return chart.getSeries().stream().flatMap(s -> Arrays.stream(s.getData()))
                .map(i -> i.getName() + "=" + new BigDecimal(i.getValue().toString()).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(","));
    }

    @Test
    void sumsAuditedLettersPerInstitutionInBaseCurrencyLargestFirst() {
        // A rate of 9 that takes effect tomorrow is not used. 平安 becomes 500000 + 200000 × 7 +
        // 100000 × 7 = 2600000, and letters 2 to 4 add nothing, as 中国银行 stays at the sample's
        // 2100000.
        Store.add("{bd_exrate:[{id:92,currency:2,tarcurrency:1,rate:9,effectdate:'" + LocalDate.now().plusDays(1) + "'}]}");
        letter(1, 102, 101, true, "C", 402, 2, 100000);
        letter(2, 102, 102, true, "C", 401, 1, 9000000);
        letter(3, 102, 100, false, "C", 401, 1, 9000000);
        letter(4, 100, 100, false, "A", 401, 1, 9000000);
        assertEquals("平安融资担保有限公司=2600000,中国银行=2100000,其它=0", slices());
    }

    @Test
    void namesTheBankCategoryOnlyForTypeFi014AndCountsNoRateAsZero() {
        // F4 and F5 share bank_cate 501 but differ in finorgtype; F6 has neither; currency 3 has
        // no exchange rate.
        Store.add("{bd_finorginfo:[{id:403,name:'F3',finorgtype:601},{id:404,name:'F4',bank_cate:501,finorgtype:602},"
                + "{id:405,name:'F5',bank_cate:501,finorgtype:601},{id:406,name:'F6'}],bd_currency:[{id:3,number:'EUR'}]}");
        letter(1, 100, 100, false, "C", 403, 1, 3);
        letter(2, 100, 100, false, "C", 404, 1, 4);
        letter(3, 101, 101, false, "C", 405, 1, 5);
        letter(4, 100, 100, false, "C", 406, 3, 6);
        // F5's 5 joins the 中国银行 slice, F4 keeps its own name, and F6's EUR letter counts as 0
        // because no rate exists.
        assertEquals("中国银行=2100005,平安融资担保有限公司=1900000,F4=4,F3=3,F6=0,其它=0", slices());
    }

    @Test
    void showsTheLargestEightAndSumsTheRestIntoOther() {
        // With ten institutions, the slices show the eight largest, and F2 + F1 = 3 go into 其它.
        for (int i = 1; i <= 8; i++) {
            Store.add("{bd_finorginfo:[{id:" + (410 + i) + ",name:'F" + i + "'}]}");
            letter(i, 100, 100, false, "C", 410 + i, 1, i);
        }
        assertEquals("中国银行=2100000,平安融资担保有限公司=1900000,F8=8,F7=7,F6=6,F5=5,F4=4,F3=3,其它=3", slices());
    }

    @Test
    void orgWithoutBaseCurrencyLeavesTheChartEmpty() {
        // Org 103 has no base currency, so the chart shows no slices at all.
        Store.add("{bos_org:[{id:103,number:'D',name:'D公司'}]}");
        Host.signIn(1L, 103L);
        assertEquals("", slices());
    }
}

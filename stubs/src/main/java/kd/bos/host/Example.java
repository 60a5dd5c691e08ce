// Stand-in host's example run: loads the sample data, signs in, opens the two home cards, a guarantee contract and
// a guarantee letter with their plug-ins as the host would, and prints what the host shows.
package kd.bos.host;

import java.math.BigDecimal;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;

public class Example {

    public static void main(String[] args) {
        Store.load("/data/sample.json");
        Host.signIn(1L, 100L);

        FormView warn = Host.openNew("gm_letterexpirewarn", null);
        print("保函到期预警", warn, "entryentity", "org", "billno", "finorginfo", "amount", "expiredate", "currency");

        FormView chart = Host.openNew("gm_letteranalysischart", null);
        System.out.println("== 保函分析");
        for (PieSeries series : ((PieChart) chart.getControl("piechartap")).getSeries()) {
            for (ItemValue item : series.getData()) {
                System.out.println("  " + series.getName() + " | " + item.getName() + " | " + item.getValue());
            }
        }

        FormView contract = Host.openRecord("gm_guaranteecontract", 5001L, OperationStatus.VIEW);
        print("担保合约 " + contract.getModel().getValue("billno"), contract, "guaranteedebt_entry",
                "gsrcbillno", "gcparty", "gdebtorg", "gdebtcurrency", "gdebtbalance", "gstatus");
        print("  授信额度", contract, "creditlimit_entity", "creditlimitno", "creditlimitcurrency", "creditlimittotalamt", "creditlimitavaamt");
        System.out.println("  担保方式页签: tabensure=" + contract.isVisible("tabensure") + " tabmortgage=" + contract.isVisible("tabmortgage"));

        FormView letter = Host.openRecord("gm_letterofguarantee", 6001L, OperationStatus.VIEW);
        print("保函 " + letter.getModel().getValue("billno"), letter, "feedetail", "feenumber", "feecurrency", "feeamt", "excrate", "feeorg");
        System.out.println("  保函金额 " + shown(letter.getModel().getValue("amount")) + "  总费用 " + shown(letter.getModel().getValue("totalfeeamount"))
                + "  费率% " + shown(letter.getModel().getValue("feerate")));
    }

    private static void print(String title, FormView view, String entry, String... fields) {
        System.out.println("== " + title);
        view.tips.forEach(tip -> System.out.println("  提示: " + tip));
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            StringBuilder line = new StringBuilder(" ");
            for (String field : fields) {
                line.append(" | ").append(shown(row.get(field)));
            }
            System.out.println(line);
        }
    }

    /** A value as the host shows it: a date as its day, a decimal without its trailing zeros. */
    private static Object shown(Object value) {
        return value instanceof java.util.Date ? String.format("%tF", value)
                : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
    }
}

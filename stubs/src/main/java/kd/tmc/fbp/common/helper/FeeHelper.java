// Stand-in for the treasury common module's fee helper: the total fee of the fee rows (feedetail) and the fee rate.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class FeeHelper {

    /** Puts Σ feeamt × excrate into totalfeeamount; with the flag, tips each row that has a fee but no rate. */
    public static BigDecimal calcTotalFee(AbstractFormDataModel model, FormView view, boolean isShowErrorTip) {
        BigDecimal total = BigDecimal.ZERO;
        int row = 0;
        for (DynamicObject fee : model.getEntryEntity("feedetail")) {
            row++;
            BigDecimal amount = fee.getBigDecimal("feeamt");
            BigDecimal rate = fee.getBigDecimal("excrate");
            if (EmptyUtil.isNoEmpty(amount) && EmptyUtil.isEmpty(rate) && isShowErrorTip) {
                view.showTipNotification(String.format("费用明细第%d行的汇率不能为空。", row));
            }
            if (amount != null && rate != null) {
                total = total.add(amount.multiply(rate));
            }
        }
        model.setValue("totalfeeamount", total);
        return total;
    }

    /** Puts total ÷ amount × year basis ÷ term × 100 (6 decimals) into feerate; 0 when amount, term or total is empty. */
    public static void calcFeeRate(AbstractFormDataModel model, FormView view, Pair<String, String> amountProp,
                                   BigDecimal totalFee, BigDecimal yearBasis, BigDecimal term) {
        BigDecimal amount = (BigDecimal) model.getValue(amountProp.getLeft());
        BigDecimal rate = BigDecimal.ZERO;
        if (!EmptyUtil.isAnyoneEmpty(amount, term, totalFee)) {
            rate = totalFee.multiply(yearBasis).multiply(Constants.ONE_HUNDRED).divide(amount.multiply(term), 6, RoundingMode.HALF_UP);
        }
        model.setValue("feerate", rate);
    }

    public static void calcFeeAndRate(AbstractFormDataModel model, FormView view, boolean isShowErrorTip,
                                      Pair<String, String> amountProp, BigDecimal yearBasis, BigDecimal term) {
        BigDecimal total = calcTotalFee(model, view, isShowErrorTip);
        calcFeeRate(model, view, amountProp, total, yearBasis, term);
    }
}

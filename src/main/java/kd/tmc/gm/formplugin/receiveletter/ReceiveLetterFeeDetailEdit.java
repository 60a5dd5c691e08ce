/*
 * Keeps a received guarantee letter's fee-detail entry in step with the bill. After data binding,
 * it locks the fee currency on rows that already have a fee number or scheme, then recomputes fees
 * and rate. Edits to fee rows, the amount, the total fee or the dates trigger recalculation
 * through FeeHelper, using a 365-day year basis and the day count between the start and expiry
 * dates. New fee rows get the bill's org as fee org, and the bank-account picker is filtered to
 * the row's fee currency.
 */
package kd.tmc.gm.formplugin.receiveletter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.FeeHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class ReceiveLetterFeeDetailEdit extends AbstractBizBillFeeTabEdit {

    /**
     * 实体中字段标识“保函金额”
     */
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // Pairs the model field key with its localized label; FeeHelper receives this pair as the
        // bill-side base amount for rate calculation.
        return Pair.of("amount", ResManager.loadKDString("保函金额", "ReceiveLetterFeeDetailEdi_0", "tmc-gm-formplugin", new Object[0]));
    }

    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "ReceiveLetterFeeDetailEdi_1", "tmc-gm-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Row enable states live on the view, so the currency lock is reapplied on every bind
        // before fees and rate are recalculated.
        setFeeEntryEnableForLoad();
        FeeHelper.calcFeeAndRate(this.getModel(), this.getView(),true,getBizBillFeeAmtFieldProp(),getYrBasis(false),getTerm(false));
    }

    @Override
    public void addField(TableValueSetter vs) {
        super.addField(vs);
        vs.addField("feeorg");
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // vs.getCount() - 1 addresses the row the parent's addRow just appended, so this must run
        // after super or it would hit the previous row.
        vs.set("feeorg", feeBill.get("org"), vs.getCount() - 1);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        // Only deletions from the feedetail entry trigger recalculation; other entries are
        // ignored.
        if ("feedetail".equals(entryProp.getName())) {
            //费用行删除后，重新计算费用及折算汇率
            FeeHelper.calcFeeAndRate(this.getModel(), this.getView(),false,getBizBillFeeAmtFieldProp(),getYrBasis(false),getTerm(false));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only newentryfee is handled here; other operation keys get just the parent's handling.
        switch (opKey) {
            case "newentryfee":
                afterNewEntryFee();
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set supplies the row index; header fields such as amount
        // ignore it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "feescheme":
                // No break here: a scheme change updates the currency lock and then falls through
                // to recompute the total fee, like a fee amount or rate edit.
                setFeeEntryEnableByScheme(rowIndex);
            case "feeamt":
            case "excrate":
                FeeHelper.calcTotalFee(this.getModel(), this.getView(), false);
                break;
            case "totalfeeamount":
            case "amount":
            case "startdate":
            case "expiredate":
                // The total fee is read back from the model, so the rate uses the current total
                // together with the amount and term.
                FeeHelper.calcFeeRate(this.getModel(), this.getView(), getBizBillFeeAmtFieldProp(),(BigDecimal)this.getModel().getValue("totalfeeamount"),getYrBasis(false),getTerm(false));
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // If the parent already cancelled the selection, no currency filter is added.
        if (evt.isCancel()) {
            return;
        }
        String propName = evt.getProperty().getName();
        if ("feeacctbank".equals(propName)) {
            acctBankF7Evt(evt);
        }
    }

    /**
     * 收费起始日期实体字段标识
     */
    private String getStartDateFieldProp() {
        return "startdate";
    }

    /**
     * 收费到期日期实体字段标识
     */
    private String getEndDateFieldProp() {
        return "expiredate";
    }

    /**
     * 获取收费起止日期相差天数
     *
     * @param isShowErrorTip 别用了此参数！！！
     */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        Date startDate = (Date) this.getModel().getValue(this.getStartDateFieldProp());
        Date endDate = (Date) this.getModel().getValue(this.getEndDateFieldProp());
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return null;
        }
        // Returns null when either date is blank; otherwise the DateUtils day difference is
        // reduced by one, e.g. a difference of 30 yields a term of 29.
        return BigDecimal.valueOf(DateUtils.getDiffDays(startDate, endDate) - 1);
    }

    /**
     * 年度基准天数
     *
     * @param isShowErrorTip 别用了此参数！！！
     */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // Always 365, whatever the argument and regardless of leap years.
        return new BigDecimal("365");
    }


    private void afterNewEntryFee() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection feeDetailEntry = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < feeDetailEntry.size(); i++) {
            // Overwrites feeorg on every fee row, not only the new one, with the header org as it
            // currently stands.
            this.getModel().setValue("feeorg", org, i);
        }
    }

    private void setFeeEntryEnableByScheme(Integer rowIndex) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dy = entrys.get(i);
            // The loop visits all rows but acts only on the changed one; a null index acts on
            // none.
            if (null == rowIndex || rowIndex != i) {
                continue;
            }
            DynamicObject feeScheme = dy.getDynamicObject("feescheme");
            // Unlike the load-time lock, this also re-enables the currency when the scheme is
            // cleared.
            if (EmptyUtil.isNoEmpty(feeScheme)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"feecurrency"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"feecurrency"});
            }
        }
    }

    /**
     * 加载时，已有费用编号或收付款方案的费用行锁定“费用币种”
     */
    private void setFeeEntryEnableForLoad() {
        DynamicObjectCollection feeDetailEntry = this.getModel().getEntryEntity("feedetail");
        for (int i = 0; i < feeDetailEntry.size(); i++) {
            DynamicObject dy = feeDetailEntry.get(i);
            DynamicObject feeScheme = dy.getDynamicObject("feescheme");
            String feeNumber = dy.getString("feenumber");
            // Rows with neither value are left at their default enable state; nothing here
            // re-enables them.
            if (EmptyUtil.isNoEmpty(feeNumber) || EmptyUtil.isNoEmpty(feeScheme)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"feecurrency"});
            }
        }
    }

    private void acctBankF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        int currRow = evt.getRow();
        DynamicObject currRowInfo = getModel().getEntryRowEntity("feedetail", currRow);
        DynamicObject feeCurrency = currRowInfo.getDynamicObject("feecurrency");

        // Appends to the list's existing filters, so accounts must both pass any earlier filters
        // and hold the row's fee currency as an enabled entry of their currency multi-value field.
        // A row without a fee currency gets only the earlier filters.
        if (EmptyUtil.isNoEmpty(feeCurrency)) {
            qFilters.add(new QFilter("currency.fbasedataid.id", "in", Collections.singletonList(feeCurrency.getPkValue()))
                    .and(new QFilter("currency.fbasedataid.enable", "=", "1")));
        }
    }
}

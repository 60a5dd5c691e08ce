/*
 * Adds a fee-collecting organization column to the guarantee contract's fee detail tab and keeps
 * fee totals and rates in step with the contract. Fee rows built from selected fee bills take that
 * bill's org as collector. The collector picker is limited to the contract's own funding org,
 * which must be set before a fee row can be added. Rate calculations use the contract "amount"
 * field as base, a fixed 365-day year basis and a term derived from begindate and enddate. Fees
 * and rates are recalculated after data binding, after fee rows are deleted, and when amount, date
 * or fee fields change.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.FeeHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 担保合约费用明细
 */
public class GuaranteeContractFeeDetailEdit extends AbstractBizBillFeeTabEdit {

    /**
     * 收费机构
     */
    private static final String FEEORG = "feeorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker listener must be registered here so that beforeF7Select below runs when the
        // collecting organization field opens its selection list.
        BasedataEdit feeOrg = this.getView().getControl(FEEORG);
        feeOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        //此处取担保合约的金额
        return Pair.of("amount", ResManager.loadKDString("担保合约金额", "GuaranteeContractFeeDetailEdit_0", "tmc-gm-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "GuaranteeContractFeeDetailEdit_1", "tmc-gm-formplugin"));
    }

    @Override
    public void addField(TableValueSetter vs) {
        super.addField(vs);
        // The column is declared on the setter before addRow fills it, so the value set by key
        // there has a matching field.
        vs.addField(FEEORG);
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // 收费机构
        vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String propName = evt.getProperty().getName();
        if (FEEORG.equals(propName)) {
            //收费机构限定为当前资金组织
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Filtering on the contract org's primary key leaves that one org as the only choice
            // in the list.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", org.getPkValue()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //计算费率
        FeeHelper.calcFeeAndRate(this.getModel(), this.getView(), true, this.getBizBillFeeAmtFieldProp(), this.getYrBasis(false), this.getTerm(false));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        // Only deletions in the feedetail entry trigger the recalculation; deleting rows in other
        // entries leaves fees untouched.
        if ("feedetail".equals(entryProp.getName())) {
            //计算费率
            FeeHelper.calcFeeAndRate(this.getModel(), this.getView(), false, this.getBizBillFeeAmtFieldProp(), this.getYrBasis(false), this.getTerm(false));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Row index and new value come from the first change set entry and are read for every
        // property change, before the name is checked.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("feenumber".equals(propertyName) && EmptyUtil.isNoEmpty(newValue)) {
            // Whenever a non-empty fee number is entered, feeorg on that same row is written as
            // null through the helper rather than through a plain setValue.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(), FEEORG, null, rowIndex);
        }
        switch (propertyName) {
            case "feescheme":
            case "feeamt":
            case "excrate":
                //重算总费用
                FeeHelper.calcTotalFee(this.getModel(), this.getView(), false);
                break;
            case "totalfeeamount":
            case "amount":
            case "begindate":
            case "enddate":
                //重新计算费率
                FeeHelper.calcFeeRate(this.getModel(), this.getView(), this.getBizBillFeeAmtFieldProp(), (BigDecimal) this.getModel().getValue("totalfeeamount"), this.getYrBasis(false), this.getTerm(false));
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        //新增行
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Adding a fee row without a funding org is cancelled, because both the collector
            // filter and the fee bill query read that org's primary key.
            if (EmptyUtil.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("基本信息中的资金组织不能为空。", "GuaranteeContractFeeDetailEdit_2", "tmc-gm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
        this.getModel().setValue(FEEORG, feeBill.getDynamicObject("org"), indexRow);
    }

    @Override
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String billNo = (String) this.getModel().getValue("billno");
        // Candidate fee bills belong to the contract org, are audited, have a non-zero enpayamt,
        // and either have no entry rows or have entry rows whose srcbillno differs from this
        // contract's bill number.
        QFilter qFilter = new QFilter("org", "in", new Object[]{org.getPkValue()});
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        qFilter.and(new QFilter("entry.srcbillno", "!=", billNo).or("entry", "is null", null));
        return qFilter;
    }
    private String getStartDateFieldProp() {
        return "begindate";
    }

    private String getEndDateFieldProp() {
        return "enddate";
    }

    @Override
    public BigDecimal getTerm(boolean isShowErrorTip) {
        Date startDate = (Date) this.getModel().getValue(this.getStartDateFieldProp());
        Date endDate = (Date) this.getModel().getValue(this.getEndDateFieldProp());
        // Without both dates no term can be formed, so null is returned; the flag is ignored and
        // no tip is shown.
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return null;
        }
        // One is subtracted from the day difference; e.g. if getDiffDays yields 365 for the two
        // dates, the term is 364.
        return BigDecimal.valueOf(DateUtils.getDiffDays(startDate, endDate) - 1);
    }

    @Override
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // The year basis is fixed at 365 regardless of the flag.
        return new BigDecimal(365);
    }

}

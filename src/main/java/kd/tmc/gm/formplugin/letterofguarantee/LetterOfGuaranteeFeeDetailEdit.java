/*
 * Drives the fee tab of a guarantee letter bill on top of the generic business-bill fee tab. Each
 * fee row gets a paying org (feeorg). Its choices are limited to the bill's fund org, guarantee
 * applicant and reissue applicant; rows holding any other org are cleared when those orgs change.
 * When fees, exchange rates, the letter amount or the dates change, FeeHelper recalculates the
 * total fee and the fee rate. The rate uses the letter amount, a 365-day year and a term derived
 * from the start and expiry dates.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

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
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.FeeHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保函费用
 **/
public class LetterOfGuaranteeFeeDetailEdit extends AbstractBizBillFeeTabEdit {

    /**
     * Paying org field on the feedetail entry rows.
     */
    private static final String FEEORG = "feeorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeOrg = this.getView().getControl(FEEORG);
        // Without this listener beforeF7Select is never invoked for feeorg, so its list would be
        // unfiltered.
        feeOrg.addBeforeF7SelectListener(this);
    }

    /**
     * 取业务单据实体中，代表“实际保证金或放款金额”的字段
     *
     * @return
     */
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // Field key plus localized label of the letter amount that fee rates are calculated
        // against.
        return Pair.of("amount", ResManager.loadKDString("保函金额", "LetterOfGuaranteeFeeDetailEdit_02", "tmc-gm-formplugin", new Object[0]));
    }

    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "LetterOfGuaranteeFeeDetailEdit_01", "tmc-gm-formplugin", new Object[0]));
    }

    /**
     * 重新添加字段(代付组织)
     *
     * @param vs
     */
    @Override
    public void addField(TableValueSetter vs) {
        super.addField(vs);
        vs.addField(FEEORG);
    }

    /**
     * 添加行(代付组织)
     *
     * @param vs
     * @param feeBill
     */
    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // Super has just appended the row, so count − 1 is its index; the fee bill's org becomes
        // the row's paying org.
        vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
    }

    /**
     * 初始化页面后,重新算费用、费用比列
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Recomputes fee and rate once the loaded data is bound to the view.
        FeeHelper.calcFeeAndRate(this.getModel(), this.getView(), true, getBizBillFeeAmtFieldProp(),
                getYrBasis(false), getTerm(false));
    }

    /**
     * 删除行重新计算费用、费用比列
     *
     * @param e
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        // Deletions in other entries do not affect fees, so only feedetail triggers the
        // recalculation.
        if ("feedetail".equals(entryProp.getName())) {
            FeeHelper.calcFeeAndRate(this.getModel(), this.getView(), false, getBizBillFeeAmtFieldProp(),
                    getYrBasis(false), getTerm(false));
        }
    }

    /**
     * F7过滤配置
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        super.beforeF7Select(evt);
        switch (propName) {
            case FEEORG:
                feeOrgF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 费用账号开户银行过滤
     *
     * @param evt
     */
    public void addAccBankFilter(BeforeF7SelectEvent evt) {
        // Bank accounts are chosen per row, so the current feedetail row's paying org is required.
        // Without one the selection is cancelled with a tip; otherwise only normal-status accounts
        // of that org are listed.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("feedetail");
        DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(FEEORG, currentRowIndex);
        if (EmptyUtil.isEmpty(feeOrg)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("费用信息中的付款组织不能为空。", "LetterOfGuaranteeFeeDetailEdit_06", "tmc-gm-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(feeOrg.getLong("id"))
                .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 费用组织 字段的过滤
     *
     * @param evt
     */
    private void feeOrgF7(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        Set<Long> payOrgs = getPayOrgs();
        // If none of the three orgs is set the set is empty and the list shows nothing.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", payOrgs));
    }

    /**
     * 修改值触发事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is examined.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "feenumber":
                if (EmptyUtil.isNoEmpty(newValue)) {
                    // Picking a fee number clears the paying org without firing this handler
                    // again, so the feeorg branch below, which clears feeacctbank, does not run.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), FEEORG, null, rowIndex);
                }
                break;
            case "applyorg"://申请组织
            case "applyreissueorg"://续开申请组织
            case "isreissue"://是否续开
                orgChgEvt();
                break;
            case "feeorg"://付款组织
                // The account bank depends on the paying org, so a stale account is cleared
                // whenever the org changes.
                getModel().setValue("feeacctbank", null, rowIndex);
                break;
            case "feescheme":
            case "feeamt"://费用
            case "excrate"://汇率
                // Fee, scheme or rate edits change only the total, not the basis amount or term.
                FeeHelper.calcTotalFee(this.getModel(), this.getView(), false);
                break;
            case "totalfeeamount":
            case "amount":
            case "startdate":
            case "expiredate":
                // Recomputes only the rate, from the current total fee, the letter amount, 365 and
                // the date-based term.
                FeeHelper.calcFeeRate(getModel(), getView(), getBizBillFeeAmtFieldProp(),
                        (BigDecimal) getModel().getValue("totalfeeamount"), getYrBasis(false), getTerm(false));
                break;

            default:
                break;
        }
    }

    /**
     * 组织改变事件
     */
    private void orgChgEvt() {
        Set<Long> payOrgs = getPayOrgs();
        //清空不属于的付款组织
        int entryRowCount = this.getModel().getEntryRowCount("feedetail");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject feeOrg = (DynamicObject) this.getModel().getValue(FEEORG, i);
            // Clearing through setValue fires propertyChanged for feeorg, which also clears that
            // row's feeacctbank.
            if (!EmptyUtil.isEmpty(feeOrg) && !payOrgs.contains(feeOrg.getPkValue())) {
                this.getModel().setValue(FEEORG, null, i);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Adding a fee row is blocked until both fund org and applicant are set, as the paying-org
        // list and the fee number filter read them.
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
            if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(applyOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("基本信息中的资金组织和保函申请人不能为空。", "LetterOfGuaranteeFeeDetailEdit_03", "tmc-gm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
        // Goes through setValue, so the feeorg handler runs and clears the row's account bank.
        this.getModel().setValue(FEEORG, feeBill.getDynamicObject("org"), indexRow);
    }

    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        String billno = (String) this.getModel().getValue("billno");
        // Assumes org and applyorg are set; the newentryfee check keeps fee rows from being added
        // otherwise.
        QFilter qFilter = new QFilter("org", "in", new Object[]{org.getPkValue(), applyOrg.getPkValue()});
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        // Excludes fee bills whose entries already reference this letter's bill number, while
        // keeping bills with no entries; and() here extends qFilter itself.
        qFilter.and(new QFilter("entry.srcbillno", "!=", billno).or("entry", "is null", null));
        return qFilter;
    }

    private String getStartDateFieldProp() {
        return "startdate";
    }

    public String getBizBillTermFieldProp() {
        return "guaranteeterm";
    }

    private String getEndDateFieldProp() {
        return "expiredate";
    }

    /**
     * 获计业务单据的期限; 期限定性为BigDecimal类型
     *
     * @param isShowErrorTip
     * @return
     */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        // 若期限为空，则直接返回空白
        if (!verifyTerm(isShowErrorTip)) {
            return null;
        }
        // Term in days is one less than DateUtils.getDiffDays between start and expiry dates; if
        // that returns 366, the term is 365.
        return BigDecimal.valueOf(DateUtils.getDiffDays((Date) getModel().getValue(getStartDateFieldProp()),
                (Date) getModel().getValue(getEndDateFieldProp())) - 1);
    }

    /**
     * 获计业务单据的年基准天数
     *
     * @param isShowErrorTip
     * @return
     */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // Fixed year basis; the flag is not used.
        return new BigDecimal(365);
    }

    public boolean verifyTerm(boolean isShowErrorTip) {
        String term = (String) getModel().getValue(getBizBillTermFieldProp());
        // Only the guaranteeterm field's emptiness is checked; its value is not used in the day
        // count.
        if (EmptyUtil.isEmpty(term)) {
            if (isShowErrorTip) {
                this.getView().showTipNotification(ResManager.loadKDString("期限不能为空。", "LetterOfGuaranteeFeeDetailEdit_04", "tmc-gm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 付款组织集
     *
     * @return
     */
    private Set<Long> getPayOrgs() {
        // A set, so a fund org that is also the applicant appears once.
        Set<Long> orgList = new HashSet<>();
        //1、 资金组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        addOrg(orgList, org);

        //2、保函申请人
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        addOrg(orgList, applyOrg);

        //3、续开申请组织（可能为空）
        DynamicObject applyReissueOrg = (DynamicObject) this.getModel().getValue("applyreissueorg");
        addOrg(orgList, applyReissueOrg);
        return orgList;
    }

    private void addOrg(Set<Long> orgList, DynamicObject org) {
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        orgList.add(org.getLong("id"));
    }

    /**
     * 计算费用和费用比例
     *
     * @param isShowErrorTip
     */
    private void calcFeeAndRate(boolean isShowErrorTip) {
        // Total is computed first because the rate is derived from it; only the total calculation
        // is given the error-tip flag.
        BigDecimal totalFee = FeeHelper.calcTotalFee(this.getModel(),this.getView(),isShowErrorTip);
        FeeHelper.calcFeeRate(this.getModel(), this.getView(), getBizBillFeeAmtFieldProp(), totalFee, getYrBasis(false), getTerm(false));
    }

}

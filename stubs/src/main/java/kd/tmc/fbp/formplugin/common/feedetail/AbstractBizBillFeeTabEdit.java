// Stand-in for the treasury common module's fee tab base of business bills: the fee-number picker (fee bills,
// cfm_feebill) and the account picker of the fee rows (feedetail), and each row's rate into the bill currency.
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The fee-bill picker is limited to audited bills of the header org, and the account picker to
 * normal accounts of the row's fee org; the account picker is cancelled when the row has no fee
 * org. closedCallBack loads each picked fee bill whole: the first fills the current row, and the
 * rest are appended in one batch, after which each new row's excrate is set. propertyChanged sets
 * excrate the same way when feecurrency changes, using the bill currency field that a subclass
 * names.
 */
public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String FEE_ENTRY = "feedetail";
    private static final String FEE_BILL = "cfm_feebill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FieldEdit feeNumber = this.getControl("feenumber");
        feeNumber.addBeforeF7SelectListener(this);
        FieldEdit feeAcctBank = this.getControl("feeacctbank");
        feeAcctBank.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("feenumber".equals(name)) {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.setFormId(FEE_BILL);
            list.getListFilterParameter().getQFilters().add(getFeeNumberQFilter());
            list.setCloseCallBack(new CloseCallBack(this, "feenumber"));
        } else if ("feeacctbank".equals(name)) {
            addAccBankFilter(evt);
        }
    }

    /** The first picked fee bill fills the current row; each further one becomes a new row. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!"feenumber".equals(e.getActionId()) || EmptyUtil.isEmpty(e.getReturnData())) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        int row = this.getModel().getEntryCurrentRowIndex(FEE_ENTRY);
        DynamicObject first = TmcDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), FEE_BILL);
        this.getModel().setValue("feenumber", first.getString("billno"), row);
        this.getModel().setValue("feecurrency", first.get("currency"), row);
        this.getModel().setValue("feeamt", first.get("enpayamt"), row);
        setFeeValueAfterSelectFeeNumber(first, row);
        if (rows.size() > 1) {
            TableValueSetter vs = new TableValueSetter();
            addField(vs);
            for (int i = 1; i < rows.size(); i++) {
                addRow(vs, TmcDataServiceHelper.loadSingle(rows.get(i).getPrimaryKeyValue(), FEE_BILL));
            }
            for (int added : this.getModel().batchCreateNewEntryRow(FEE_ENTRY, vs)) {
                setExchangeRate(added);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("feecurrency".equals(e.getProperty().getName())) {
            setExchangeRate(e.getChangeSet()[0].getRowIndex());
        }
    }

    /** Puts the rate of the row's fee currency into the bill currency into the row's excrate. */
    private void setExchangeRate(int row) {
        DynamicObject feeCurrency = (DynamicObject) this.getModel().getValue("feecurrency", row);
        DynamicObject billCurrency = (DynamicObject) this.getModel().getValue(getBizBillCurrencyFieldProp().getLeft());
        if (feeCurrency != null && billCurrency != null) {
            BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(feeCurrency.getLong("id"), billCurrency.getLong("id"), DateUtils.getCurrentDate());
            this.getModel().setValue("excrate", rate, row);
        }
    }

    /** Audited fee bills of the header org. */
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return new QFilter("org", "=", org == null ? 0L : org.getPkValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
    }

    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
    }

    public void addField(TableValueSetter vs) {
        vs.addField("feenumber");
        vs.addField("feecurrency");
        vs.addField("feeamt");
    }

    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        vs.addRow(feeBill.getString("billno"), feeBill.get("currency"), feeBill.get("enpayamt"));
    }

    /** Normal accounts of the row's fee org; cancelled when the row has none. */
    public void addAccBankFilter(BeforeF7SelectEvent evt) {
        DynamicObject feeOrg = (DynamicObject) this.getModel().getValue("feeorg", this.getModel().getEntryCurrentRowIndex(FEE_ENTRY));
        if (feeOrg == null) {
            evt.setCancel(true);
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(
                TmcAccountHelper.getAccountBankFilterByOrg(feeOrg.getLong("id")).and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue()));
    }

    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    public abstract BigDecimal getTerm(boolean isShowErrorTip);

    public abstract BigDecimal getYrBasis(boolean isShowErrorTip);
}

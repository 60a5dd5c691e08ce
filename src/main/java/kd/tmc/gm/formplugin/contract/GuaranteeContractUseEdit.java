/*
 * Fills two entries on the guarantee contract form with the contract's current usage: the
 * guaranteed debts and the credit limits it secures. After data binding, it queries audited
 * guarantee use bills that point at this contract and drops expired ones. Each remaining bill goes
 * either to the credit limit entry, when its source bill type maps to cfm_creditlimit, or to the
 * debt entry, with its balance converted to the contract currency and a status code added. The
 * form's changed flag is saved and restored around this filling, so loading does not count as an
 * edit. Clicking a link in either entry opens the referenced bill or credit limit for viewing in a
 * new tab, after checking that it still exists.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Describe: 担保合约使用情况
 */
public class GuaranteeContractUseEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Joined with commas into the select list of the gm_guaranteeuse query; every field read from
     * the results below must appear here, e.g. gratio for the status and gexchrate for the
     * currency conversion.
     */
    private static final String[] gcProps = {"gcomment", "gcparty", "gsrcbillid", "gsrcbillno", "gsrcbilltype", "gdebtorg", "gdebtorgtext", "gdebtcurrency", "gdebtamount", "gdebtbalance", "gratio",
            "gexchrate", "gdebtstartdate", "gdebtenddate", "gcontract","gsrcbillbizamount","gcreditortype","gcreditor","gcreditortext"};

    @Override
    public void registerListener(EventObject e) {
        // Both entries share this plugin as hyperlink listener; hyperLinkClick tells them apart by
        // field name.
        EntryGrid grid = this.getControl("guaranteedebt_entry");
        grid.addHyperClickListener(this);

        EntryGrid creditLimit = this.getControl("creditlimit_entity");
        creditLimit.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadGuaranteeContractUse();
    }

    private void loadGuaranteeContractUse() {
        Long billId = (Long) this.getModel().getValue("id");
        // A contract with no id yet has no usages to look up, so both entries are left as they
        // are.
        if (EmptyUtil.isEmpty(billId)) {
            return;
        }
        QFilter gQF = new QFilter("gcontract.id", "=", billId);
        gQF.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", gcProps), gQF.toArray());
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // Expiry filtering is done by the helper; only its returned array is iterated, although
        // the list capacity below is sized from the unfiltered count.
        DynamicObject[] gcUseBillArr = GuaranteeUseHelper.removeExpireData( gcUseBills.toArray(new DynamicObject[gcUseBills.size()]) );
        DynamicObject gContractCcy = (DynamicObject) this.getModel().getValue("currency");
        // The contract currency id is compared with each debt's currency to decide whether its
        // balance needs converting.
        Long gContractCcyId = (Long) gContractCcy.getPkValue();

        List<Map<String, Object>> entryDataList = new ArrayList<>(gcUseBills.size());
        List<Long> creditLimitIds = new ArrayList<>();
        for (DynamicObject gcBIll : gcUseBillArr) {
            // The stored bill type is mapped to a form id; a credit-limit usage contributes only
            // its source bill id, which setCreditLimitEntry later turns into a full row.
            if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(gcBIll.getString("gsrcbilltype")))){
                creditLimitIds.add(gcBIll.getLong("gsrcbillid"));
            }else {
                BigDecimal debtBalance = gcBIll.getBigDecimal("gdebtbalance");
                Long debtBillOrg = gcBIll.getLong("gdebtorg");
                String debtBillOrgText = gcBIll.getString("gdebtorgtext");
                Long debtBillCcy = gcBIll.getLong("gdebtcurrency");
                // Conversion happens only when the debt has a currency, that currency differs from
                // the contract's and the balance is non-zero; e.g. a balance of 100 with gexchrate
                // 7.1 becomes 710. A debt with no currency keeps its raw balance.
                if (EmptyUtil.isNoEmpty(debtBillCcy) && !gContractCcyId.equals(debtBillCcy) && debtBalance.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal gExchangeRate = gcBIll.getBigDecimal("gexchrate");
                    debtBalance = debtBalance.multiply(gExchangeRate);
                }
                Map<String, Object> entry = new HashMap<>(16);
                entry.put("gsrcbilltype", gcBIll.get("gsrcbilltype"));
                entry.put("gsrcbillno", gcBIll.get("gsrcbillno"));
                entry.put("gsrcbillid", gcBIll.get("gsrcbillid"));
                // The creditor text takes precedence; the counterparty is shown only when no
                // creditor text is stored.
                entry.put("gcparty", EmptyUtil.isNoEmpty(gcBIll.getString("gcreditortext")) ? gcBIll.get("gcreditortext") : gcBIll.get("gcparty"));
                entry.put("gdebtorg", debtBillOrg);
                entry.put("gdebtorgtext", debtBillOrgText);
                entry.put("gdebtcurrency", debtBillCcy);
                entry.put("gdebtamount", gcBIll.get("gsrcbillbizamount"));
                entry.put("gdebtbalance", debtBalance);
                entry.put("gdebtstartdate", gcBIll.get("gdebtstartdate"));
                entry.put("gdebtenddate", gcBIll.get("gdebtenddate"));
                entry.put("gcomment", gcBIll.get("gcomment"));
                // The status is C when the guarantee ratio is zero; otherwise it is A while the
                // converted balance is non-zero and B once it reaches zero. For example, a ratio
                // of 50 with a balance of 0 gives B.
                entry.put("gstatus", gcBIll.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0 ? "C" : BigDecimal.ZERO.compareTo(debtBalance) != 0 ? "A" : "B");
                entryDataList.add(entry);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The flag is captured before any row is written so it can be put back afterwards;
        // otherwise filling these display rows would leave the form marked as edited.
        boolean dataChanged = model.getDataChanged();
        // Rows are batch-filled between beginInit and endInit, and the grid is then refreshed
        // explicitly so the new rows are shown.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("guaranteedebt_entry", model, entryDataList);
        model.endInit();
        this.getView().updateView("guaranteedebt_entry");
        setCreditLimitEntry(creditLimitIds);
        // The flag is restored after setCreditLimitEntry as well, because its setValue calls run
        // outside the init block.
        this.getModel().setDataChanged(dataChanged);

    }

    private String containsEntity(String gSrcBillType) {
        if ("cfm_loancontractbill".equals(gSrcBillType)) {
            return gSrcBillType;
        }
        if (gSrcBillType != null && gSrcBillType.indexOf("_loanbill") > 0) {
            return "cfm_loanbill";
        }
        return null;
    }

    private void setCreditLimitEntry(List<Long> creditLimitIds){

        // An empty list leaves the credit limit entry untouched.
        if(creditLimitIds.size() == 0){
            return;
        }
        // All rows are created first and then filled by index 0 to n-1, in the order of
        // creditLimitIds.
        this.getModel().batchCreateNewEntryRow("creditlimit_entity" , creditLimitIds.size() );
        for (int i = 0 ; i < creditLimitIds.size() ; i++){
            // Setting the id on the basedata field lets the model load the referenced credit
            // limit, which is read back next; if it comes back null, the currency and amount
            // columns of that row stay empty.
            this.getModel().setValue("creditlimitno", creditLimitIds.get(i) , i);
            DynamicObject creditNo = (DynamicObject)this.getModel().getValue("creditlimitno" , i);
            if(creditNo != null){
                this.getModel().setValue("creditlimitcurrency",creditNo.getDynamicObject("currency").getPkValue(), i);
                this.getModel().setValue("creditlimittotalamt",creditNo.getBigDecimal("totalamt"), i);
                this.getModel().setValue("creditlimitavaamt",creditNo.getBigDecimal("avaramt"), i);
            }
        }

    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        // A click on the credit limit number opens that credit limit; a click on any other link
        // field is treated as a debt row and uses that row's gsrcbillid and gsrcbilltype.
        if("creditlimitno".equals( fieldName )){
            DynamicObject creditLimit = (DynamicObject)this.getModel().getValue("creditlimitno", rowIdx );
            if(creditLimit != null){
                // Existence is checked first, so a deleted record produces a tip instead of an
                // empty form.
                if (!QueryServiceHelper.exists("cfm_creditlimit", new QFilter("id", "=", creditLimit.getPkValue()).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查。",  "GuaranteeContractUseEdit_0", "tmc-gm-formplugin")  );
                    return;
                }
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId("cfm_creditlimit");
                param.setPkId(creditLimit.getPkValue());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(param);
            }
        }else{
            Long srcBillId = (Long) this.getModel().getValue("gsrcbillid", rowIdx);
            String srcBillEntity = (String) this.getModel().getValue("gsrcbilltype", rowIdx);

            ProductTypeEnum TypeEnum = ProductTypeEnum.getEnumByFormId(srcBillEntity);
            // When the form id maps to a product type, that type's entity is used for both the
            // existence check and the opened form; otherwise the stored type is used as is.
            srcBillEntity = TypeEnum== null? srcBillEntity:TypeEnum.getEntity();//融资类
            if (!QueryServiceHelper.exists(srcBillEntity, new QFilter("id", "=", srcBillId).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查。",  "GuaranteeContractUseEdit_0", "tmc-gm-formplugin")  );
                return;
            }
            BillShowParameter fp = new BillShowParameter();
            fp.setFormId(srcBillEntity);
            fp.setPkId(srcBillId);
            fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The bill opens in view mode in a new main tab, the same way as in the credit limit
            // branch.
            fp.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(fp);
        }
    }
}

/*
 * Backs the edit form of a guarantee application that either adds a new guarantee or changes an
 * existing guarantee contract. For a change, a contract is picked or passed in on open, and its
 * header fields and entry grids are copied into the form. Rows tied to existing guarantee-use
 * records are then locked. The apply type drives captions and required fields, and switching it
 * clears the copied contract data. When a submitted change bill is reopened, the form compares
 * itself with the stored contract and shows which fields moved.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * 担保申请单编辑界面插件
 */
public class GuaranteeApplyChangeEdit extends AbstractBillPlugIn {

    /**
     * Header fields copied from the chosen contract into the form; the same list limits which
     * header differences are reported when a submitted change bill is reopened.
     */
    private final List<String> FILLBACKFILEDS = Arrays.asList(
            "org", "guarantee", "creditortype", "creditor", "creditortext", "amount", "currency", "guaranteeamount",
            "begindate", "enddate", "guaranteeway", "guaranteelimit", "isneedreg", "countorguaway",
            "isexceedstock", "description", "iscrossguarantee"
    );

    /**
     * Only the contract text field gets a click listener; clicking it opens the contract picker
     * instead of a plain lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("guacontracttext");
    }

    /**
     * Runs before the model is shown, so the contract text is set without marking the bill dirty
     * and the change tip can read the loaded values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 加载担保合同单据编号
        this.loadGuaContractText();
        // 反写字段提示改动
        this.tipUpdatedFields();
    }

    /**
     * Captions are set from the stored apply type first, then the contract and guarantor locks are
     * applied for change bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.applyTypeChgEvt();
        // 正式合同引入控制
        this.controlGuaContract();
        // 控制实施担保合同担保信息
        this.controlGuaranteeOrgEntry();
    }

    /**
     * @Description 控制是否能正常引入
     */
    private void controlGuaContract() {
        // On an existing change bill in edit status, the apply type and contract can no longer be
        // swapped, since switching either would clear the copied contract data.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status && this.isChangeGuaContract()) {
            this.getView().setEnable(false, "applytype", "guacontracttext");
        }
    }

    /**
     * @Description 变更申请时禁用担保人分录
     */
    private void controlGuaranteeOrgEntry() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status || OperationStatus.ADDNEW == status) {
            if (!this.isChangeGuaContract()) {
                return;
            }
            // Locks are set per row index, so rows added after this runs are not covered until it
            // is called again, as the close callback does after a new fill.
            DynamicObjectCollection guaranteeOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
            for (int i = 0; i < guaranteeOrgEntry.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "a_guaranteetype",
                        "a_guaranteeorg", "a_guaranteeorgtext", "a_gdutyamount");
            }
        }
    }

    /**
     * Mirrors the referenced contract's bill number into the text field; when no contract is
     * referenced the text is left as it is.
     */
    private void loadGuaContractText() {
        DynamicObject guaContract = (DynamicObject) this.getModel().getValue("guacontract");
        if (guaContract != null) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guacontracttext", guaContract.get("billno"));
        }
    }

    /**
     * A new bill opened with the custom parameter change set to true and a contract id becomes a
     * change application for that contract.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guaContractId = formShowParameter.getCustomParam("guaContractId");
        Object change = formShowParameter.getCustomParam("change");
        if (change != null && (Boolean) change && !EmptyUtil.isEmpty(guaContractId)) {
            this.applyTypeChgEvt();
            // Setting the apply type fires propertyChanged, whose handler clears the contract and
            // all copied entries, so the fill below must come after this line or its data would be
            // wiped.
            this.getModel().setValue("applytype", GuaContractApplTypeEnum.CHANGE.getValue());
            this.getView().setEnable(false, "guacontracttext");
            TmcViewInputHelper.registerDisableStatus(this.getView(), "applytype", "guacontracttext");
            // Fills first, then locks guaranteed rows, because the locks are computed from the
            // rows that the fill has just written.
            this.fillBackData(guaContractId);
            this.controlGuaranteedEntry(guaContractId);
        }
    }

    /**
     * @param guaContractId 担保合同id
     * @Description 控制被担保人禁用
     */
    private void controlGuaranteedEntry(Object guaContractId) {
        /*
         * 根据担保使用表信息，控制被担保人分录禁用状态
         */
        DynamicObjectCollection guaranteedOrgEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        // With no guaranteed rows there is nothing to lock, and no query is made.
        if (EmptyUtil.isEmpty(guaranteedOrgEntry)) {
            return;
        }
        // Guaranteed organisation ids from all rows, gathered as a set so repeated organisations
        // are queried once.
        Set<Long> guaranteedIdSet = guaranteedOrgEntry.stream().map(v ->
                        v.getLong("b_guaranteedorg"))
                .collect(Collectors.toSet());
        // Looks up guarantee-use records of this contract whose debtor is one of the listed
        // guaranteed organisations; any match means that organisation already carries a debt under
        // the contract.
        QFilter qFilter = new QFilter("gcontract", QCP.equals, guaContractId);
        qFilter.and(new QFilter("gdebtorg", QCP.in, guaranteedIdSet));
        DynamicObjectCollection debtOrgCol = QueryServiceHelper.query(
                "gm_guaranteeuse", "gdebtorg", new QFilter[]{qFilter});
        Set<Long> debtOrgIdSet = debtOrgCol.stream().map(v -> v.getLong("gdebtorg")).collect(Collectors.toSet());
        // Example: with rows for organisations 11 and 12 and a use record only for 12, only the
        // second row has its guarantee type and text locked, and row 11 stays editable.
        for (int rowIdx = 0; rowIdx < guaranteedOrgEntry.size(); rowIdx++) {
            if (debtOrgIdSet.contains(guaranteedOrgEntry.get(rowIdx).getLong("b_guaranteedorg"))) {
                this.getView().setEnable(false, rowIdx, "b_reguaranteetype", "b_guaranteedorgtext");
            }
        }
    }

    /**
     * Only two fields react: the apply type resets captions and clears contract data, and the
     * guarantee way is checked against the contract.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "applytype":
                this.applyTypeChgEvt();
                this.applyTypeChg();
                break;
            case "guaranteeway":
                this.guaranteeWayChgEvt();
                break;
            default:
                break;
        }
    }

    /**
     * For change bills, every guarantee way already on the contract must stay selected; removing
     * one shows an error tip on the field, and keeping them all hides it.
     */
    private void guaranteeWayChgEvt() {
        String applyType = (String) this.getModel().getValue("applytype");
        if (!GuaContractApplTypeEnum.isChangeApply(applyType)) {
            return;
        }
        String guaranteeWay = (String) this.getModel().getValue("guaranteeway");
        DynamicObject guaContract = (DynamicObject) this.getModel().getValue("guacontract");
        if (guaContract != null) {
            String oldguaranteeWay = guaContract.getString("guaranteeway");
            // The stored value is a comma-joined list, and each part is checked as a substring of
            // the new value. Example: old "A,B" with new "A,C" fails on B and shows the tip, while
            // new "A,B,C" passes.
            String[] oldguaranteeWays = oldguaranteeWay.split(",");
            boolean tip = false;
            for (String split : oldguaranteeWays) {
                if (EmptyUtil.isEmpty(guaranteeWay) || !guaranteeWay.contains(split)) {
                    tip = true;
                    break;
                }
            }
            if (tip) {
                TmcViewInputHelper.showErrTip(this.getView(), "guaranteeway",
                        ResManager.loadKDString("原始的担保方式不能去掉", "GuaranteeApplyChangeEdit_0",
                                "tmc-gm-formplugin", new Object[0]));
                return;
            }
            TmcViewInputHelper.hideErrTip(this.getView(), "guaranteeway");
            return;
        }
        // Reached only when no contract is set, so the user is asked to pick one first.
        this.getView().showTipNotification(ResManager.loadKDString("请选择担保合同", "GuaranteeApplyChangeEdit_1",
                "tmc-gm-formplugin", new Object[0]));
    }

    /**
     * Routes clicks on the contract text to the picker; other controls keep the base behaviour.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("guacontracttext".equals(key)) {
            this.guaContractF7Evt();
        }
    }

    /**
     * Opens the guarantee contract list with a close callback keyed by the entity name, which
     * closedCallBack uses to recognise the returned selection.
     */
    private void guaContractF7Evt() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("gm_guaranteecontract", false, 0, true);
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Only audited contracts whose business status is DOING can be picked.
        qFilters.add(new QFilter("bizstatus", QCP.equals, GuaConBizStatusEnum.DOING.getValue()));
        qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        // 按当前用户有权限的组织过滤担保合同
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> comIdList = TmcOrgDataHelper
                .getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_guaranteecontract", "47150e89000000ac");
        // When an organisation id list comes back, a contract is shown if any guarantor, any
        // guaranteed organisation or the creator is in that list; a null list adds no organisation
        // filter.
        if (comIdList != null) {
            qFilters.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", QCP.in, comIdList)
                    .or("entry_guaranteedorg.b_guaranteedorg", QCP.in, comIdList)
                    .or("creator", QCP.in, comIdList));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "gm_guaranteecontract"));
        this.getView().showForm(showParameter);
    }

    /**
     * Captions and required flags follow the apply type. A change treats amount and dates as
     * contract terms and requires the contract. An add treats them as estimates and drops that
     * requirement. Any other value leaves the form untouched.
     */
    private void applyTypeChgEvt() {
        String applyType = (String) this.getModel().getValue("applytype");
        if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("限制性条款说明",
                    "GuaranteeApplyChangeEdit_3", "tmc-gm-formplugin", new Object[0])));
            FieldEdit amount = this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保合约金额",
                    "GuaranteeApplyChangeEdit_4", "tmc-gm-formplugin", new Object[0])));
            FieldEdit beginDate = this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("担保开始日期",
                    "GuaranteeApplyChangeEdit_5", "tmc-gm-formplugin", new Object[0])));
            FieldEdit endDate = this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("担保结束日期",
                    "GuaranteeApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0])));
            TmcViewInputHelper.registerMustInput(this.getView(), true, "guacontract", "guacontracttext");
        }
        else if (GuaContractApplTypeEnum.isAddApply(applyType)) {
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("备注",
                    "GuaranteeApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0])));
            FieldEdit amount = this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保申请金额",
                    "GuaranteeApplyChangeEdit_8", "tmc-gm-formplugin", new Object[0])));
            FieldEdit beginDate = this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保开始日期",
                    "GuaranteeApplyChangeEdit_9", "tmc-gm-formplugin", new Object[0])));
            FieldEdit endDate = this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保结束日期",
                    "GuaranteeApplyChangeEdit_10", "tmc-gm-formplugin", new Object[0])));
            // The description field is released from required input here, along with the two
            // contract fields.
            TmcViewInputHelper.registerMustInput(this.getView(), false, "guacontract", "guacontracttext", "description");
        }
    }

    /**
     * Runs only when the user changes the apply type, so contract data copied under one type does
     * not linger under the other.
     */
    private void applyTypeChg() {
        this.getModel().setValue("guacontract", null);
        this.getModel().setValue("guacontracttext", "");
        this.getModel().deleteEntryData("entry_guaranteeorg");
        this.getModel().deleteEntryData("entry_guaranteedorg");
        this.getModel().deleteEntryData("ensureentity");
        this.getModel().deleteEntryData("ensureamtentity");
        this.getModel().deleteEntryData("morentity");
        this.getModel().deleteEntryData("pletgageentity");
        this.getModel().deleteEntryData("censureentity");
        this.getModel().deleteEntryData("cmorentity");
        this.getModel().deleteEntryData("cpletgageentity");
    }

    /**
     * Only the first selected row is used. Its key drives the fill, the guaranteed-row locks and
     * the guarantor locks, in that order, because both locks read rows written by the fill.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("gm_guaranteecontract".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                ListSelectedRow listSelectedRow = data.get(0);
                this.fillBackData(listSelectedRow.getPrimaryKeyValue());
                this.controlGuaranteedEntry(listSelectedRow.getPrimaryKeyValue());
                this.controlGuaranteeOrgEntry();
            }
        }
    }

    /**
     * @param primaryKeyValue 担保合同id
     */
    private void fillBackData(Object primaryKeyValue) {
        // Loads the full contract, including its entries, so header and grid values come from one
        // read.
        DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteecontract");
        this.getModel().setValue("guacontracttext", guaranteeContract.get("billno"));
        this.getModel().setValue("guacontract", guaranteeContract.getPkValue());
        // Header first, then entries: the entry fill ends by resetting the data-changed flag,
        // which also clears the flag set when the duty amount is written in the header step.
        this.fillBackHeadData(guaranteeContract, FILLBACKFILEDS);
        this.fillBackEntryData(guaranteeContract,
                "entry_guaranteeorg", "entry_guaranteedorg", "ensureentity", "ensureamtentity",
                "morentity", "pletgageentity", "censureentity", "cmorentity", "cpletgageentity");
    }

    /**
     * @param rootContract 担保合同
     * @param entryNames   分录名
     * @Description 反写分录
     */
    private void fillBackEntryData(DynamicObject rootContract, String... entryNames) {

        // Copies each named entry grid from the contract into the form, replacing any rows already
        // there.
        List<String> extFields = new ArrayList<>(10);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are built between beginInit and endInit, and each grid's view is refreshed only
        // after endInit.
        model.beginInit(); // 开始初始化

        for (String entryName : entryNames) {
            model.deleteEntryData(entryName);
            // Old rows are deleted even when the contract has no rows for this entry, so an empty
            // contract grid leaves that grid empty in the form.
            DynamicObjectCollection entry = rootContract.getDynamicObjectCollection(entryName);
            if (EmptyUtil.isEmpty(entry)) {
                continue;
            }
            TableValueSetter vs = new TableValueSetter();
            DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
            List<String> list = new ArrayList<>(16);
            // A column is copied only if the form entry has a property of the same name. The id
            // column is skipped so contract row ids are not copied, and noContains can exclude
            // further names.
            DataEntityPropertyCollection modelProperties = model.getEntryEntity(entryName).getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                boolean flag = modelProperties.stream().filter(p -> name.equals(p.getName())).count() > 0;
                if (!"id".equals(name) && flag && noContains(extFields, name)) {
                    vs.addField(name, new Object[0]);
                    list.add(name);
                }
            }
            // Values are added in the order of list, which matches the addField order, so each
            // value lands in its column. Example: fields a_guaranteeorg then a_gdutyamount give
            // rows shaped as [org, amount].
            for (DynamicObject dynamicObject : entry) {
                List<Object> addRow = new ArrayList<>(16);
                for (String key : list) {
                    if (!"id".equals(key)) {
                        addRow.add(dynamicObject.get(key));
                    }
                }
                vs.addRow(addRow.toArray());
            }
            // All rows of one entry are created in a single batch call.
            model.batchCreateNewEntryRow(entryName, vs);
        }

        model.endInit();

        for (String entryName : entryNames) {
            this.getView().updateView(entryName);
        }

        // 重置数据变更标记
        model.setDataChanged(false);

    }

    /**
     * Returns false when name contains the last dot-separated segment of any non-empty entry in
     * extFields. Example: "entry.a_note" reduces to "a_note", so both "a_note" and "a_note2" are
     * rejected because matching is by substring.
     */
    private boolean noContains(List<String> extFields, String name) {
        for (String extField : extFields) {
            if (StringUtils.isEmpty(extField)) {
                continue;
            }
            String[] extFieldArray = extField.split("\\.");
            extField = extFieldArray[extFieldArray.length - 1];
            if (name.indexOf(extField) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param guaranteeContract 担保合同
     * @param fillBackFields    反写字段
     * @Description 反写字段
     */
    private void fillBackHeadData(DynamicObject guaranteeContract, List<String> fillBackFields) {
        // Each header value is written without marking the bill as changed.
        for (String fillBackField : fillBackFields) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), fillBackField, guaranteeContract.get(fillBackField));
        }
        // The duty amount is the contract's guarantee balance excluding credit, computed from the
        // contract id and written with a normal setValue.
        BigDecimal contractDutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaranteeContract.getPkValue());
        this.getModel().setValue("dutyamount", contractDutyAmt);// 合同担保余额(不包含授信)
    }

    /**
     * True only when the current apply type is a change application.
     */
    private boolean isChangeGuaContract() {
        return GuaContractApplTypeEnum.isChangeApply((String) this.getModel().getValue("applytype"));
    }

    /**
     * @Description 反写字段提示修改
     */
    private void tipUpdatedFields() {
        // Runs only for submitted change bills; any other status, or an add application, shows
        // nothing.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus) || !this.isChangeGuaContract()) {
            return;
        }
        StringBuilder sb = new StringBuilder(); // NOSONAR
        DynamicObject guaContractF7 = (DynamicObject) this.getModel().getValue("guacontract");
        // Reloads the stored contract by the referenced id, so the comparison uses saved contract
        // data rather than the lookup snapshot.
        DynamicObject guaContract = TmcDataServiceHelper.loadSingle(guaContractF7.getPkValue(), "gm_guaranteecontract");
        DataEntityPropertyCollection propertys = this.getModel().getDataEntityType().getProperties();
        boolean isChangedEntrys = false;
        boolean isChanged = false;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dataEntity, true);
        Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(guaContract, true);
        // Each differing key maps to a pair: the first item is the contract value and the second
        // is the form value, as read below.
        Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            LocaleString displayName = property.getDisplayName();
            // 处理担保信息分录
            if (GuaranteeContractHelper.CONTRACT_ENTRY_NAMES.contains(name)) {
                List<String> entryKey = Arrays.asList("a_guaranteeorg", "b_guaranteedorg", "e_ensure", "a_ensure", "m_pleg",
                        "p_pleg", "ce_ensure", "cm_pleg", "cp_pleg");
                // Entry grids are compared as a whole, and any change in any of them produces one
                // general line instead of per-field detail.
                if (LetterOfGuaranteeHelper.isChangePropForEntryGrid(guaContract, dataEntity, GuaranteeContractHelper.CONTRACT_ENTRY_NAMES, entryKey)) {
                    isChangedEntrys = true;
                }
                continue;
            }
            // Only header fields from the copied list are reported; a field changed on the form
            // but never copied from the contract is ignored.
            if (!diffs.containsKey(name) || !FILLBACKFILEDS.contains(name)) {
                continue;
            }
            List<Object> objects = diffs.get(name);
            Object oldVal = objects.get(0);
            Object newVal = objects.get(1);
            Control control = this.getControl(name);
            isChanged = true;
            // The beneficiary field counts as changed but adds no detail line. Reference objects,
            // combo fields and booleans get only a generic changed line instead of from-to values.
            if ("beneficiary".equals(name)) {
                // 受益人只标记修改，不输出明细
            }
            else if (oldVal instanceof DynamicObject || newVal instanceof DynamicObject || control instanceof ComboEdit || oldVal instanceof Boolean) {
                sb.append(displayName).append(ResManager.loadKDString("有修改", "LetterOfGuaApplyChangeEdit_9", "tmc-gm-formplugin", new Object[0])).append('\n');
            }
            else {
                // Decimal values are shown at scale 4, with an empty new value shown as zero.
                // Example: 1000 changed to null reads as from 1000.0000 to 0.0000.
                if (control instanceof DecimalEdit && oldVal instanceof BigDecimal && (newVal == null || newVal instanceof BigDecimal)) {
                    BigDecimal oldV = (BigDecimal) oldVal;
                    oldVal = oldV.setScale(4, RoundingMode.HALF_UP);
                    BigDecimal newV = newVal == null ? BigDecimal.ZERO : (BigDecimal) newVal;
                    newVal = newV.setScale(4, RoundingMode.HALF_UP);
                }
                sb.append(displayName).append(' ').append(ResManager.loadKDString("从", "LetterOfGuaApplyChangeEdit_4", "tmc-gm-formplugin", new Object[0]))
                        .append(' ').append(oldVal).append(' ').append(ResManager.loadKDString("修改为", "LetterOfGuaApplyChangeEdit_5", "tmc-gm-formplugin", new Object[0]))
                        .append(' ').append(newVal).append('\n');
            }
        }

        // The header detail comes first under its title, then the entry line, joined into one tip
        // that is shown only if something differs.
        StringBuilder stringBuilder = new StringBuilder();
        if (isChanged) {
            stringBuilder.append(ResManager.loadKDString("以下字段有修改：", "LetterOfGuaApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0]));
            stringBuilder.append('\n');
            stringBuilder.append(sb);
        }
        if (isChangedEntrys) {
            stringBuilder.append(ResManager.loadKDString("担保信息有修改", "LetterOfGuaApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0]));
        }
        if (isChanged || isChangedEntrys) {
            this.getView().showTipNotification(stringBuilder.toString());
        }
    }


    /**
     * Blocks deleting guaranteed rows on a change bill when the organisation already has a debt
     * recorded against the contract.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) { // NOSONAR
        if (e.isCancel()) {
            return;
        }
        // Deletes that are already cancelled, and deletes from other grids, pass through.
        // Otherwise the same use-record query as the row lock runs over every guaranteed
        // organisation in the grid.
        if ("entry_guaranteedorg".equals(e.getEntryProp().getName())
                && GuaContractApplTypeEnum.isChangeApply((String) this.getModel().getValue("applytype"))) {
            DynamicObject guaContractDo = (DynamicObject) this.getModel().getValue("guacontract");
            DynamicObjectCollection guaranteedOrgEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
            Set<Long> guaranteedIdSet = guaranteedOrgEntry.stream().map(v ->
                            v.getLong("b_guaranteedorg"))
                    .collect(Collectors.toSet());
            // With no contract or no guaranteed rows there is nothing to check, so the delete goes
            // ahead.
            if (EmptyUtil.isEmpty(guaContractDo) || guaranteedIdSet.isEmpty()) {
                return;
            }
            QFilter qFilter = new QFilter("gcontract", QCP.equals, guaContractDo.getPkValue());
            qFilter.and(new QFilter("gdebtorg", QCP.in, guaranteedIdSet));
            DynamicObjectCollection debtOrgCol = QueryServiceHelper.query("gm_guaranteeuse", "gdebtorg", new QFilter[]{qFilter});
            Set<Long> debtOrgIdSet = debtOrgCol.stream().map(v -> v.getLong("gdebtorg")).collect(Collectors.toSet());
            // The first blocked row cancels the whole delete and names that organisation in the
            // tip; the remaining rows are not checked.
            for (int rowIndex : e.getRowIndexs()) {
                if (debtOrgIdSet.contains(guaranteedOrgEntry.get(rowIndex).getLong("b_guaranteedorg"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("被担保人“%s”已发生债务关联，不允许删除。",
                            "LetterOfGuaApplyChangeEdit_8", "tmc-gm-formplugin",
                            new Object[]{this.getModel().getValue("b_guaranteedorgtext", rowIndex)}));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }
}

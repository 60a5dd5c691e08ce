/*
 * Runs the edit form of a guarantee bill. It keeps the ratios and amounts of the guarantor entry
 * (entry_guaranteeorg) and the guaranteed-party entry (entry_guaranteedorg) in line with the
 * header amount. It shows the tabs that match the chosen guarantee and counter-guarantee ways, and
 * it supplies filters and callbacks for the mortgage, pledge and quota pickers. Field edits arrive
 * in propertyChanged, which dispatches by field key to handlers that recompute dependent columns,
 * while beforeFieldPostBack vetoes a second own-organisation row before the value reaches the
 * model. Picker flows take two steps: beforeF7Select adds list filters and registers a
 * CloseCallBack, and closedCallBack matches that callback's action id to write the picked rows
 * back. The iscrossguarantee flag is read throughout; when it is set, both party entries are kept
 * row-for-row in step, so adds, deletes and ratio or amount edits on a guarantor row are mirrored
 * onto the guaranteed row at the same index.
 */
package kd.tmc.gm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.enums.UseRangeEnum;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * Abstract base for concrete guarantee bill plug-ins. It registers itself as the F7 and hyperlink
 * listener for its own controls in registerListener, so subclasses must call super there to keep
 * these hooks. The protected members setDefaultVal, openPledgeBillList, filterDuplicationEntry and
 * setRowValAfterCloseBack are the pieces subclasses can reuse or override.
 */
public abstract class AbstractGuaranteeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four pledge reference fields (two in the guarantee entries, two in the
        // counter-guarantee entries) all send their picker opening to beforeF7Select, which tells
        // them apart by property name.
        BasedataEdit morF7 = this.getControl("m_pleg");
        morF7.addBeforeF7SelectListener(this);
        BasedataEdit pleF7 = this.getControl("p_pleg");
        pleF7.addBeforeF7SelectListener(this);
        //反担保
        BasedataEdit cmF7 = this.getControl("cm_pleg");
        cmF7.addBeforeF7SelectListener(this);
        BasedataEdit cpF7 = this.getControl("cp_pleg");
        cpF7.addBeforeF7SelectListener(this);

        // Both entry toolbars report clicks to itemClick: advcontoolbarap serves the guarantee-way
        // tabs under tabap, and advcontoolbarap3 serves the counter-guarantee tabs under tabap2.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap3");

        // Hyperlink clicks on the pledge reference columns of these grids open the referenced
        // pledge bill in hyperLinkClick.
        EntryGrid morGrid = this.getControl("morentity");
        morGrid.addHyperClickListener(this);
        EntryGrid pleGrid = this.getControl("pletgageentity");
        pleGrid.addHyperClickListener(this);

        //反担保
        EntryGrid cMorGrid = this.getControl("cmorentity");
        cMorGrid.addHyperClickListener(this);
        EntryGrid cPleGrid = this.getControl("cpletgageentity");
        cPleGrid.addHyperClickListener(this);

        //F7选择额度
        BasedataEdit guaranteeQuotaEdit = this.getView().getControl("a_guaranteequota");
        guaranteeQuotaEdit.addBeforeF7SelectListener(this);

        BasedataEdit guaranteedQuotaEdit = this.getView().getControl("b_guaranteequota");
        guaranteedQuotaEdit.addBeforeF7SelectListener(this);

    }

    /**
     * Runs once data is bound. Tab visibility follows guaranteeway and countorguaway, the pledge
     * value columns are refreshed from their referenced bills, countorguaway is made required when
     * isneedreg is ticked, and the guarantor-type combo is narrowed when cross guarantee is on.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleReGuaranteeWay();
        handleEntryMorPle();
        //控制反担保方式是否必录
        controlReGuaranteeWay();
        //初始化担保人类型下拉项
        initIsCrossGuarantee();
        //反担保
        handleCounterGuaWay();
        handleEntryCounterMorPle();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each button maps to an operation suffix plus the tab container whose current tab selects
        // the entry. For example, addentry while tabap shows tabensure invokes ensurenewentry (see
        // rowBtnClick); buttons ending in centry act on the counter-guarantee container tabap2.
        switch (itemKey) {
            case "addentry":
                rowBtnClick("newentry", "tabap");
                break;
            case "delentry":
                rowBtnClick("deleteentry", "tabap");
                break;
            case "copyentry":
                rowBtnClick("copyentryrow", "tabap");
                break;
            case "addcentry":
                rowBtnClick("newentry", "tabap2");
                break;
            case "delcentry":
                rowBtnClick("deleteentry", "tabap2");
                break;
            case "copycentry":
                rowBtnClick("copyentryrow", "tabap2");
                break;
            default:
                break;
        }
    }

    /**
     * Only new bills get the default currency here; loaded bills keep their stored currency.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认币别为组织本位币
        defCurrency();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Row-adding operations carry the target entry key in their entryId parameter.
        // handleByAddRow uses it to default a new ensure or ensure-amount row from the first
        // guarantor.
        if (args.getOperateKey().contains("newentry")) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String entityName = String.valueOf(op.getParameter().get("entryId"));
            handleByAddRow(entityName);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        super.afterAddRow(e);
        // Only the two party entries get defaults here, and only the first added row's index is
        // used, so a multi-row add fills just that row.
        String entryName = e.getEntryProp().getName();
        if("entry_guaranteeorg".equals(entryName) || "entry_guaranteedorg".equals(entryName)){
            handleGuaTypeByAddRow(entryName, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // In cross mode each guarantor row has a guaranteed row at the same index. Deleting
        // guarantor rows therefore deletes the same indexes in entry_guaranteedorg to keep the
        // pairing; deleting a guaranteed row alone is not mirrored back.
        boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");
        if("entry_guaranteeorg".equals(entryName) && isCrossGuarantee){
            this.getModel().deleteEntryRows("entry_guaranteedorg", e.getRowIndexs());
        }
    }

    /**
     * 根据前面各行的值，设置新增行的比例和金额
     */
    private void handleGuaTypeByAddRow(String entityName, int rowIdx){
        // A new row starts at the full percentage and the full header amount. For a guaranteed row
        // outside cross mode, these starting values are then replaced by whatever the earlier rows
        // leave over.
        boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");
        if("entry_guaranteeorg".equals(entityName)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_gamount", this.getModel().getValue("amount"), rowIdx);
            //勾选了交叉担保，在被担保人分录中新增一行
            if(isCrossGuarantee){
                // Adding a guarantor row in cross mode appends a guaranteed row as well, so both
                // entries keep one row per index.
                this.getModel().createNewEntryRow("entry_guaranteedorg");
            }

        }else if("entry_guaranteedorg".equals(entityName)){
            //被担保合同信息
            BigDecimal bizAmt = (BigDecimal) this.getModel().getValue("amount");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", this.getModel().getValue("amount"), rowIdx);
            //勾选交叉担保，则不用做其他处理
            if (isCrossGuarantee) return;

            DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            BigDecimal sumRatio = BigDecimal.ZERO;
            BigDecimal sumAmount = BigDecimal.ZERO;
            boolean isShow = true;

            // Sums the ratio and amount of the rows before the new one. When rowIdx points past
            // the end of the collection, the last row is summed again for each missing index and
            // isShow is cleared, which suppresses the over-limit tip. Example: earlier rows at 40
            // and 35 with the new row at index 2 give sumRatio 75.
            for(int i = 0; i < rowIdx; i++){
                int j = i;
                if(i > guaranteedCollection.size() - 1){
                    isShow = false;
                    j = guaranteedCollection.size() - 1;
                }
                DynamicObject guaranteedEntry = guaranteedCollection.get(j);
                sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
                sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
            }

            // The creditguarantee flag of the selected guarantee variety is read from
            // gm_guaranteevarieties by id, and a missing record counts as not credit. A credit
            // variety skips the remainder logic, so the new row keeps the full percentage and
            // amount set above.
            DynamicObject guaranteeVarieties = (DynamicObject) this.getModel().getValue("guarantee");
            boolean isCredit = false; //是否信用担保
            if(EmptyUtil.isNoEmpty(guaranteeVarieties)){
                guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties", "creditguarantee", new QFilter[]{new QFilter("id", QCP.equals, guaranteeVarieties.getLong("id"))});
                isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
            }

            //被担保人信息“比例”之和大于100%，提示：“被担保比例”之和不允许大于100%。
            if(isCredit){
                return;
            }else if(sumRatio.compareTo(Constants.ONE_HUNDRED) > 0){
                if(isShow){
                    this.getView().showTipNotification(ResManager.loadKDString("“被担保比例”之和不允许大于100%。", "AbstractGuaranteeEdit_13", "tmc-gm-formplugin", new Object[0]));
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ZERO, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", Constants.ZERO, rowIdx);
            }else{
                // Otherwise the new row takes the remainder. Example: header amount 1000 with
                // earlier ratios 40 and 35 and amounts 400 and 350 gives the new row 25 and 250.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", bizAmt.subtract(sumAmount), rowIdx);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so in a batch change the handlers see
        // just the first row's values and index.
        String key = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "a_guaranteetype":
                handleAGuaranteeType(newVal, rowIdx);
                break;
            case "a_guaranteeorgtext":
                handleAGuaranteeOrgText(newVal, rowIdx);
                break;
            case "a_gratio":
                //担保比例改变，相应改变担保金额
                checkGRatio("a_gamount", (BigDecimal) newVal, rowIdx);
                break;
            case "a_gamount":
                //担保金额改变，相应改变担保比例
                checkGAmount("a_gratio", (BigDecimal) newVal, (BigDecimal) oldVal, rowIdx);
                break;
            case "b_reguaranteetype":
                handleBreGuaranteeType(newVal, rowIdx);
                break;
            // A guaranteed ratio edit first recomputes the edited row's amount. It then either
            // rebalances the last guaranteed row or rolls the edit back when the running total
            // would pass the full percentage.
            case "b_gratio":
                checkGRatio("b_gamount", (BigDecimal) newVal, rowIdx);
                checkGuaranteedRatio((BigDecimal) oldVal, rowIdx);
                break;
            case "b_gamount":
                // The total check runs only when checkGAmount returns true, that is when it
                // recomputed a ratio. A rejected, cleared or header-less amount skips it.
                if(checkGAmount("b_gratio", (BigDecimal) newVal, (BigDecimal) oldVal, rowIdx)){
                    checkGuaranteedAmount((BigDecimal) oldVal, rowIdx);
                }
                break;
            case "creditortype":
                // A new creditor type resets the chosen creditor to 0.
                handleCreditorType();
                break;
            case "amount":
                //金额变化，按比例重算各分录金额
                handleAmount();
                break;
            case "currency":
                // Ids are compared as Long, with 0 standing for no currency. Clearing to or from
                // empty counts as a change, while re-picking the same currency leaves the entries
                // alone.
                Long newId = 0L;
                if(EmptyUtil.isNoEmpty(newVal)){
                    newId = ((DynamicObject)newVal).getLong("id");
                }
                Long oldId = 0L;
                if(EmptyUtil.isNoEmpty(oldVal)){
                    oldId = ((DynamicObject)oldVal).getLong("id");
                }
                // The pledge picker lists only bills in the bill's currency, so a new currency
                // drops the mortgage and pledge references and zeroes their value columns. The
                // counter-guarantee entries cmorentity and cpletgageentity are not cleared here.
                if(!newId.equals(oldId)){
                    //抵(质)押合同引用
                    clearEntryCol("morentity", "m_pleg", "m_pledgevalue", "m_totalpledgevalue");
                    clearEntryCol("pletgageentity", "p_pleg", "p_pledgevalue", "p_totalpledgevalue");
                }

                break;
            case "guarantee":
                // Same id comparison as for currency, reusing the two Long variables declared in
                // that case.
                newId = 0L;
                if(EmptyUtil.isNoEmpty(newVal)){
                    newId = ((DynamicObject)newVal).getLong("id");
                }
                oldId = 0L;
                if(EmptyUtil.isNoEmpty(oldVal)){
                    oldId = ((DynamicObject)oldVal).getLong("id");
                }
                if(!newId.equals(oldId)){
                    //担保品种变化，被担保比例清零
                    controlGuaranteeVarieties();
                }
                break;
            case "guaranteeway":
                // Re-evaluates which guarantee-way tabs are shown and fills default ensurers on
                // the ensure tabs.
                handleReGuaranteeWay();
                break;
            case "e_type":
                // Changing the ensurer type on a row clears that row's ensurer and
                // ensurer text. The a_type case below does the same for the ensure-amount entry.
                handleChangeEType(rowIdx, "e_ensure", "e_ensuretext");
                break;
            case "e_ensurerate":
                //担保债务额度和担保债务比例互相控制
                handleEnsureRate("ensureentity", "e_ensurerate", "e_amount");
                break;
            case "e_amount":
                //担保债务额度和担保债务比例互相控制
                handleRowAmount("ensureentity", "e_amount", "e_ensurerate");
                break;
            case "a_type":
                handleChangeEType(rowIdx, "a_ensure", "a_ensuretext");
                break;
            case "a_ensurerate":
                //担保债务额度和担保债务比例互相控制
                handleEnsureRate("ensureamtentity", "a_ensurerate", "a_amount");
                break;
            case "a_amount":
                //担保债务额度和担保债务比例互相控制
                handleRowAmount("ensureamtentity", "a_amount", "a_ensurerate");
                break;
            case "m_pleg":
                // Copies the picked bill's pledge value and total into the changed row's columns,
                // and uses the pledge value as the row amount.
                pledgeBaseSelect(e, "mortgage");
                break;
            case "p_pleg":
                pledgeBaseSelect(e, "pledge");
                break;

            //反担保
            case "isneedreg":
                //控制反担保方式是否必录
                controlReGuaranteeWay();
                // When counter guarantee is switched off, the chosen counter-guarantee way is
                // cleared. The tabs are then refreshed by the explicit handleCounterGuaWay call
                // that follows.
                boolean isNeedReg = (boolean)this.getModel().getValue("isneedreg");
                if(!isNeedReg){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "countorguaway", null);
                }

                handleCounterGuaWay();
                break;
            case "countorguaway":
                handleCounterGuaWay();

                break;
            case "cm_pleg":
                // Counter-guarantee pledge references copy the same columns as pledgeBaseSelect,
                // but into the cm_ and cp_ fields of the changed row.
                pledgeBaseBack("cmortgage", rowIdx);
                break;
            case "cp_pleg":
                pledgeBaseBack("cpledge", rowIdx);
                break;

            case "iscrossguarantee":
                // Toggling cross guarantee empties both party entries, so no rows built under the
                // previous mode stay paired or unpaired. It then rebuilds the guarantor-type
                // options for the new mode.
                this.getModel().deleteEntryData("entry_guaranteeorg");
                this.getModel().deleteEntryData("entry_guaranteedorg");
                initIsCrossGuarantee();
                break;

            case "ce_ensurerate":
                //担保债务额度和担保债务比例互相控制
                handleEnsureRate("censureentity", "ce_ensurerate", "ce_amount");
                break;
            case "ce_amount":
                //担保债务额度和担保债务比例互相控制
                handleRowAmount("censureentity", "ce_amount", "ce_ensurerate");
                break;
            default:
                break;

        }
    }

    //反担保
    public void pledgeBaseBack(String key, int rowIndex) {
        // Reads the reference on the given row and copies its pledge values through setBaseDataId;
        // an empty reference zeroes the three columns. Any key other than cmortgage or cpledge
        // does nothing.
        if ("cmortgage".equals(key)) {
            Object morPle = this.getModel().getValue("cm_pleg", rowIndex);
            setBaseDataId((DynamicObject)morPle, "cm_pledgevalue", "cm_totalpledgevalue", "cm_amount", rowIndex);
        } else if ("cpledge".equals(key)) {
            Object morPle = this.getModel().getValue("cp_pleg", rowIndex);
            setBaseDataId((DynamicObject)morPle, "cp_pledgevalue", "cp_totalpledgevalue", "cp_amount", rowIndex);
        }
    }


    /**
     * 反担保信息预设值
     */
    private void handleCounterGuaWay() {
        // Hides all counter-guarantee tabs, then shows each tab whose way value occurs in the
        // multi-value countorguaway string. The first tab shown, in the order ensure, mortgage,
        // pledge, is activated.
        Object countReGuaWay = this.getModel().getValue("countorguaway");
        this.getView().setVisible(false, new String[]{"tabcensure", "tabcmortgage", "tabcpledge", "advconap2"});
        // The toolbar and its container show only when the value holds something besides commas,
        // so a value made only of separators counts as empty. This line must run after the hide
        // line above, because both lines set advconap2.
        this.getView().setVisible(EmptyUtil.isNoEmpty(countReGuaWay) && EmptyUtil.isNoEmpty(String.valueOf(countReGuaWay).replaceAll(",", "")), new String[]{"advcontoolbarap3", "advconap2"});
        String way = String.valueOf(countReGuaWay);
        String tabKey = "";
        if (way.contains(GuaranteeWayEnum.ENSURE.getValue())) {
            tabKey = "tabcensure";
            this.getView().setVisible(true, new String[]{"tabcensure"});
            // Only the ensure tab gets defaults, and they are taken from the first guaranteed row.
            setCounterGuaDefaultVal("censureentity", "ce_type", "ce_ensure");
        }

        if (way.contains(GuaranteeWayEnum.MORTGAGE.getValue())) {
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabcmortgage";
            }

            this.getView().setVisible(true, new String[]{"tabcmortgage"});
        }

        if (way.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabcpledge";
            }

            this.getView().setVisible(true, new String[]{"tabcpledge"});
        }

        Tab tab = this.getView().getControl("tabap2");
        tab.activeTab(tabKey);
    }


    private void setCounterGuaDefaultVal( String entry, String field, String baseField) {
        // Copies the type, party and party text (baseField plus text, e.g. ce_ensuretext) of the
        // first guaranteed row onto every row of the given entry whose type is empty, mapping ORG to
        // TMCORG. With no guaranteed rows nothing happens.
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        if(EmptyUtil.isEmpty(guaranteedEntry)){
            return;
        }
        Object reGuaType = guaranteedEntry.get(0).get("b_reguaranteetype");
        Object reGuaOrg = guaranteedEntry.get(0).get("b_guaranteedorg");
        Object reGuaOrgText = guaranteedEntry.get(0).get("b_guaranteedorgtext");

        for (int i = 0; i < entryRowCount; i++) {
            Object enType = this.getModel().getValue(field, i);
            if (EmptyUtil.isEmpty(enType)) {
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(reGuaType) ? GuaranteeTypeEnum.TMCORG.getValue() : reGuaType, i);
                this.getModel().setValue(baseField, reGuaOrg, i);
                this.getModel().setValue(baseField + "text", reGuaOrgText, i);
            }
        }
    }

    private void handleEntryCounterMorPle() {
        int morCount = this.getModel().getEntryRowCount("cmorentity");
        int pleCount = this.getModel().getEntryRowCount("cpletgageentity");
        // Refreshes the shown pledge value and total of each counter-guarantee row from its
        // referenced bill, and rows without a reference keep their values. The model's dataChanged
        // flag is saved first and restored at the end, so this display refresh does not mark the
        // bill as edited.
        boolean dataChanged = this.getModel().getDataChanged();

        Object mor;
        for(int i = 0; i < morCount; ++i) {
            mor = this.getModel().getValue("cm_pleg", i);
            if (mor != null) {
                this.getModel().setValue("cm_pledgevalue", ((DynamicObject)mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("cm_totalpledgevalue", ((DynamicObject)mor).getBigDecimal("totalpledgevalue"), i);
            }
        }

        for(int i = 0; i < pleCount; ++i) {
            mor = this.getModel().getValue("cp_pleg", i);
            if (mor != null) {
                this.getModel().setValue("cp_pledgevalue", ((DynamicObject)mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("cp_totalpledgevalue", ((DynamicObject)mor).getBigDecimal("totalpledgevalue"), i);
            }
        }

        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 担保品种变化，非交叉担保时被担保比例清零。
     */
    private void controlGuaranteeVarieties(){
        // Outside cross mode, every guaranteed row's b_gratio is set to zero, while b_gamount
        // keeps its value.
        boolean isCrossGurantee = (boolean)this.getModel().getValue("iscrossguarantee");
        //交叉担保已进行联动，无需处理
        if(isCrossGurantee){
            return;
        }

        for(int i = 0; i < this.getModel().getEntryEntity("entry_guaranteedorg").size(); i++){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ZERO, i);
        }
    }
    /**
     * 担保比例和担保金额互相控制
     */
    private void checkGRatio(String propName, BigDecimal val, int rowIdx) {
        // An empty ratio sets the paired amount column to zero and stops. Otherwise amount =
        // header amount × ratio / 100, rounded half up to the currency's amtprecision, or to 6
        // decimals when no currency is set. Example: header 2000, ratio 12.5 and precision 2 give
        // 250.00.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if (EmptyUtil.isEmpty(val)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, 0, rowIdx);
            return;
        }
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
        int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
        BigDecimal gAmt = amount.multiply(val).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, gAmt, rowIdx);

        //勾选交叉担保时，同步被担保人分录的比例和金额
        boolean isCrossGurantee = (boolean)this.getModel().getValue("iscrossguarantee");
        // Only a guarantor ratio edit (target a_gamount) is mirrored onto the guaranteed row at
        // the same index, and only in cross mode. A guaranteed ratio edit never writes back to the
        // guarantor row.
        if(isCrossGurantee && "a_gamount".equals(propName)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", val, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", gAmt, rowIdx);
        }
    }

    /**
     * 被担保信息之和，不允许大于100%，且要重置改动的那行数据
     * 信用担保时不做校验
     */
    private void checkGuaranteedRatio(BigDecimal oldVal, int rowIdx){
        // Sums every guaranteed row except the last, which serves as the balancing row that
        // absorbs the remainder. The sum includes the edited value, because the model already
        // holds it when this runs.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for(int i = 0; i < guaranteedCollection.size() - 1; i++){
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }

        DynamicObject guaranteeVarieties = (DynamicObject) this.getModel().getValue("guarantee");
        boolean isCredit = false; //是否信用担保
        if(EmptyUtil.isNoEmpty(guaranteeVarieties)){
            guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties", "creditguarantee", new QFilter[]{new QFilter("id", QCP.equals, guaranteeVarieties.getLong("id"))});
            isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
        }

        //被担保人信息“比例”之和大于100%，提示：“被担保比例”之和不允许大于100%。
        if(isCredit){
            return;
        }else if(sumRatio.compareTo(Constants.ONE_HUNDRED) > 0){
            this.getView().showTipNotification(ResManager.loadKDString("“被担保比例”之和不允许大于100%。", "AbstractGuaranteeEdit_13", "tmc-gm-formplugin", new Object[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", oldVal, rowIdx);
            DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
            int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", amount.multiply(oldVal).divide(Constants.ONE_HUNDRED, scale,RoundingMode.HALF_UP), rowIdx);
        }else{
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    /**
     * 担保比例和担保金额互相控制
     */
    private boolean checkGAmount(String propName, BigDecimal val, BigDecimal oldVal, int rowIdx) {
        // Returns true only when it recomputed the ratio from a usable amount. It returns false
        // when the header amount is missing, when the amount is above the header amount (the
        // amount is put back to oldVal), and when the amount is empty (the ratio is set to zero).
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if(EmptyUtil.isEmpty(amount)){
            // The missing-amount tip names the contract amount for gm_guaranteecontract and the
            // application amount for every other entity.
            this.getView().showTipNotification("gm_guaranteecontract".equals(this.getModel().getDataEntityType().getName()) ? ResManager.loadKDString("请先填写“担保合约金额”。", "AbstractGuaranteeEdit_0", "tmc-gm-formplugin", new Object[0]) : ResManager.loadKDString("请先填写“担保申请金额”。", "AbstractGuaranteeEdit_1", "tmc-gm-formplugin", new Object[0]));
            return false;
        }

        // An amount above the header amount is put back to oldVal. The column restored is
        // a_gamount or b_gamount, chosen by which ratio column is paired.
        if (EmptyUtil.isNoEmpty(amount) && EmptyUtil.isNoEmpty(val) && amount.compareTo(val) < 0) {
            if("a_gratio".equals(propName)){
                this.getView().showTipNotification(ResManager.loadKDString("“担保金额”不允许大于“担保合约金额”。", "AbstractGuaranteeEdit_2", "tmc-gm-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("“被担保金额”不允许大于“担保合约金额”。", "AbstractGuaranteeEdit_3", "tmc-gm-formplugin", new Object[0]));
            }

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_gratio".equals(propName) ? "a_gamount" : "b_gamount", oldVal, rowIdx);
            return false;
        }

        if (EmptyUtil.isEmpty(val)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, 0, rowIdx);
            crossGuranteeEntry(rowIdx, propName, BigDecimal.ZERO,BigDecimal.ZERO);
            return false;
        }
        // Ratio = 100 × amount / header amount, rounded half up to 6 decimals. Example: header
        // 2000 and amount 250 give 12.500000. The value is then mirrored in cross mode through
        // crossGuranteeEntry.
        BigDecimal ratio = Constants.ONE_HUNDRED.multiply(val).divide(amount, 6, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, ratio, rowIdx);
        crossGuranteeEntry(rowIdx, propName, val, ratio);
        return true;
    }

    //勾选交叉担保时，同步被担保人分录的比例和金额
    private void crossGuranteeEntry(int rowIdx, String propName, BigDecimal gAmt, BigDecimal gRatio){
        // Mirrors only guarantor amount edits (where the paired ratio column is a_gratio) onto the
        // guaranteed row at the same index, and only in cross mode. The empty-amount path passes
        // zero for both values.
        if(!"a_gratio".equals(propName)){
            return;
        }

        boolean isCrossGurantee = (boolean)this.getModel().getValue("iscrossguarantee");
        if(isCrossGurantee){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", gRatio, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", gAmt, rowIdx);
        }
    }

    /**
     * 被担保信息之和，不允许大于担保信息，且要重置改动的那行数据
     */
    private void checkGuaranteedAmount(BigDecimal oldVal, int rowIdx){
        // Works like checkGuaranteedRatio, but tests the summed amounts of every row except the
        // last against the header amount. The edited value is already part of that sum.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for(int i = 0; i < guaranteedCollection.size() - 1; i++){
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }

        DynamicObject guaranteeVarieties = (DynamicObject) this.getModel().getValue("guarantee");
        boolean isCredit = false; //是否信用担保
        if(EmptyUtil.isNoEmpty(guaranteeVarieties)){
            guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties", "creditguarantee", new QFilter[]{new QFilter("id", QCP.equals, guaranteeVarieties.getLong("id"))});
            isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
        }

        //被担保人信息“金额”之和大于担保合同，提示：“被担保金额”之和不允许大于“担保合约金额”。
        if(isCredit){
            return;
        }else if(sumAmount.compareTo(amount) > 0){
            this.getView().showTipNotification(ResManager.loadKDString("“被担保金额”之和不允许大于“担保合约金额”。", "AbstractGuaranteeEdit_14", "tmc-gm-formplugin", new Object[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ONE_HUNDRED.multiply(oldVal).divide(amount, 6, RoundingMode.HALF_UP), rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", oldVal, rowIdx);
        }else{
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    /**
     * 初始化担保人类型下拉项，交叉担保时只保留本组织和资金组织
     */
    private void initIsCrossGuarantee(){
        boolean isCrossGuarantee = (boolean)this.getModel().getValue("iscrossguarantee");

        // The options come from the metadata of the a_guaranteetype combo property on the
        // guarantor entry. If that property is absent, the control keeps its current items.
        ComboProp comboProp = (ComboProp)this.getModel().getEntryEntity("entry_guaranteeorg").getDynamicObjectType().getProperties().get("a_guaranteetype");
        if(comboProp == null){
            return;
        }

        List<ValueMapItem> valueMapItems = comboProp.getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(8);
        for(ValueMapItem valueMapItem : valueMapItems){
            String value = valueMapItem.getValue();
            // In cross mode only the ORG and TMCORG items are kept; otherwise every item is
            // copied. Setting the items on the ComboEdit changes what can be picked, but leaves
            // stored row values unchanged.
            if(isCrossGuarantee && !Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue()).contains(value)){
                continue;
            }else{
                comboItems.add(new ComboItem(valueMapItem.getName(), value));
            }
        }
        ComboEdit property = this.getControl("a_guaranteetype");
        property.setComboItems(comboItems);
    }

    /**
     * 需要反担保时，反担保方式必录
     */
    private void controlReGuaranteeWay(){
        // Makes countorguaway required exactly when isneedreg is ticked. It is called on bind and
        // on every isneedreg change, so the rule tracks the flag.
        boolean isNeedReg = (boolean)this.getModel().getValue("isneedreg");
        TmcViewInputHelper.registerMustInput(this.getView(), isNeedReg, new String[]{"countorguaway"});
    }

    public void beforeF7Select(BeforeF7SelectEvent args) {
        // Guarantee-side pledge pickers accept bills whose real-right person is any guarantor or
        // guaranteed party. Counter-guarantee pickers use only the guaranteed parties and the
        // countor prefix, so closedCallBack can tell their results apart. Quota pickers are
        // checked against the row at args.getRow().
        String propName = args.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();

        //当前分录行
        int rowIndex = args.getRow();

        switch (propName) {
            case "m_pleg":
                openPledgeBillList("mortgage", "", "entry_guaranteeorg","entry_guaranteedorg", formShowParameter, args);
                break;
            case "p_pleg":
                openPledgeBillList("pledge", "", "entry_guaranteeorg","entry_guaranteedorg",formShowParameter, args);
                break;
            //反担保
            case "cm_pleg":
                openPledgeBillList("mortgage", "countor", "entry_guaranteedorg",null, formShowParameter, args);
                break;
            case "cp_pleg":
                openPledgeBillList("pledge", "countor", "entry_guaranteedorg",null, formShowParameter, args);
                break;

            //F7选择保证人分录额度
            case "a_guaranteequota":
                filterGuaranteeQuota(args, rowIndex);
                break;
            case "b_guaranteequota":
                filterGuaranteedQuota(args, rowIndex);
                break;
            default:
                break;
        }
    }

    private void filterGuaranteeQuota(BeforeF7SelectEvent event, int rowIndex){
        //保证人分录
        DynamicObjectCollection guaranteeEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        // The checks run in order (entry rows, guarantor type, guarantor, begin date). The first
        // failure shows its tip and cancels the picker, so later checks are not reached.
        if(EmptyUtil.isEmpty(guaranteeEntry)){
            this.getView().showTipNotification(ResManager.loadKDString("“担保人分录”信息不能为空。", "AbstractGuaranteeEdit_4", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //担保人类型
        Object guaranteeType = this.getModel().getValue("a_guaranteetype", rowIndex);
        if(EmptyUtil.isEmpty(guaranteeType)){
            this.getView().showTipNotification(ResManager.loadKDString("“担保人类型”不能为空。", "AbstractGuaranteeEdit_6", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //保证人
        Object guaranteeOrgId = this.getModel().getValue("a_guaranteeorg", rowIndex);
        if(EmptyUtil.isEmpty(guaranteeOrgId)){
            this.getView().showTipNotification(ResManager.loadKDString("“担保人”不能为空。", "AbstractGuaranteeEdit_7", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //获取“预计担保开始日期”
        Date beginDate = (Date)this.getModel().getValue("begindate");
        if(EmptyUtil.isEmpty(beginDate)){
            this.getView().showTipNotification(ResManager.loadKDString("预计担保开始日期不能为空。", "AbstractGuaranteeEdit_8", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //具体字段过滤
        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        // The quota filter that GuaranteeQuotaHelper builds from the guarantor and begindate is
        // appended to the list's existing filters. The callback id a_guaranteequota sends the pick
        // to setGuaQuotaAfterCloseBack, which checks the available quota before accepting it.
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(guaranteeOrgId, beginDate));

        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "a_guaranteequota"));
    }

    private void filterGuaranteedQuota(BeforeF7SelectEvent event, int rowIndex){
        //被保证人分录
        DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        // Same sequence as filterGuaranteeQuota, but for the guaranteed row.
        if(EmptyUtil.isEmpty(guaranteedEntry)){
            this.getView().showTipNotification(ResManager.loadKDString("被担保人分录信息不能为空。", "AbstractGuaranteeEdit_9", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //被担保人类型
        Object reGuaranteeType = this.getModel().getValue("b_reguaranteetype", rowIndex);
        if(EmptyUtil.isEmpty(reGuaranteeType)){
            this.getView().showTipNotification(ResManager.loadKDString("“被担保人类型”不能为空。", "AbstractGuaranteeEdit_11", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //被担保人
        Object guaranteedOrgId = this.getModel().getValue("b_guaranteedorg", rowIndex);
        // A party of type OTHER may be left empty. In that case the helper receives the type as a
        // String together with the possibly empty party.
        if(!GuaranteeTypeEnum.OTHER.getValue().equals(reGuaranteeType) && EmptyUtil.isEmpty(guaranteedOrgId)){
            this.getView().showTipNotification(ResManager.loadKDString("“被担保人”不能为空。", "AbstractGuaranteeEdit_12", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //获取“预计担保开始日期”
        Date beginDate = (Date)this.getModel().getValue("begindate");
        if(EmptyUtil.isEmpty(beginDate)){
            this.getView().showTipNotification(ResManager.loadKDString("预计担保开始日期不能为空。", "AbstractGuaranteeEdit_8", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        //具体字段过滤
        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(GuaranteeQuotaHelper.getGuaranteedQuotaFilter((String) reGuaranteeType, guaranteedOrgId, beginDate));

        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "b_guaranteequota"));
    }

    private void handleCreditorType() {
        this.getModel().setValue("creditor", 0L);

    }

    /**
     * 被担保人类型变化时清空被担保人
     * 被担保人类型为本组织，被担保人带出本组织
     */
    private void handleBreGuaranteeType(Object val, int rowIdx) {
        // The row's guaranteed party is cleared first, so any type other than ORG leaves it empty.
        // ORG then refills it with the bill's org id and name, unless org is unset.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", 0L, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", "", rowIdx);
        // 被担保人类型为本组织
        if (GuaranteeTypeEnum.ORG.getValue().equals(val)) {
            //组织为空时不做处理
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", org.getString("name"), rowIdx);
            }
        }
    }

    /**
     * 交叉担保时，被担保人同步为担保人
     */
    private void handleAGuaranteeOrgText(Object val, int rowIdx) {
        // In cross mode, the guarantor text just entered is copied to the partner guaranteed row,
        // together with the value that getValue returns for a_guaranteeorg without a row index.
        boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");
        if(isCrossGuarantee){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", this.getModel().getValue("a_guaranteeorg"), rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", val, rowIdx);
        }
    }


    /**
     * 担保（被担保）人类型为本组织，担保（被担保）人带出本组织
     * 担保（被担保）类型变化，同步担保人的值变化
     */
    private void handleAGuaranteeType(Object val, int rowIdx) {
        // Clears the guarantor on the row. In cross mode the partner row takes the same type and
        // its party is cleared as well. For ORG, the bill's org fills the guarantor and, in cross
        // mode, the partner's guaranteed party; with no org set, both stay empty.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorg", 0L, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorgtext", "", rowIdx);

        boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");
        if(isCrossGuarantee){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_reguaranteetype", val, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", 0L, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", "", rowIdx);
        }

        // 担保人类型为本组织
        if (GuaranteeTypeEnum.ORG.getValue().equals(val)) {
            //组织为空时不做处理
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_guaranteeorgtext", org.getString("name"), rowIdx);

                //交叉担保的联动处理
                if(isCrossGuarantee){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_guaranteedorgtext", org.getString("name"), rowIdx);
                }
            }
        }
    }

    /**
     * 担保人或者被担保人分录只能录入一个本组织
     * 返回true表示其他行已存在该类型
     */
    private boolean checkOrg(Object val, int rowIdx, String propName, boolean flag){
        // A true flag scans a_guaranteetype in the guarantor entry, and false scans
        // b_reguaranteetype in the guaranteed entry. The edited row is skipped, so re-choosing the
        // same value there is not a duplicate, and the first other row holding val returns true.
        // Callers pass val only after it matched ORG, so it is non-null.
        if(flag){
            DynamicObjectCollection guaCollection = this.getModel().getEntryEntity("entry_guaranteeorg");
            for(int i = 0; i < guaCollection.size(); i++){
                if(("a_guaranteetype".equals(propName) && i == rowIdx)){
                    continue;
                }

                if(val.equals(guaCollection.get(i).get("a_guaranteetype"))){
                    return true;
                }
            }
        }else{
            DynamicObjectCollection reGuaCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            for(int i = 0; i < reGuaCollection.size(); i++){
                if(("b_reguaranteetype".equals(propName) && i == rowIdx)){
                    continue;
                }
                if(val.equals(reGuaCollection.get(i).get("b_reguaranteetype"))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 默认币别为组织本位币
     */
    private void defCurrency() {
        // With no org set, nothing is set. Otherwise the org's base currency from
        // TmcBusinessBaseHelper becomes the bill currency.
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(orgDO)) return;
        DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
        this.getModel().setValue("currency", ccyDO);
    }

    private void handleReGuaranteeWay() {
        // Same pattern as handleCounterGuaWay, but for the guarantee side with four ways: ensure,
        // ensure amount, mortgage and pledge. The first tab shown in that order is activated, and
        // both ensure tabs get defaults from the first guarantor row. Unlike the counter side, any
        // non-empty value shows the toolbar and its container.
        Object guaWay = this.getModel().getValue("guaranteeway");
        this.getView().setVisible(false, new String[]{"tabensure", "tabensureamt", "tabmortgage", "tabpledge", "advconap"});
        this.getView().setVisible(EmptyUtil.isNoEmpty(guaWay), new String[]{"advcontoolbarap", "advconap"});
        String way = String.valueOf(guaWay);
        String tabKey = "";
        if (way.contains(GuaranteeWayEnum.ENSURE.getValue())) {
            tabKey = "tabensure";
            this.getView().setVisible(true, new String[]{"tabensure"});
            setDefaultVal("ensureentity", "e_type", "e_ensure");
        }

        if (way.contains(GuaranteeWayEnum.ENSUAMT.getValue())) {
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabensureamt";
            }

            this.getView().setVisible(true, new String[]{"tabensureamt"});
            setDefaultVal("ensureamtentity", "a_type", "a_ensure");
        }

        if (way.contains(GuaranteeWayEnum.MORTGAGE.getValue())) {
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabmortgage";
            }

            this.getView().setVisible(true, new String[]{"tabmortgage"});
        }

        if (way.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabpledge";
            }

            this.getView().setVisible(true, new String[]{"tabpledge"});
        }

        Tab tab = this.getView().getControl("tabap");
        tab.activeTab(tabKey);
    }

    private void handleEntryMorPle() {
        // Same refresh as handleEntryCounterMorPle, applied to morentity and pletgageentity, and
        // it likewise restores the dataChanged flag at the end.
        int morCount = this.getModel().getEntryRowCount("morentity");
        int pleCount = this.getModel().getEntryRowCount("pletgageentity");
        boolean dataChanged = this.getModel().getDataChanged();

        Object mor;
        for(int i = 0; i < morCount; ++i) {
            mor = this.getModel().getValue("m_pleg", i);
            if (mor != null) {
                this.getModel().setValue("m_pledgevalue", ((DynamicObject)mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("m_totalpledgevalue", ((DynamicObject)mor).getBigDecimal("totalpledgevalue"), i);
            }
        }

        for(int i = 0; i < pleCount; ++i) {
            mor = this.getModel().getValue("p_pleg", i);
            if (mor != null) {
                this.getModel().setValue("p_pledgevalue", ((DynamicObject)mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("p_totalpledgevalue", ((DynamicObject)mor).getBigDecimal("totalpledgevalue"), i);
            }
        }

        this.getModel().setDataChanged(dataChanged);
    }



    protected void setDefaultVal( String entry, String field, String baseField) {
        // Fills the ensurer type, ensurer and its text field (baseField plus text, e.g.
        // e_ensuretext) on every row whose type is empty from the first guarantor row, mapping ORG
        // to TMCORG. Nothing happens when there is no guarantor row.
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        if(EmptyUtil.isEmpty(guaOrgEntry)){
            return;
        }

        Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
        Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
        Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");

        for (int i = 0; i < entryRowCount; i++) {
            Object enType = this.getModel().getValue(field, i);
            if (EmptyUtil.isEmpty(enType)) {
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, i);
                this.getModel().setValue(baseField, guaOrg, i);
                this.getModel().setValue(baseField + "text", guaOrgText, i);
            }
        }
    }

    private void handleEnsureRate(String entity, String rateField, String amtField) {
        // Works on the entity's current row rather than the row in the change set. An empty rate
        // zeroes the amount; otherwise the amount is header × rate / 100 via getAmount. Example:
        // header 5000.00 and rate 20.00 give 1000.0000.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        Object amt = this.getModel().getValue("amount");
        Object rate = this.getModel().getValue(rateField, rowIndex);
        if (EmptyUtil.isEmpty(rate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), amtField, 0, rowIndex);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), amtField, this.getAmount(amt, rate), rowIndex);
        }

    }

    //按比例计算金额
    private BigDecimal getAmount(Object amt, Object rate) {
        // Accepts a BigDecimal, or any value whose toString parses as a number; an empty amount or
        // rate gives zero. The two-argument divide keeps the product's scale, so 5000.00 × 20.00 =
        // 100000.0000, which divided by 100 gives 1000.0000.
        if (EmptyUtil.isAnyoneEmpty(amt, rate)) {
            return BigDecimal.ZERO;
        }
        BigDecimal amtBig = amt instanceof BigDecimal ? (BigDecimal)amt : new BigDecimal(amt.toString());
        BigDecimal rateBig = rate instanceof BigDecimal ? (BigDecimal)rate : new BigDecimal(rate.toString());
        return amtBig.multiply(rateBig).divide(Constants.ONE_HUNDRED, RoundingMode.HALF_UP);
    }

    private void handleAmount() {
        // Recomputes each derived amount from its stored ratio when the header amount changes,
        // covering ensure rows, ensure-amount rows and guarantor rows. Example: a header change to
        // 2000 with a_gratio 25 makes that row's a_gamount 500.
        BigDecimal amt = (BigDecimal)this.getModel().getValue("amount");
        int enCount = this.getModel().getEntryRowCount("ensureentity");
        int enAmtCount = this.getModel().getEntryRowCount("ensureamtentity");

        int i;
        Object rate;
        for(i = 0; i < enCount; ++i) {
            rate = this.getModel().getValue("e_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_amount", this.getAmount(amt, rate), i);
        }

        for(i = 0; i < enAmtCount; ++i) {
            rate = this.getModel().getValue("a_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_amount", this.getAmount(amt, rate), i);
        }

        boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");

        int guaOrgCount = this.getModel().getEntryRowCount("entry_guaranteeorg");
        int guaranteedCount = this.getModel().getEntryRowCount("entry_guaranteedorg");
        for(i = 0; i < guaOrgCount; ++i) {
            rate = this.getModel().getValue("a_gratio", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "a_gamount", this.getAmount(amt, rate), i);
            //交叉处理
            if(i < guaranteedCount && isCrossGuarantee){
                rate = this.getModel().getValue("b_gratio", i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount",this.getAmount(amt, rate), i);
            }
        }

        // Outside cross mode the guaranteed rows get their own pass. That pass is skipped when the
        // form was opened with the openHistoryId custom parameter, and those rows then keep their
        // old amounts.
        if (!this.getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId") && !isCrossGuarantee) {
            for(i = 0; i < guaranteedCount; ++i) {
                rate = this.getModel().getValue("b_gratio", i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gamount",this.getAmount(amt, rate), i);
            }
        }

    }

    private void handleRowAmount(String entity, String field, String fieldRate) {
        // Nothing happens without a header amount. An amount above the header is capped to it with
        // rate 100; otherwise rate = 100 × amount / header, rounded half up to 6 decimals, so
        // 125.00 of 1000.00 gives 12.5 and 1.00 of 3.00 gives 33.333333.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        BigDecimal eAmount = (BigDecimal)this.getModel().getValue(field, entryCurrentRowIndex);
        if (eAmount.compareTo(amount) > 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), field, amount, entryCurrentRowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), fieldRate, Constants.ONE_HUNDRED, entryCurrentRowIndex);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), fieldRate, Constants.ONE_HUNDRED.multiply(eAmount).divide(amount, 6, RoundingMode.HALF_UP), entryCurrentRowIndex);
        }

    }

    public void pledgeBaseSelect(PropertyChangedArgs e, String key) {
        // Reads the reference on the changed row, so the value columns follow the picked bill.
        // Keys other than mortgage and pledge do nothing.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();

        if ("mortgage".equals(key)) {
            Object morPle = this.getModel().getValue("m_pleg", rowIndex);
            setBaseDataId((DynamicObject)morPle, "m_pledgevalue", "m_totalpledgevalue", "m_amount", rowIndex);
        } else if ("pledge".equals(key)) {
            Object morPle = this.getModel().getValue("p_pleg", rowIndex);
            setBaseDataId((DynamicObject)morPle, "p_pledgevalue", "p_totalpledgevalue", "p_amount", rowIndex);
        }
    }


    private void setBaseDataId(DynamicObject bill, String value, String totalVal, String amountVal, int rowIndex) {
        // An empty reference zeroes the value, total and amount columns. Otherwise the value and
        // amount both take the bill's pledgevalue, and the total takes its totalpledgevalue. These
        // writes go through plain setValue, unlike the ratio handlers.
        if (EmptyUtil.isEmpty(bill)) {
            this.getModel().setValue(value, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(totalVal, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(amountVal, BigDecimal.ZERO, rowIndex);
            return;
        }
        this.getModel().setValue(value, bill.getBigDecimal("pledgevalue"), rowIndex);
        this.getModel().setValue(totalVal, bill.getBigDecimal("totalpledgevalue"), rowIndex);
        this.getModel().setValue(amountVal, bill.getBigDecimal("pledgevalue"), rowIndex);
    }




    private void handleChangeEType(int rowIndex, String fieldId, String fieldText) {
        // Clears the ensurer text and id on the row whose type changed, so a new type never keeps an
        // ensurer chosen under the old one.
        this.getModel().setValue(fieldText, "", rowIndex);
        this.getModel().setValue(fieldId, 0, rowIndex);
    }

    private void clearEntryCol(String entry, String field, String val, String totalVal) {
        // Empties the reference column and zeroes the value and total on every row; the rows
        // themselves stay.
        int entryPlRowCount = this.getModel().getEntryRowCount(entry);

        for(int i = 0; i < entryPlRowCount; ++i) {
            this.getModel().setValue(field, null, i);
            this.getModel().setValue(val, 0, i);
            this.getModel().setValue(totalVal, 0, i);
        }
    }

    private void rowBtnClick(String opKey, String tabProp) {
        // Builds the operation key from the active tab by removing tab from its key and appending
        // opKey, so tabmortgage with newentry gives mortgagenewentry. replace removes every
        // occurrence of tab, and an operation of that exact name must exist on the form.
        Tab tab = this.getView().getControl(tabProp);
        String currentTab = tab.getCurrentTab();
        this.getView().invokeOperation(currentTab.replace("tab", "") + opKey);
    }

    /**
     * 保证分录新增行时，默认带出第一个担保人的类型和名称
     */
    private void handleByAddRow(String entityName) {
        // Only the ensure and ensure-amount entries get defaults. The entry's current row takes
        // the first guarantor's type (ORG mapped to TMCORG), party and party text. Nothing is set
        // when there is no guarantor row.
        if ("ensureamtentity".equals(entityName) || "ensureentity".equals(entityName)) {
            String field = "ensureentity".equals(entityName) ? "e_type" : "a_type";
            String baseField = "ensureentity".equals(entityName) ? "e_ensure" : "a_ensure";
            DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
            if(EmptyUtil.isNoEmpty(guaOrgEntry)){
                Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
                Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
                Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entityName);
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, entryCurrentRowIndex);
                this.getModel().setValue(baseField, guaOrg, entryCurrentRowIndex);
                this.getModel().setValue(baseField + "text", guaOrgText, entryCurrentRowIndex);
            }
        }
    }


    protected void openPledgeBillList(String type, String prefix, String orgEntryName, String guaranteedEntryName, ListShowParameter formShowParameter, BeforeF7SelectEvent args) {
        //保证人分录
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity(orgEntryName);
        List<Object> guaOrgIds;
        // Party ids come from a_guaranteeorg when the party entry is the guarantor entry, and from
        // b_guaranteedorg otherwise; empty cells are skipped.
        if("entry_guaranteeorg".equals(orgEntryName)){
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("a_guaranteeorg"))).map(a -> a.get("a_guaranteeorg")).collect(Collectors.toList());
        }else{
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg"))).map(a -> a.get("b_guaranteedorg")).collect(Collectors.toList());
        }

        List<Object> guaranteedIds = null;
        // guaranteedIds stays null when no second entry is named, so the extra OR terms below are
        // added only for the guarantee-side pickers.
        if(EmptyUtil.isNoEmpty(guaranteedEntryName)){
            DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity(guaranteedEntryName);
            guaranteedIds = guaranteedEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg"))).map(b -> b.get("b_guaranteedorg")).collect(Collectors.toList());
        }

        //币别
        Object currency = this.getModel().getValue("currency");
        // The picker is cancelled when no party has been entered or when checkMustInput reports
        // the currency field.
        if (guaOrgIds.isEmpty() || !TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "currency")) {
            args.setCancel(true);
            return;
        } else {
            // The callback id is prefix plus type, giving mortgage, pledge, countormortgage or
            // countorpledge for closedCallBack to match.
            CloseCallBack closeCallBack = new CloseCallBack(this, prefix + type);
            // Base conditions: the attribute equals the type, the currency matches the bill, the
            // status is audited and the pledge status is not cancelled.
            QFilter filter = (new QFilter("attribute", "=", type))
                    .and("currencyid", "=", ((DynamicObject) currency).getPkValue())
                    .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and("pledgestatus", "!=", PledgeStatusEnum.CACELPLEDGE.getValue());

            String appId = this.getView().getFormShowParameter().getAppId();
            QFilter mainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "gm_pledgebill");
            // Three usable-range branches are joined by OR. ORG-range bills must have a party as
            // real-right person and pass the main-org permission filter. SPECIFY_SHARE bills must
            // have a party as real-right person or share-entry org, also under the main-org
            // filter. SHARE bills need nothing further.
            QFilter realRightPersonFilter = new QFilter("realrightpersonid", QCP.in, guaOrgIds);

            if(guaranteedIds != null){
                realRightPersonFilter = realRightPersonFilter.or("realrightpersonid", QCP.in, guaranteedIds);
            }

            QFilter orgFilter = (new QFilter("usablerange", "=", UseRangeEnum.ORG.getValue())).and(realRightPersonFilter).and(mainOrgFilter);
            QFilter shareOrgEntryFilter = new QFilter("realrightpersonid", QCP.in, guaOrgIds).or(new QFilter("shareorgentry.eorg", QCP.in, guaOrgIds));

            if(guaranteedIds != null){
                shareOrgEntryFilter = shareOrgEntryFilter.or(new QFilter("realrightpersonid", QCP.in, guaranteedIds)).or(new QFilter("shareorgentry.eorg", QCP.in, guaranteedIds));
            }

            QFilter specifyShareFilter = (new QFilter("usablerange", "=", UseRangeEnum.SPECIFY_SHARE.getValue())).and(shareOrgEntryFilter).and(mainOrgFilter);
            // When the helper returns org ids for the current user, app and gm_pledgebill, bills
            // shared to those orgs are also accepted in the specify-share branch.
            List<Long> comIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_pledgebill", "47150e89000000ac");
            if (null != comIdList) {
                specifyShareFilter = specifyShareFilter.or(new QFilter("shareorgentry.eorg", QCP.in, comIdList));
            }

            QFilter shareFilter = (new QFilter("usablerange", "=", UseRangeEnum.SHARE.getValue()));
            filter.and(orgFilter.or(specifyShareFilter).or(shareFilter));

            //过滤已选择的抵质押合同

            QFilter dupicationEntryFilter = null;
            // Bills already referenced on the form, in either the guarantee or the
            // counter-guarantee entry of the same kind, are excluded by billno, so one bill cannot
            // be referenced twice across both entries.
            String filterFieldName = "billno";
            if ("mortgage".equals(type)) {
                dupicationEntryFilter = this.filterDuplicationEntry("cmorentity", "cm_pleg", filterFieldName,"not in");
                QFilter dupicationEntryFilter2 = this.filterDuplicationEntry("morentity", "m_pleg", filterFieldName,"not in");
                if (dupicationEntryFilter == null) {
                    dupicationEntryFilter = dupicationEntryFilter2;
                } else {
                    dupicationEntryFilter.and(dupicationEntryFilter2);
                }
            }
            if ("pledge".equals(type)) {
                dupicationEntryFilter = this.filterDuplicationEntry("cpletgageentity", "cp_pleg", filterFieldName,"not in");
                QFilter dupicationEntryFilter2 = this.filterDuplicationEntry("pletgageentity", "p_pleg", filterFieldName,"not in");
                if (dupicationEntryFilter == null) {
                    dupicationEntryFilter = dupicationEntryFilter2;
                } else {
                    dupicationEntryFilter.and(dupicationEntryFilter2);
                }
            }
            if (dupicationEntryFilter != null) {
                filter.and(dupicationEntryFilter);
            }
            // The filter and the callback are attached only on the non-cancelled path.
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
    }

    protected QFilter filterDuplicationEntry(String entityName, String fieldName, String filterFieldName, String qcp) {
        // Collects the filterFieldName value of each row's referenced bill and builds one QFilter
        // with the given operator. It returns null for an empty entry or when no row has a
        // reference, so callers must check for null.
        DynamicObjectCollection morEntities = this.getModel().getEntryEntity(entityName);
        if (EmptyUtil.isEmpty(morEntities)) {
            return null;
        } else {
            ArrayList<String> billNos = new ArrayList<>(morEntities.size());
            for (DynamicObject dynamicObject : morEntities) {
                DynamicObject pledgeBill = dynamicObject.getDynamicObject(fieldName);
                if (pledgeBill != null) {
                    String billNo = pledgeBill.getString(filterFieldName);
                    billNos.add(billNo);
                }
            }
            if (EmptyUtil.isNoEmpty(billNos)) {
                return new QFilter(filterFieldName, qcp, billNos);
            }
            return null;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The return data is cast before the switch, whatever the action id. The pledge handlers
        // read it again from the event.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        switch (actionId) {
            case "mortgage":
                // Each pick action fills its own entry's reference column from the selected rows,
                // starting at that entry's current row.
                setRowValAfterCloseBack(e, "morentity", "m_pleg", "m_pledgevalue", "m_totalpledgevalue");
                break;
            case "pledge":
                setRowValAfterCloseBack(e, "pletgageentity", "p_pleg", "p_pledgevalue", "p_totalpledgevalue");
                break;
            case "countormortgage":
                setRowValAfterCloseBack(e, "cmorentity", "cm_pleg", "m_pledgevalue", "cm_totalpledgevalue");
                break;
            case "countorpledge":
                setRowValAfterCloseBack(e, "cpletgageentity", "cp_pleg", "p_pledgevalue", "cp_totalpledgevalue");
                break;
            case "a_guaranteequota":
                setGuaQuotaAfterCloseBack(rows, "a_gamount", "a_guaranteequota");
                break;
            case "b_guaranteequota":
                setGuaQuotaAfterCloseBack(rows, "b_gamount", "b_guaranteequota");
                break;
            default:
                break;
        }
    }



    private void setGuaQuotaAfterCloseBack(ListSelectedRowCollection rows, String amountProp, String quotaProp) {
        // Only the first selected row is used, and closing the picker with no selection does
        // nothing. The quota's availablequota is loaded and compared with the amount column: an
        // amount of 600 against 500 available shows a tip and leaves the quota unchanged,
        // otherwise the quota id is stored.
        if (EmptyUtil.isNoEmpty(rows) && rows.size() > 0) {
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

            //额度校验
            DynamicObject quota = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteequota", "availablequota");
            BigDecimal amount = (BigDecimal)this.getModel().getValue(amountProp);
            if(amount.compareTo(quota.getBigDecimal("availablequota")) > 0){
                this.getView().showTipNotification(ResManager.loadKDString("“担保额度”金额不足，请重新选择。", "AbstractGuaranteeEdit_15", "tmc-gm-formplugin", new Object[0]));
            }else{
                this.getModel().setValue(quotaProp, primaryKeyValue);
            }
        }
    }

    protected void setRowValAfterCloseBack(ClosedCallBackEvent e, String entity, String baseField, String val, String totalVal) {
        // Writes picked bills into consecutive rows starting at the current row, adding rows only
        // for the overflow: newRows = selected − (row count − current index). Example: 3 rows,
        // current index 1 and 4 picks give 4 − 2 = 2 new rows, then rows 1 to 4 are written.
        // Existing rows after the current one are overwritten.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (EmptyUtil.isNoEmpty(rows)) {
            int morCount = this.getModel().getEntryRowCount(entity);
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
            int newRows = rows.size() - (morCount - rowIndex);
            if (newRows > 0) {
                this.getModel().batchCreateNewEntryRow(entity, newRows);
            }

            for (ListSelectedRow row : rows) {
                this.getModel().setValue(baseField, row.getPrimaryKeyValue(), rowIndex);
                ++rowIndex;
            }
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value reaches the model. Choosing ORG on a row while another row
        // of the same entry already holds ORG is cancelled with a tip, and updateView redraws the
        // cell from the unchanged model.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIdx = e.getRowIndex();
        Object value = e.getValue();
        switch (key) {
            case "a_guaranteetype":
                if (GuaranteeTypeEnum.ORG.getValue().equals(value) && checkOrg(value, rowIdx, "a_guaranteetype", true)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“担保人分录”信息只能选择一个“本组织”。", "AbstractGuaranteeEdit_5", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("a_guaranteetype", rowIdx);
                    boolean isCrossGuarantee = (boolean) this.getModel().getValue("iscrossguarantee");
                    // In cross mode the partner guaranteed type cell is redrawn too, because it
                    // mirrors the guarantor type.
                    if(isCrossGuarantee){
                        this.getView().updateView("b_reguaranteetype", rowIdx);
                    }
                }
                break;
            case "b_reguaranteetype":
                if (GuaranteeTypeEnum.ORG.getValue().equals(value) && checkOrg(value, rowIdx, "b_reguaranteetype", false)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“被担保人分录”信息只能选择一个“本组织”。", "AbstractGuaranteeEdit_10", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("b_reguaranteetype", rowIdx);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the four pledge reference columns react, and a row without a reference does
        // nothing. The referenced gm_pledgebill opens read-only in a new main tab, with the
        // fromchange custom parameter set to true for that form.
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        DynamicObject mpDo = null;
        if ("m_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("m_pleg", rowIdx);
        } else if ("p_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("p_pleg", rowIdx);
        } else if ("cm_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("cm_pleg", rowIdx);
        } else if ("cp_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("cp_pleg", rowIdx);
        }
        if (mpDo != null) {
            BillShowParameter param = new BillShowParameter();
            param.setFormId("gm_pledgebill");
            param.setPkId(mpDo.getPkValue());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.VIEW);
            param.getCustomParams().put("fromchange", "true");
            this.getView().showForm(param);
        }
    }
}

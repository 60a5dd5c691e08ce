package kd.tmc.gm.formplugin.contract;

import kd.tmc.gm.formplugin.common.AbstractGuaranteeEdit;

/**
 * 担保合约编辑界面插件
 */
public class GuaranteeContractEdit extends AbstractGuaranteeEdit {
}

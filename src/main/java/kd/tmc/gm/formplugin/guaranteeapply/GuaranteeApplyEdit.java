package kd.tmc.gm.formplugin.guaranteeapply;

import kd.tmc.gm.formplugin.common.AbstractGuaranteeEdit;

/**
 * 担保申请编辑界面插件
 */
public class GuaranteeApplyEdit extends AbstractGuaranteeEdit {
}

/*
 * Names the two guarantee application types, add and change, and offers static checks that test a
 * raw combo value against each type.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保申请类型
 */
public enum GuaContractApplTypeEnum {
    ADD("add"), // 新增
    CHANGE("change"); // 变更

    private final String value;

    GuaContractApplTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }

    /**
     * 是否变更申请
     */
    public static boolean isChangeApply(String value) {
        // Comparing from the constant side means a null value returns false instead of throwing.
        return CHANGE.value.equals(value);
    }

    /**
     * 是否新增申请
     */
    public static boolean isAddApply(String value) {
        return ADD.value.equals(value);
    }
}

/*
 * Maps the three guarantor and guaranteed party types to the numeric string codes stored in the
 * combo field.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保人（被担保人）类型
 */
public enum GuaranteeTypeEnum {
    ORG("1"), // 本组织
    TMCORG("2"), // 资金组织
    OTHER("3"); // 其他

    private final String value;

    GuaranteeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

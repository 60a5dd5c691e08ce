/*
 * Lists the two business statuses of a guarantee contract, each mapped to its stored combo value
 * string.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保合约业务状态
 */
public enum GuaConBizStatusEnum {
    DOING("doing"), // 进行中
    CLOSED("closed"); // 已结束

    private final String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

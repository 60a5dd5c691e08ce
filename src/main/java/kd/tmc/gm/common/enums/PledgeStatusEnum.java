/*
 * Maps the two states of a mortgage or pledge bill, still pledged or released, to their stored
 * combo strings.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押状态
 */
public enum PledgeStatusEnum {
    PLEDGING("pledging"), // 抵质押中
    CACELPLEDGE("cancelpledge"); // 已解押

    private final String value;

    PledgeStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

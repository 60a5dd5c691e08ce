package kd.tmc.gm.common.enums;

/**
 * 抵质押状态
 */
public enum PledgeStatusEnum {
    PLEDGING("pledging", "抵质押中"),
    CACELPLEDGE("cancelpledge", "已解押");

    private final String value;
    private final String name;

    PledgeStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

/*
 * Holds the entry names that make up a contract's guarantee information and computes a contract's
 * outstanding guarantee balance, leaving out usage that comes from credit limits. The balance
 * method first reads the contract currency. It then queries audited usage records for that
 * contract, keeps only the ones GuaranteeUseHelper does not drop as expired, and sums their debt
 * balances. A balance in a currency other than the contract's is converted by the rate stored on
 * its own record.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保合约帮助类
 */
public class GuaranteeContractHelper {

    /**
     * 担保合约的担保信息分录（担保人、被担保人、担保方式及反担保方式各页签）
     */
    public static final List<String> CONTRACT_ENTRY_NAMES = Collections.unmodifiableList(Arrays.asList(
            "entry_guaranteeorg", "entry_guaranteedorg", "ensureentity", "ensureamtentity",
            "morentity", "pletgageentity", "censureentity", "cmorentity", "cpletgageentity"));

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private GuaranteeContractHelper() {
    }

    /**
     * 合同担保余额（不包含授信）：合同下已审核、未到期、来源不是授信额度的担保使用记录的债务余额之和，
     * 债务币种与合同币种不同时按记录的汇率折算为合同币种。
     *
     * @param contractId 担保合同id
     */
    public static BigDecimal getContractDutyAmtExcludeCreditLimit(Long contractId) {
        BigDecimal total = BigDecimal.ZERO;
        // An empty id or a missing contract returns zero, so callers never receive null.
        if (EmptyUtil.isEmpty(contractId)) {
            return total;
        }
        DynamicObject contract = QueryServiceHelper.queryOne("gm_guaranteecontract", "currency",
                new QFilter[]{new QFilter("id", "=", contractId)});
        if (contract == null) {
            return total;
        }
        long contractCcyId = contract.getLong("currency");

        // Only audited usage rows count; drafts and submitted rows are excluded by the query
        // itself.
        QFilter filter = new QFilter("gcontract.id", "=", contractId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteeuse",
                "gsrcbilltype,gdebtcurrency,gdebtbalance,gexchrate,gdebtenddate", filter.toArray());
        if (EmptyUtil.isEmpty(uses)) {
            return total;
        }
        // Expiry is judged by GuaranteeUseHelper on the queried rows, and the loop only sees the
        // rows it returns.
        DynamicObject[] unexpired = GuaranteeUseHelper.removeExpireData(uses.toArray(new DynamicObject[0]));
        for (DynamicObject use : unexpired) {
            // 授信额度的占用不计入
            if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(use.getString("gsrcbilltype")))) {
                continue;
            }
            BigDecimal balance = use.getBigDecimal("gdebtbalance");
            // A row without a balance contributes nothing, so the add never sees null.
            if (balance == null) {
                continue;
            }
            long debtCcyId = use.getLong("gdebtcurrency");
            // A zero debt currency is treated as unset and the balance is added unconverted.
            // Otherwise a balance of 1000 in a currency that differs from the contract's, with
            // rate 7.1, adds 7100. A missing rate adds zero.
            if (debtCcyId != 0L && debtCcyId != contractCcyId) {
                BigDecimal rate = use.getBigDecimal("gexchrate");
                balance = balance.multiply(rate == null ? BigDecimal.ZERO : rate);
            }
            total = total.add(balance);
        }
        return total;
    }
}

// Stand-in for the treasury common module's business base helper: an org's base currency, exchange rates from the
// rate records (bd_exrate), and the form id of a stored source bill type.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /** The rate of one currency into another on a date: 1 for the same currency, else the latest effective record, or null. */
    public static BigDecimal getExchangeRate(long currencyId, long targetId, Date date) {
        if (currencyId == targetId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("currency", "=", currencyId).and("tarcurrency", "=", targetId).and("effectdate", "<=", date);
        List<DynamicObject> rates = QueryServiceHelper.query("bd_exrate", "rate", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }

    /** One row per listed currency: tarcurrency (that currency) and rate (into the target); none where no rate is found. */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, long targetId, long orgId, Date date, boolean flag) {
        DynamicObjectType type = new DynamicObjectType("exchangerate");
        List<DynamicObject> rows = new ArrayList<>();
        for (Long currencyId : new LinkedHashSet<>(currencyIds)) {
            BigDecimal rate = getExchangeRate(currencyId, targetId, date);
            if (rate != null) {
                DynamicObject row = new DynamicObject(type);
                row.set("tarcurrency", currencyId);
                row.set("rate", rate);
                rows.add(row);
            }
        }
        return new DataSet(rows);
    }

    /** The stored source bill type is the bill's form id. */
    public static String getBillFormId(String billType) {
        return billType;
    }
}

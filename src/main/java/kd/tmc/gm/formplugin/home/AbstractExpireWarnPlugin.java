/*
 * Fills a home-page card's entry grid, once new data is created, with bills whose date field falls
 * between today and thirty days later. Subclasses supply the entity, the date field, a
 * comma-separated select list, a matching comma-separated column list and an optional extra
 * filter. The select list serves both as the query's field list and as the source for each row's
 * values by position.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 到期预警卡片：列出今天起30天内到期的单据，按到期日升序填入分录 entryentity。
 * 子类给出实体、到期日字段、查询字段及其对应的列（按位置一一对应）和业务过滤条件。
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin {

    private static final String ENTRY_NAME = "entryentity";

    /**
     * 预警天数
     */
    private static final int WARN_DAYS = 30;

    /**
     * Must name a field that also appears in the select list only if it is to be shown; it is used
     * for the range filter and the ascending sort.
     */
    public abstract String getExpireDateFieldName();

    public abstract String getSelectedField();

    public abstract String getColumnName();

    public abstract String getEntityName();

    public abstract QFilter getCustomFilter();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String dateField = getExpireDateFieldName();
        Date today = DateUtils.getCurrentDate();
        // Adding days through Calendar crosses month ends, so a Jan 20 today gives Feb 19 as the
        // inclusive upper bound.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, WARN_DAYS);

        QFilter filter = new QFilter(dateField, ">=", today).and(dateField, "<=", calendar.getTime());
        QFilter customFilter = getCustomFilter();
        // A null custom filter adds no condition; otherwise it is ANDed onto the date range.
        if (customFilter != null) {
            filter.and(customFilter);
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(getEntityName(), getSelectedField(),
                filter.toArray(), dateField + " asc");
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }

        // 第i个查询字段填入第i列
        String[] fields = getSelectedField().split(",");
        // Columns set the row width, so the select list needs at least as many fields as there are
        // columns; extra fields are queried but not shown.
        String[] columns = getColumnName().split(",");
        TableValueSetter vs = new TableValueSetter();
        for (String column : columns) {
            vs.addField(column.trim());
        }
        for (DynamicObject bill : bills) {
            // One value array per bill, filled position by position from the trimmed field names.
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = bill.get(fields[i].trim());
            }
            vs.addRow(values);
        }
        // Rows are appended in one batch in query order, so the earliest expiry comes first.
        this.getModel().batchCreateNewEntryRow(ENTRY_NAME, vs);
    }
}

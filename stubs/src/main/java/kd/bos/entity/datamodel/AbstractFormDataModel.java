// Stand-in for the host platform's form data model: the form's data object, its entries' current rows, the
// changed flag, and the events it fires to the form's plug-ins in their metadata order.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFormDataModel {

    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int init;

    public AbstractFormDataModel(DynamicObjectType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The entry holding a field, or null for a header field. */
    public EntryProp getEntryOf(String name) {
        if (type.getField(name) != null) {
            return null;
        }
        for (EntryProp entry : type.getEntries()) {
            if (entry.getDynamicObjectType().getField(name) != null) {
                return entry;
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + type.getName());
    }

    private DynamicObject holder(String name, int row) {
        EntryProp entry = getEntryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String name) {
        return getValue(name, -1);
    }

    public Object getValue(String name, int row) {
        DynamicObject holder = holder(name, row);
        return holder == null ? null : holder.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    /** Sets a value converted to its field's kind; a change marks the data changed and fires propertyChanged outside init. */
    public void setValue(String name, Object value, int row) {
        EntryProp entry = getEntryOf(name);
        DynamicObject holder = holder(name, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for " + name);
        }
        FieldProp prop = entry == null ? type.getField(name) : entry.getDynamicObjectType().getField(name);
        Object old = holder.get(name);
        Object now = prop.convert(value);
        if (same(old, now)) {
            return;
        }
        holder.set(name, now);
        if (init == 0) {
            dataChanged = true;
            int index = entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, old, now)});
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        return addRows(entry, count, null);
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter vs) {
        return addRows(entry, vs.getCount(), vs);
    }

    private int[] addRows(String entry, int count, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            if (vs != null) {
                vs.getRow(i).forEach(row::set);
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entry, rows.size() - 1);
        }
        if (init == 0 && count > 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getField(entry), added);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterAddRow(args);
            }
        }
        return indexes;
    }

    /** Deletes rows unless a plug-in cancels beforeDeleteRow; then fires afterDeleteRow. */
    public void deleteEntryRows(String entry, int[] rowIndexs) {
        EntryProp prop = (EntryProp) type.getField(entry);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        setEntryCurrentRowIndex(entry, Math.max(0, Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1)));
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rowIndexs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(after);
        }
    }

    /** Clears an entry without events. */
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        setEntryCurrentRowIndex(entry, 0);
        if (init == 0) {
            dataChanged = true;
        }
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}

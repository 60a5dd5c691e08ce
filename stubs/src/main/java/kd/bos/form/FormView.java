// Stand-in for the host platform's form view: one control per key, and what a user would see (tips, forms
// shown, enabled/visible state per field and row, field error tips), kept for the runner and tests.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView {

    private final FormShowParameter formShowParameter;
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** Enabled state per entry row object, so that it moves with its row and a new row has none. */
    private final Map<DynamicObject, Map<String, Boolean>> rowEnabled = new IdentityHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> tips = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, String> fieldTips = new LinkedHashMap<>();
    /** The list offered for picking (a picker, or a list a plug-in showed), with the field and row of a picker. */
    public ListShowParameter pendingList;
    public String pendingField;
    public int pendingRow;

    public FormView(FormShowParameter formShowParameter, AbstractFormDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        DynamicObjectType type = model.getDataEntityType();
        addFieldControls(type);
        for (EntryProp entry : type.getEntries()) {
            controls.put(entry.getName(), new EntryGrid(entry.getName()));
            addFieldControls(entry.getDynamicObjectType());
        }
        type.controls.forEach((key, spec) -> {
            String[] kindArg = spec.split(":", 2);
            controls.put(key, "tab".equals(kindArg[0]) ? new Tab(key, kindArg[1].split(",")[0])
                    : "piechart".equals(kindArg[0]) ? new PieChart(key) : new Control(key));
        });
    }

    private void addFieldControls(DynamicObjectType type) {
        for (FieldProp field : type.getFields()) {
            String kind = field.getKind();
            FieldEdit edit;
            if (field instanceof ComboProp) {
                List<ComboItem> items = new ArrayList<>();
                for (ValueMapItem item : ((ComboProp) field).getComboItems()) {
                    items.add(new ComboItem(item.getName(), item.getValue()));
                }
                edit = new ComboEdit(field.getName(), field.getDisplayName(), items);
            } else if ("decimal".equals(kind)) {
                edit = new DecimalEdit(field.getName(), field.getDisplayName());
            } else if (kind.endsWith("basedata")) {
                edit = new BasedataEdit(field.getName(), field.getDisplayName());
            } else if ("entry".equals(kind)) {
                continue;
            } else {
                edit = new FieldEdit(field.getName(), field.getDisplayName());
            }
            controls.putIfAbsent(field.getName(), edit);
        }
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Only records the message in tips for the runner and tests, where the platform shows it to
     * the user as a tip notification.
     */
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** Shows a form; a list with a close callback becomes the list offered for picking. */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter instanceof ListShowParameter && parameter.getCloseCallBack() != null) {
            pendingList = (ListShowParameter) parameter;
            pendingField = null;
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnabled.computeIfAbsent(rowOf(key, row), r -> new HashMap<>()).put(key, enable);
        }
    }

    private DynamicObject rowOf(String key, int row) {
        return model.getEntryRowEntity(model.getEntryOf(key).getName(), row);
    }

    /** Whether a field is enabled on a row: the row's own state, else the field's, else enabled. */
    public boolean isEnable(String key, int row) {
        Boolean state = rowEnabled.getOrDefault(rowOf(key, row), Collections.emptyMap()).get(key);
        return state != null ? state : isEnable(key);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, true);
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** The view reads the model when shown, so redrawing needs nothing here. */
    public void updateView() {
    }

    /**
     * Does nothing, like the overload below. On the platform, both refresh the named control, or
     * that field on the given entry row, on the client from the model.
     */
    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    /** Runs an operation of the form's metadata: beforeDoOperation (cancellable), its action, afterDoOperation. */
    public void invokeOperation(String opKey) {
        String spec = model.getDataEntityType().operations.getOrDefault(opKey, "");
        String[] kindEntry = spec.split(":", 2);
        String entry = kindEntry.length > 1 ? kindEntry[1] : null;
        AbstractOperate op = new AbstractOperate(opKey, entry);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : model.getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (entry != null) {
            int current = model.getEntryCurrentRowIndex(entry);
            boolean hasRow = current < model.getEntryRowCount(entry);
            if ("newentry".equals(kindEntry[0])) {
                model.createNewEntryRow(entry);
            } else if ("deleteentry".equals(kindEntry[0]) && hasRow) {
                model.deleteEntryRows(entry, new int[]{current});
            } else if ("copyentryrow".equals(kindEntry[0]) && hasRow) {
                Map<String, Object> values = model.getEntryRowEntity(entry, current).toMap();
                values.remove("id");
                TableValueSetter vs = new TableValueSetter();
                values.keySet().forEach(vs::addField);
                vs.addRow(values.values().toArray());
                model.batchCreateNewEntryRow(entry, vs);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : model.getPlugins()) {
            plugin.afterDoOperation(after);
        }
    }
}

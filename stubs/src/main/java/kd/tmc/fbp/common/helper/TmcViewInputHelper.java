// Stand-in for the treasury common module's view input helper: setting values quietly, required and locked
// fields, field error tips, and filling an entry from maps.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(FormView view, AbstractFormDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    /** Sets a value inside init, so no event fires and the data is not marked changed, then redraws it. */
    public static void setValWithoutPropChgEvt(FormView view, AbstractFormDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** Sets a value with its events, keeping the changed flag as it was. */
    public static void setValWithoutDataChanged(AbstractFormDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void registerMustInput(FormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public static void registerDisableStatus(FormView view, String... keys) {
        view.setEnable(false, keys);
    }

    /** False, with a tip naming each empty field, when one of the fields is empty; the value is read alike for entry fields. */
    public static boolean checkMustInput(FormView view, AbstractFormDataModel model, boolean isEntryField, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                FieldEdit edit = view.getControl(key);
                empty.add("“" + edit.getCaption() + "”");
            }
        }
        if (!empty.isEmpty()) {
            view.showTipNotification("请填写" + String.join("、", empty) + "。");
        }
        return empty.isEmpty();
    }

    public static void showErrTip(FormView view, String key, String message) {
        view.fieldTips.put(key, message);
    }

    public static void hideErrTip(FormView view, String key) {
        view.fieldTips.remove(key);
    }

    /** Appends one row per map to the entry, each value under its key. */
    public static void batchFillEntity(String entry, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        Set<String> fields = new LinkedHashSet<>();
        rows.forEach(r -> fields.addAll(r.keySet()));
        TableValueSetter vs = new TableValueSetter(fields.toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            vs.addRow(fields.stream().map(row::get).toArray());
        }
        model.batchCreateNewEntryRow(entry, vs);
    }
}

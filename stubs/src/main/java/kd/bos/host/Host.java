// Stand-in for the host platform that loads the form plug-ins: the runner of a user's actions (sign in, open a
// form, enter values, click, press operations, pick in pickers and lists, click links, delete rows).
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Host {

    public static final String APP_ID = "gm";

    public static void signIn(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /** Opens a new form with custom parameters. */
    public static FormView openNew(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    /** Opens a stored record in the given status. */
    public static FormView openRecord(String formId, long id, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(id);
        parameter.setStatus(status);
        return open(parameter);
    }

    /** Opens a form as the host does: plug-ins, registerListener, new data or load, beforeBindData, afterBindData. */
    public static FormView open(FormShowParameter parameter) {
        if (parameter.getAppId() == null) {
            parameter.setAppId(APP_ID);
        }
        DynamicObjectType type = Metadata.type(parameter.getFormId());
        boolean isNew = parameter.getPkId() == null;
        DynamicObject data = isNew ? new DynamicObject(type) : Store.loadSingle(parameter.getFormId(), parameter.getPkId());
        if (data == null) {
            throw new IllegalArgumentException("no record " + parameter.getPkId() + " of " + parameter.getFormId());
        }
        AbstractFormDataModel model = new AbstractFormDataModel(type, data);
        FormView view = new FormView(parameter, model);
        for (String className : type.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                model.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + className, e);
            }
        }
        EventObject event = new EventObject(view);
        model.getPlugins().forEach(p -> p.registerListener(event));
        if (isNew) {
            if (type.getField("org") != null) {
                model.beginInit();
                model.setValue("org", RequestContext.get().getOrgId());
                model.endInit();
            }
            model.getPlugins().forEach(p -> p.afterCreateNewData(event));
        }
        model.getPlugins().forEach(p -> p.beforeBindData(event));
        model.getPlugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    public static void enter(FormView view, String field, Object value) {
        enter(view, field, value, -1);
    }

    /** Enters a value in a field (and row): beforeFieldPostBack (cancellable), then setValue; the row becomes current. */
    public static void enter(FormView view, String field, Object value, int row) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(field), row, value);
        for (AbstractFormPlugin plugin : view.getModel().getPlugins()) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            return;
        }
        EntryProp entry = view.getModel().getEntryOf(field);
        if (entry != null && row >= 0) {
            view.getModel().setEntryCurrentRowIndex(entry.getName(), row);
        }
        view.getModel().setValue(field, value, row);
    }

    public static void selectRow(FormView view, String entry, int row) {
        view.getModel().setEntryCurrentRowIndex(entry, row);
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        for (AbstractFormPlugin plugin : new ArrayList<>(control.getClickListeners())) {
            plugin.click(new EventObject(control));
        }
    }

    public static void clickItem(FormView view, String toolbar, String item) {
        Control control = view.getControl(toolbar);
        for (AbstractFormPlugin plugin : new ArrayList<>(control.getItemClickListeners())) {
            plugin.itemClick(new ItemClickEvent(control, item));
        }
    }

    public static void press(FormView view, String operation) {
        view.invokeOperation(operation);
    }

    /** Opens the picker of a field on a row: the records offered, or null when a listener cancels it. */
    public static List<DynamicObject> openPicker(FormView view, String field, int row) {
        EntryProp entry = view.getModel().getEntryOf(field);
        if (entry != null && row >= 0) {
            view.getModel().setEntryCurrentRowIndex(entry.getName(), row);
        }
        FieldProp prop = entry == null ? view.getModel().getDataEntityType().getField(field) : entry.getDynamicObjectType().getField(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(prop.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(field), prop, row, list);
        for (BeforeF7SelectListener listener : ((FieldEdit) view.getControl(field)).getF7Listeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        view.pendingList = list;
        view.pendingField = field;
        view.pendingRow = row;
        return offered(view);
    }

    /** The records that pass the filters of the list offered for picking. */
    public static List<DynamicObject> offered(FormView view) {
        List<QFilter> filters = new ArrayList<>(view.pendingList.getListFilterParameter().getQFilters());
        filters.add(view.pendingList.getListFilterParameter().getFilter());
        return Store.records(view.pendingList.getFormId(), filters);
    }

    /** Picks records by id in the list offered: its close callback gets them (null when none), or the first is entered into the field. */
    public static void pick(FormView view, Object... ids) {
        ListShowParameter list = view.pendingList;
        view.pendingList = null;
        CloseCallBack callBack = list.getCloseCallBack();
        if (callBack != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : ids) {
                rows.add(new ListSelectedRow(id));
            }
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(list, callBack.getActionId(), ids.length == 0 ? null : rows));
        } else if (ids.length > 0) {
            enter(view, view.pendingField, ids[0], view.pendingRow);
        }
    }

    public static void clickLink(FormView view, String field, int row) {
        EntryGrid grid = view.getControl(view.getModel().getEntryOf(field).getName());
        for (HyperLinkClickListener listener : grid.getHyperListeners()) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        }
    }

    public static void deleteRows(FormView view, String entry, int... rows) {
        view.getModel().deleteEntryRows(entry, rows);
    }
}

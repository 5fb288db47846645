/*
 * Part of the stand-in host: an open form. Opening reads the form's metadata, creates the registered
 * plug-ins in their order and sends registerListener, then afterCreateNewData (new), afterCopyData
 * (copy) or a load (pk), then beforeBindData and afterBindData. The view records what a user would
 * see in the transcript; the user's actions (type, click, lookup, tab, answer, operation) come in
 * through the public methods the runner calls.
 */
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.InsertEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Each view pushes itself on the shared desk when it opens. Plug-ins, control states, click keys
 * and the page cache are kept per view in plain maps. Child forms and operations run at once,
 * inside the call that starts them.
 */
public class HostView implements IFormView {
    private static final Deque<HostView> DESK = new ArrayDeque<>();
    private static final Map<String, Object> DEFAULT_STATES = new HashMap<>();

    static {
        DEFAULT_STATES.put("visible", Boolean.TRUE);
        DEFAULT_STATES.put("enable", Boolean.TRUE);
        DEFAULT_STATES.put("must input", Boolean.FALSE);
    }

    protected final String formId;
    protected final JSONObject meta;
    protected final FormShowParameter param;
    protected final HostView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final HostModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Object> states = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickKeys = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final String pageId = "page" + Store.newId();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    public HostView(FormShowParameter param, HostView parent) {
        this(param, parent, param.getFormId());
    }

    /** A view of a form whose metadata is that of the given form. */
    protected HostView(FormShowParameter param, HostView parent, String metaForm) {
        this.param = param;
        this.parent = parent;
        this.formId = param.getFormId();
        this.meta = Meta.form(metaForm);
        this.model = new HostModel(Meta.type(metaForm), plugins);
    }

    /** The open forms, the one the user works on first. */
    public static Deque<HostView> desk() {
        return DESK;
    }

    /** Opens a form: its plug-ins, its data and the opening events. */
    public void open(Map<String, Object> initialValues) {
        DESK.push(this);
        createPlugins();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData(e, initialValues);
        bind();
    }

    /** Imports one row into a new bill, as the platform's import does, and saves it; no change events meanwhile. */
    public void importRow(Map<String, Object> values) {
        createPlugins();
        newData(values);
        ImportDataEventArgs e = new ImportDataEventArgs(this);
        // the import plug-ins fill the imported bill themselves: their values raise no change events
        model.beginInit();
        try {
            for (AbstractFormPlugin p : plugins) {
                p.afterImportData(e);
            }
        } finally {
            model.endInit();
        }
        Store.save(Meta.entityOf(formId), model.getDataEntity());
        Transcript.line("imported " + model.getDataEntity());
    }

    protected void createPlugins() {
        for (Object cls : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + formId, e);
            }
        }
    }

    protected List<Object> pluginClasses() {
        List<Object> classes = meta.getJSONArray("plugins");
        return classes == null ? new ArrayList<>() : classes;
    }

    private void loadData(EventObject e, Map<String, Object> initialValues) {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        Object copyFrom = param.getCustomParams().get("copyFrom");
        if (pk != null) {
            DynamicObject data = Store.load(Meta.entityOf(formId), pk);
            if (data == null) {
                throw new KDBizException(formId + " " + pk + " does not exist.");
            }
            model.load(data);
        } else if (copyFrom != null) {
            DynamicObject data = Store.load(Meta.entityOf(formId), copyFrom);
            data.set("id", 0L);
            clearCopied(data);
            model.load(data);
            for (AbstractFormPlugin p : plugins) {
                p.afterCopyData(e);
            }
        } else {
            // a new bill: its form's default values ("defaults"), then what the caller hands it
            Map<String, Object> values = new LinkedHashMap<>();
            if (meta.getJSONObject("defaults") != null) {
                values.putAll(meta.getJSONObject("defaults"));
            }
            if (initialValues != null) {
                values.putAll(initialValues);
            }
            newData(values);
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
    }

    /** New data with its default values, set without change events. */
    private void newData(Map<String, Object> values) {
        model.load(new DynamicObject(model.getDataEntityType()));
        model.beginInit();
        if (model.getDataEntityType().getProperty("billstatus") != null) {
            model.setValue("billstatus", "A");
        }
        if (values != null) {
            for (Map.Entry<String, Object> v : values.entrySet()) {
                Object value = v.getValue();
                if (value instanceof List && model.getDataEntityType().getProperty(v.getKey()) instanceof EntryProp) {
                    for (Object row : (List<?>) value) {
                        int index = model.createNewEntryRow(v.getKey());
                        for (Map.Entry<?, ?> cell : ((Map<?, ?>) row).entrySet()) {
                            model.setValue(cell.getKey().toString(), cell.getValue(), index);
                        }
                    }
                } else {
                    model.setValue(v.getKey(), value);
                }
            }
        }
        model.endInit();
        model.setDataChanged(false);
    }

    private static void clearCopied(DynamicObject data) {
        for (String key : new String[] {"billno", "billstatus"}) {
            if (data.getDataEntityType().getProperty(key) != null) {
                data.set(key, "billstatus".equals(key) ? "A" : "");
            }
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    row.set("id", Store.newId());
                }
            }
        }
    }

    protected void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getFormId() {
        return formId;
    }

    // ---- controls and their states

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                return null;
            }
            c.bind(key, this);
            controls.put(key.toLowerCase(), c);
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        JSONObject defined = meta.getJSONObject("controls");
        String kind = defined == null ? null : defined.getString(key);
        if (kind != null) {
            return Controls.create(kind);
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p == null) {
            p = model.getDataEntityType().getProperty(key);
        }
        if (p == null) {
            return null;
        }
        switch (((DynamicProperty) p).getKind()) {
            case "date":
                return new DateEdit();
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit();
            case "decimal":
                return new DecimalEdit();
            case "text":
                return new TextEdit();
            case "entry":
                return new EntryGrid();
            default:
                return new FieldEdit();
        }
    }

    /** Records a control state and shows it when it differs from what was shown before. */
    public void setState(String what, String key, Object value) {
        String k = what + ":" + key;
        Object before = states.containsKey(k) ? states.get(k) : DEFAULT_STATES.get(what);
        states.put(k, value);
        if (!Objects.equals(before, value)) {
            Transcript.line(key + " " + what + " " + Values.show(value));
        }
    }

    public Object getState(String what, String key) {
        String k = what + ":" + key;
        return states.containsKey(k) ? states.get(k) : DEFAULT_STATES.get(what);
    }

    public void setMustInput(String key, boolean must) {
        setState("must input", key, must);
    }

    public String displayName(String key) {
        IDataEntityProperty p = model.getProperty(key);
        JSONObject names = meta.getJSONObject("names");
        if (names != null && names.containsKey(key)) {
            return names.getString(key);
        }
        return p == null ? key : p.getDisplayName().getLocaleValue();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setState("enable", key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setState("enable", key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setState("visible", key, visible);
        }
    }

    /**
     * No client refresh happens here, unlike the platform, which pushes the field's value to the
     * page; this view only records values and states in the transcript.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    // ---- what the form shows

    @Override
    public IDataModel getModel() {
        return model;
    }

    public HostModel getHostModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showTipNotification(String msg) {
        Transcript.line("tip: " + msg);
    }

    /**
     * The display time is ignored, and the tip is recorded like any other.
     */
    @Override
    public void showTipNotification(String msg, int millis) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Transcript.line("error: " + msg);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        Transcript.line("field tip on " + tip.getFieldKey() + ": " + tip.getTip());
    }

    /**
     * The options and the confirm type are ignored, and only one listener is kept: a second
     * confirm replaces the pending one until answer is called.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Transcript.line("confirm: " + msg);
        pendingConfirm = listener;
    }

    /**
     * The child opens at once, within this call, and goes on top of the desk, rather than being
     * opened on the client after the request as on the platform.
     */
    @Override
    public void showForm(FormShowParameter child) {
        StringBuilder b = new StringBuilder("shows form " + child.getFormId() + " (" + child.getOpenStyle().getShowType());
        if (child.getStatus() != null && child instanceof BillShowParameter) {
            b.append(", ").append(child.getStatus());
        }
        b.append(")");
        if (child instanceof BillShowParameter && ((BillShowParameter) child).getPkId() != null) {
            b.append(" pk ").append(((BillShowParameter) child).getPkId());
        }
        if (child.getCaption() != null) {
            b.append(" \"").append(child.getCaption()).append('"');
        }
        if (child instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) child;
            b.append(" listing ").append(list.getBillFormId());
            for (QFilter f : list.getListFilterParameter().getQFilters()) {
                b.append(" where ").append(f);
            }
        }
        if (!child.getCustomParams().isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>(child.getCustomParams());
            params.replaceAll((k, v) -> v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : v);
            b.append(" params ").append(Values.show(params.toString()));
        }
        Transcript.line(b.toString());
        Forms.view(child, this).open(null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        String type = ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey.toLowerCase();
        AbstractOperate op = operation(operateKey, type.split(":")[0], option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Transcript.line("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = execute(operateKey, type, option);
        Transcript.line("operation " + operateKey + (result.isSuccess() ? " succeeded" : " failed: " + String.join(" ", result.getMessages())));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private static AbstractOperate operation(String key, String type, OperateOption option) {
        switch (type) {
            case "save":
                return new Save(key, type, option);
            case "insertentry":
                return new InsertEntry(key, type, option);
            case "newentry":
            case "deleteentry":
            case "refresh":
            case "close":
                return new FormOperate(key, type, option);
            default:
                return new EntityOperate(key, type, option);
        }
    }

    /** The plain effect of an operation: types save, submit, audit, unaudit, delete, flag, refresh, entry edits. */
    protected OperationResult execute(String key, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        String[] parts = type.split(":");
        String entity = Meta.entityOf(formId);
        DynamicObject data = model.getDataEntity();
        // Only fields marked through setMustInput are checked here, not fields that the metadata
        // makes required. Save writes straight to the store, with none of the validators or
        // operation plug-ins that the platform's save operation runs.
        switch (parts[0]) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                for (Map.Entry<String, Object> s : states.entrySet()) {
                    String field = s.getKey().substring(s.getKey().indexOf(':') + 1);
                    if (s.getKey().startsWith("must input:") && Boolean.TRUE.equals(s.getValue()) && isUnfilled(field)) {
                        result.getMessages().add("请填写“" + displayName(field) + "”。");
                    }
                }
                if (!result.getMessages().isEmpty()) {
                    result.setSuccess(false);
                    return result;
                }
                if (model.getDataEntityType().getProperty("billstatus") != null && !"save".equals(parts[0])) {
                    model.setValue("billstatus", "submit".equals(parts[0]) ? "B" : "audit".equals(parts[0]) ? "C" : "A");
                }
                Store.save(entity, data);
                model.setDataChanged(false);
                break;
            case "delete":
                Store.delete(entity, data.getPkValue());
                break;
            case "flag":
                data.set(parts[1], Boolean.valueOf(parts[2]));
                Store.save(entity, data);
                break;
            case "refresh":
                model.load(Store.load(entity, data.getPkValue()));
                bind();
                break;
            case "newentry":
            case "insertentry":
                String entry = parts[1];
                int current = model.getEntryCurrentRowIndex(entry);
                int row = model.createNewEntryRow(entry);
                DynamicObjectCollection rows = model.getEntryEntity(entry);
                if ("insertentry".equals(parts[0]) && current >= 0) {
                    rows.get(row).set("pid", rows.get(current).getPkValue());
                }
                model.setEntryCurrentRowIndex(entry, row);
                break;
            case "deleteentry":
                int[] selected = ((EntryGrid) getControl(parts[1])).getSelectRows();
                for (int i = selected.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(parts[1], selected[i]);
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        return result;
    }

    /** A field is unfilled when its value is empty; a date range control when its start or end is. */
    private boolean isUnfilled(String key) {
        Control c = getControl(key);
        if (c instanceof DateRangeEdit) {
            return isUnfilled(((DateRangeEdit) c).getStartDateFieldKey()) || isUnfilled(((DateRangeEdit) c).getEndDateFieldKey());
        }
        return isEmpty(model.getValue(key));
    }

    private static boolean isEmpty(Object v) {
        Object k = Values.key(v);
        return k == null || "".equals(k) || k instanceof List && ((List<?>) k).isEmpty()
                || k instanceof Number && Values.toDecimal(k).signum() == 0;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Transcript.line("returns " + Values.show(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        DESK.remove(this);
        // A bill with unsaved changes makes the platform ask to save them first.
        Transcript.line("closes " + formId + (model.getDataChanged() ? " asking to save the changes" : ""));
        if (parent != null && param.getCloseCallBack() != null) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) param.getCloseCallBack().getPlugin();
            plugin.closedCallBack(new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData));
        }
    }

    // ---- the user's actions

    public void addClickKeys(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickKeys.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The user types a value into a field or an entry cell: post-back, then the value is set. */
    public void type(String key, Object value, int row) {
        Control c = getControl(key);
        String entry = model.entryOf(c instanceof DateRangeEdit ? ((DateRangeEdit) c).getStartDateFieldKey() : key);
        if (entry != null) {
            if (row < 0) {
                row = model.getEntryCurrentRowIndex(entry);
            }
            model.setEntryCurrentRowIndex(entry, row);
        } else {
            row = -1;
        }
        Object posted = value instanceof List ? joinText((List<?>) value) : Values.text(value);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c == null ? key : c, key, posted, row);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            Transcript.line("the entry of " + key + " is rejected");
            return;
        }
        if (c instanceof DateRangeEdit) {
            List<?> range = (List<?>) value;
            model.setValue(((DateRangeEdit) c).getStartDateFieldKey(), range.get(0), row);
            model.setValue(((DateRangeEdit) c).getEndDateFieldKey(), range.get(1), row);
        } else {
            model.setValue(key, value, row);
        }
    }

    private static String joinText(List<?> values) {
        StringBuilder b = new StringBuilder();
        for (Object v : values) {
            b.append(b.length() > 0 ? "," : "").append(Values.text(v));
        }
        return b.toString();
    }

    /** The user clicks a button or a field's button; false when a plug-in cancels the click. */
    public boolean click(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control();
            c.bind(key, this);
        }
        Set<Object> listeners = new LinkedHashSet<>(clickKeys.getOrDefault(key.toLowerCase(), new ArrayList<>()));
        listeners.addAll(c.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (Object l : listeners) {
            if (l instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) l).beforeClick(before);
            } else {
                ((ClickListener) l).beforeClick(before);
            }
        }
        if (before.isCancel()) {
            Transcript.line("click on " + key + " cancelled");
            return false;
        }
        for (Object l : listeners) {
            if (l instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) l).click(new EventObject(c));
            } else {
                ((ClickListener) l).click(new EventObject(c));
            }
        }
        return true;
    }

    /** The user opens the lookup list of a base-data field; the list shows the records it offers. */
    public void lookup(String key, int row, boolean typed) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = getControl(key);
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(p.getRefEntity(), false);
        FormShowParameter picker = picker(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, entry == null ? -1 : model.getEntryCurrentRowIndex(entry),
                picker != null ? picker : list, typed ? "getLookUpList" : "click");
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Transcript.line("lookup on " + key + " cancelled");
            return;
        }
        if (picker != null) {
            showForm(picker);
            return;
        }
        List<String> offered = new ArrayList<>();
        for (DynamicObject record : Store.rows(p.getRefEntity())) {
            boolean ok = true;
            for (QFilter f : list.getListFilterParameter().getQFilters()) {
                ok &= f.test(record);
            }
            for (QFilter f : list.getTreeFilterParameter().getQFilters()) {
                ok &= f.test(record);
            }
            if (ok) {
                offered.add(record.containsProperty("number") ? record.getString("number") : record.getString("id"));
            }
        }
        Transcript.line("lookup on " + key + " lists " + offered);
    }

    /** The form a base-data field's lookup opens instead of its list: controls "basedata:<form>". */
    private FormShowParameter picker(String key) {
        JSONObject defined = meta.getJSONObject("controls");
        String kind = defined == null ? null : defined.getString(key);
        if (kind == null || !kind.startsWith("basedata:")) {
            return null;
        }
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId(kind.substring("basedata:".length()));
        return picker;
    }

    /** The user selects a tab; tabControl may be null for any tab container of the form. */
    public void selectTab(String tabKey, String tabControl) {
        JSONObject defined = meta.getJSONObject("controls");
        for (String key : defined == null ? new ArrayList<String>() : defined.keySet()) {
            Control c = getControl(key);
            if (c instanceof Tab && (tabControl == null || tabControl.equalsIgnoreCase(key))) {
                for (TabSelectListener l : ((Tab) c).getTabSelectListeners()) {
                    l.tabSelected(new TabSelectEvent(c, tabKey));
                }
            }
        }
    }

    /** The user answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    /** The user selects entry rows. */
    public void selectRows(String entry, int[] rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows, rows.length > 0 ? rows[0] : -1);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    /** The form closes with data for its caller, as a user's choice in it would. */
    public void closeWith(Object data) {
        returnData = data;
        close();
    }
}

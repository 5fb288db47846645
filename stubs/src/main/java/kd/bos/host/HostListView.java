/*
 * Part of the stand-in host: an open list of a bill form's entity. Its plug-ins are the bill form's
 * "listPlugins"; its rows are "listColumns" of the records that pass the plug-ins' filters. The user
 * selects rows, opens one (a double-click), runs list operations on the selection and uses the
 * filter panel.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * Every list event goes only to the bill form's listPlugins, each cast to a list plug-in. Its rows
 * come from one ListDataProvider query that holds the plug-ins' filters.
 */
public class HostListView extends HostView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private ListDataProvider provider = new ListDataProvider();

    public HostListView(ListShowParameter param, HostView parent) {
        super(param, parent, param.getBillFormId());
        this.billFormId = param.getBillFormId();
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public IListModel getListModel() {
        return () -> Meta.entityOf(billFormId);
    }

    @Override
    protected List<Object> pluginClasses() {
        List<Object> classes = meta.getJSONArray("listPlugins");
        return classes == null ? new ArrayList<>() : classes;
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equalsIgnoreCase(key) ? new BillList() : super.createControl(key);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            list.add((AbstractListPlugin) p);
        }
        return list;
    }

    /** Opens the list: its plug-ins, the filter panel, the columns, the data provider, then the rows. */
    @Override
    public void open(Map<String, Object> initialValues) {
        desk().push(this);
        createPlugins();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        List<FilterColumn> filterColumns = new ArrayList<>();
        JSONArray defined = meta.getJSONArray("filterColumns");
        for (int i = 0; defined != null && i < defined.size(); i++) {
            JSONObject c = defined.getJSONObject(i);
            filterColumns.add(new FilterColumn(c.getString("field"), c.get("default")));
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(new FilterContainerInitArgs(filterColumns));
        }
        StringBuilder panel = new StringBuilder();
        for (FilterColumn c : filterColumns) {
            panel.append(panel.length() > 0 ? ", " : "").append(c.getFieldName()).append(" default ").append(Values.show(c.getDefaultValue()));
        }
        Transcript.line("filter panel [" + panel + "]");
        JSONArray keys = meta.getJSONArray("listColumns");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            columns.add(new ListColumn(keys.getString(i), i == 0));
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(columns));
        }
        StringBuilder shown = new StringBuilder();
        for (IListColumn c : columns) {
            shown.append(shown.length() > 0 ? ", " : "").append(((ListColumn) c).getKey()).append(((ListColumn) c).isHyperlink() ? " (link)" : "");
        }
        Transcript.line("columns [" + shown + "]");
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        if (providerArgs.getListDataProvider() != null) {
            provider = providerArgs.getListDataProvider();
        }
        refresh();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** Loads and shows the rows that pass the list plug-ins' filters. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, null);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        StringBuilder select = new StringBuilder("id");
        for (IListColumn c : columns) {
            select.append(',').append(((ListColumn) c).getKey());
        }
        provider.setQuery(Meta.entityOf(billFormId), select.toString(), filters);
        provider.setOrderBy(meta.getString("listOrder"));
        // Only the first 1000 rows are fetched and written to the transcript, and there is no
        // paging, unlike a platform list, which loads its rows page by page.
        DynamicObjectCollection rows = provider.getData(0, 1000);
        Transcript.line("list shows " + rows.size() + " rows" + (filters.isEmpty() ? "" : " where " + filters));
        for (DynamicObject row : rows) {
            StringBuilder b = new StringBuilder("row " + row.get("id") + ":");
            for (IListColumn c : columns) {
                b.append(' ').append(((ListColumn) c).getKey()).append('=').append(Values.show(row.get(((ListColumn) c).getKey())));
            }
            Transcript.line(b.toString());
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The user selects these rows (by pk; a text that is no pk is the bill's number). */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            Object key = Store.pk(pk);
            if (key instanceof String) {
                for (DynamicObject bill : Store.rows(Meta.entityOf(billFormId))) {
                    if (key.equals(bill.getString("billno"))) {
                        key = bill.getPkValue();
                        break;
                    }
                }
            }
            selected.add(new ListSelectedRow(key));
        }
    }

    /** The user double-clicks a row: its bill opens unless a plug-in disables double-click. */
    public void openRow(Object pk) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractTmcListPlugin && !((AbstractTmcListPlugin) p).allowsDoubleClick()) {
                Transcript.line("double-click disabled");
                return;
            }
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(billFormId);
        param.setPkId(Store.pk(pk));
        param.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, param);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(e);
        }
        showForm(param);
    }

    /** OK (btnok) on a list shown for picking returns the selected rows and closes it. */
    @Override
    public boolean click(String key) {
        boolean done = super.click(key);
        if (done && "btnok".equalsIgnoreCase(key)) {
            returnDataToParent(selected);
            close();
        }
        return done;
    }

    /** The user opens the lookup of a filter-panel field. */
    public void filterLookup(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        Transcript.line("filter lookup on " + field + " where " + filters + " params " + e.getCustomParams());
    }

    /** The user filters a list column. */
    public void columnFilter(String field) {
        SetFilterEvent e = new SetFilterEvent(this, field);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterColumnSetFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        Transcript.line("column filter on " + field + " where " + filters);
    }

    /** List operations act on the selected bills: status changes, delete, a flag, and push by a conversion rule; new opens a new bill. */
    @Override
    protected OperationResult execute(String key, String type, kd.bos.dataentity.OperateOption option) {
        String[] parts = type.split(":");
        String entity = Meta.entityOf(billFormId);
        OperationResult result = new OperationResult();
        // Unlike the platform, these list operations write the stored bills directly: no
        // validators or operation plug-ins run before the store changes.
        switch (parts[0]) {
            case "submit":
            case "audit":
            case "unaudit":
                if (!option.getVariables().isEmpty()) {
                    Transcript.line(key + " with variables " + option.getVariables());
                }
                setOnSelected(entity, "billstatus", "submit".equals(parts[0]) ? "B" : "audit".equals(parts[0]) ? "C" : "A");
                break;
            case "delete":
                for (ListSelectedRow row : selected) {
                    Store.delete(entity, row.getPrimaryKeyValue());
                }
                break;
            case "push":
                Convert.run(parts[1], selected, option, true);
                break;
            case "flag":
                setOnSelected(entity, parts[1], Boolean.valueOf(parts[2]));
                break;
            case "refresh":
                refresh();
                break;
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(billFormId);
                bill.setStatus(OperationStatus.ADDNEW);
                showForm(bill);
                break;
            default:
                break;
        }
        return result;
    }

    /** Sets a field on each selected bill and stores it. */
    private void setOnSelected(String entity, String field, Object value) {
        for (ListSelectedRow row : selected) {
            DynamicObject bill = Store.load(entity, row.getPrimaryKeyValue());
            bill.set(field, value);
            Store.save(entity, bill);
        }
    }
}

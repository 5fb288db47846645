/*
 * The runner: does the host's part for the product's plug-ins. It reads one or more scenario files
 * (their data merged, later keys winning), fills the store, opens what the scenario names, plays its
 * steps as a user would and prints the transcript. The README describes the scenario format.
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;

/**
 * Plays a scenario in a fixed order: it resets the transcript, store and open forms, merges the
 * files, fixes today and the user, and loads the data. It then either imports rows or opens one
 * thing and plays its steps, and last prints the values asked for. Each stage goes through
 * attempt, which logs it and turns a runtime exception into a transcript line instead of stopping
 * the run.
 */
public final class FormHost {

    private FormHost() {
    }

    public static void main(String[] args) {
        System.out.print(run(args));
    }

    /** Plays the scenario of these files and returns its transcript. */
    public static String run(String... files) {
        Transcript.reset();
        Store.reset();
        HostView.desk().clear();
        JSONObject scenario = read(files);
        Clock.set(Values.toDate(scenario.getString("today")));
        RequestContext.get().setCurrUserId(scenario.containsKey("user") ? scenario.getLongValue("user") : 1L);
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data == null ? new ArrayList<String>() : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                Store.save(entity, record(entity, (JSONObject) record));
            }
        }
        JSONArray imports = scenario.getJSONArray("import");
        for (int i = 0; imports != null && i < imports.size(); i++) {
            JSONObject row = imports.getJSONObject(i);
            attempt("import " + scenario.getString("form") + " row " + (i + 1), () -> importRow(scenario, row));
        }
        String opens = scenario.containsKey("warn") ? "warn " + scenario.getString("warn")
                : scenario.containsKey("list") ? "list " + scenario.getString("list")
                : scenario.containsKey("call") ? "call " + scenario.getJSONObject("call").getString("method")
                : scenario.containsKey("convert") ? "convert by " + scenario.getString("convert") : "open " + scenario.getString("form");
        // Steps run only when there is no import list and the open succeeded, since they act on
        // the form on top of the desk.
        if (imports == null && attempt(opens, () -> open(scenario))) {
            for (Object step : scenario.getJSONArray("steps") == null ? new JSONArray() : scenario.getJSONArray("steps")) {
                attempt(JSON.toJSONString(step), () -> play((JSONObject) step));
            }
        }
        JSONArray print = scenario.getJSONArray("print");
        if (print != null) {
            attempt("print", () -> print(print));
        }
        return Transcript.text();
    }

    private static JSONObject read(String... files) {
        JSONObject scenario = new JSONObject();
        JSONObject data = new JSONObject();
        for (String file : files) {
            JSONObject one;
            try {
                one = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read scenario " + file, e);
            }
            JSONObject more = one.getJSONObject("data");
            for (String entity : more == null ? new ArrayList<String>() : more.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                if (rows == null) {
                    data.put(entity, rows = new JSONArray());
                }
                // Rows of one entity from several files are appended, while any other key is
                // overwritten by the later file through putAll.
                rows.addAll(more.getJSONArray(entity));
            }
            scenario.putAll(one);
        }
        scenario.put("data", data);
        return scenario;
    }

    private static boolean attempt(String step, Runnable action) {
        Transcript.step(step);
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Unwraps to the innermost cause but stops at a KDBizException, so its business
            // message is the one shown.
            while (cause.getCause() != null && !(cause instanceof kd.bos.exception.KDBizException)) {
                cause = cause.getCause();
            }
            Transcript.line("exception: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            return false;
        }
    }

    /** A store record from scenario data: typed by its entity's metadata, else schemaless. */
    static DynamicObject record(String entity, JSONObject json) {
        DynamicObjectType type = entity == null ? null : Meta.type(entity);
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            boolean typed = type != null && type.getProperty(e.getKey()) != null;
            // Fields the metadata does not declare get plain values: integers become Long, objects
            // become schemaless records, and arrays of objects become row collections.
            record.set(e.getKey(), typed ? e.getValue() : plain(e.getValue()));
        }
        return record;
    }

    private static Object plain(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject) {
            return record(null, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object o : array) {
                    rows.add(record(null, (JSONObject) o));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object o : array) {
                list.add(plain(o));
            }
            return list;
        }
        return v;
    }

    private static void importRow(JSONObject s, JSONObject row) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(s.getString("form"));
        Forms.view(param, null).importRow(row);
    }

    private static void open(JSONObject s) {
        if (s.containsKey("call")) {
            Calls.run(s.getJSONObject("call"));
            return;
        }
        if (s.containsKey("warn")) {
            Warn.open(s.getString("warn"), s.getJSONObject("params"));
            return;
        }
        if (s.containsKey("convert")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = s.getJSONObject("variables");
            for (String k : vars == null ? new ArrayList<String>() : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
            Convert.run(s.getString("convert"), selected(s.getJSONArray("select")), option, s.getBooleanValue("save"));
            return;
        }
        if (s.containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(s.getString("list"));
            JSONObject params = s.getJSONObject("params");
            if (params != null) {
                list.getCustomParams().putAll(params);
            }
            Forms.view(list, null).open(null);
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(s.getString("form"));
        param.setPkId(s.get("pk") == null ? null : Store.pk(s.get("pk")));
        param.setStatus(OperationStatus.valueOf(s.getString("status") != null ? s.getString("status") : s.get("pk") != null ? "EDIT" : "ADDNEW"));
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            param.getCustomParams().putAll(params);
        }
        if (s.get("copyFrom") != null) {
            param.setCustomParam("copyFrom", s.get("copyFrom"));
        }
        Forms.view(param, null).open(s.getJSONObject("new"));
    }

    private static HostView current() {
        HostView view = HostView.desk().peek();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private static void play(JSONObject step) {
        HostView view = current();
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            view.type(step.getString("set"), value(step.get("value")), row);
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("select")) {
            ((HostListView) view).select(step.getJSONArray("select"));
        } else if (step.containsKey("openRow")) {
            ((HostListView) view).openRow(step.get("openRow"));
        } else if (step.containsKey("filterLookup") && !(view instanceof HostListView)) {
            Warn.gridLookup(view, step.getString("filterLookup"));
        } else if (step.containsKey("filterLookup")) {
            ((HostListView) view).filterLookup(step.getString("filterLookup"));
        } else if (step.containsKey("columnFilter")) {
            ((HostListView) view).columnFilter(step.getString("columnFilter"));
        } else if (step.containsKey("op")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("variables");
            for (String k : vars == null ? new ArrayList<String>() : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
            view.invokeOperation(step.getString("op"), option);
        } else if (step.containsKey("lookup")) {
            view.lookup(step.getString("lookup"), row, step.getBooleanValue("typed"));
        } else if (step.containsKey("tab")) {
            view.selectTab(step.getString("tab"), step.getString("in"));
        } else if (step.containsKey("answer")) {
            view.answer(MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("close")) {
            view.closeWith(returned(step.get("close")));
        } else if (step.containsKey("addRow")) {
            view.getModel().createNewEntryRow(step.getString("addRow"));
        } else if (step.containsKey("selectRows")) {
            view.selectRows(step.getString("selectRows"), step.getJSONArray("rows").toJavaObject(int[].class));
        } else if (step.containsKey("attach")) {
            Attachments.attach(view, step.getString("attach"), step.getBooleanValue("uploading"));
        } else if (step.containsKey("saveCondition")) {
            Warn.saveCondition(view);
        } else if (step.containsKey("runWarn")) {
            Warn.run();
        } else if (step.containsKey("print")) {
            print(step.getJSONArray("print"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static Object value(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    private static List<ListSelectedRow> selected(JSONArray pks) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (int i = 0; pks != null && i < pks.size(); i++) {
            rows.add(new ListSelectedRow(Store.pk(pks.get(i))));
        }
        return rows;
    }

    /** Data a closing form returns: {"rows": [pk, ...]} are selected list rows. */
    private static Object returned(Object data) {
        if (data instanceof JSONObject && ((JSONObject) data).containsKey("rows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : ((JSONObject) data).getJSONArray("rows")) {
                rows.add(new ListSelectedRow(Store.pk(pk)));
            }
            return rows;
        }
        return data;
    }

    private static void print(JSONArray items) {
        for (Object item : items) {
            String key = item.toString();
            Transcript.line(key + " = " + Values.show(lookup(key)));
        }
    }

    /** A printed value: "entity#pk.field" from the store, "entry.field" over rows, "field[row]", or a field. */
    private static Object lookup(String key) {
        int hash = key.indexOf('#');
        if (hash > 0) {
            int dot = key.indexOf('.', hash);
            String entity = key.substring(0, hash);
            String pk = key.substring(hash + 1, dot < 0 ? key.length() : dot);
            List<Object> values = new ArrayList<>();
            // For "bill#*.name" the name of every stored bill is listed; for "bill#5" the single
            // record is returned, or null if it is absent.
            for (DynamicObject record : "*".equals(pk) ? Store.rows(entity) : java.util.Collections.singletonList(Store.load(entity, pk))) {
                values.add(record == null || dot < 0 ? record : record.get(key.substring(dot + 1)));
            }
            return "*".equals(pk) ? values : values.get(0);
        }
        HostModel model = current().getHostModel();
        int dot = key.indexOf('.');
        // A dot means entry.field only if the part before it is a property of the open form's
        // entity; otherwise the key is read as a field, optionally followed by [row].
        if (dot > 0 && model.getDataEntityType().getProperty(key.substring(0, dot)) != null) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject r : model.getEntryEntity(key.substring(0, dot))) {
                values.add(r.get(key.substring(dot + 1)));
            }
            return values;
        }
        int bracket = key.indexOf('[');
        if (bracket > 0) {
            return model.getValue(key.substring(0, bracket), Integer.parseInt(key.substring(bracket + 1, key.length() - 1)));
        }
        return model.getValue(key);
    }
}

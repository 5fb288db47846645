/*
 * Part of the stand-in host: a scenario's public static call, {"class", "method", "args"}. An argument
 * {"entity": e, "pks": [...]} is the records of e loaded from the store (an array), {"entity": e,
 * "pk": p} one record; other arguments are converted to the parameter's type. The transcript shows
 * what the call returns (a data object with all its values) and what it changed on the records given.
 */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Runs one public static method that a scenario names. It builds the arguments either by loading
 * records from the store or by converting JSON values, then writes the result and each field the
 * call changed on those records to the transcript.
 */
final class Calls {

    private Calls() {
    }

    static void run(JSONObject call) {
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Method method = method(call.getString("class"), call.getString("method"), args.size());
        List<DynamicObject> given = new ArrayList<>();
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = argument(method.getParameterTypes()[i], args.get(i), given);
        }
        List<DynamicObject> before = new ArrayList<>();
        for (DynamicObject d : given) {
            before.add(d.copy());
        }
        Object result;
        try {
            result = method.invoke(null, values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Transcript.line("returns " + Values.show(result));
        if (result instanceof DynamicObject) {
            show("", (DynamicObject) result);
        }
        for (int i = 0; i < given.size(); i++) {
            DynamicObject now = given.get(i);
            for (Map.Entry<String, Object> v : now.getValues().entrySet()) {
                // Each field is compared with a copy taken before the call, so only fields the
                // method altered are printed; a field the call added is compared against null.
                if (!Values.same(before.get(i).getValues().get(v.getKey()), v.getValue())) {
                    Transcript.line("changed " + now + " " + v.getKey() + " = " + Values.show(v.getValue()));
                }
            }
        }
    }

    private static Method method(String cls, String name, int count) {
        try {
            for (Method m : Class.forName(cls).getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count && Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + cls, e);
        }
        throw new IllegalArgumentException("no public static " + cls + "." + name + " with " + count + " arguments");
    }

    private static Object argument(Class<?> type, Object arg, List<DynamicObject> given) {
        if (type == DynamicObject[].class || type == DynamicObject.class) {
            JSONObject ref = (JSONObject) arg;
            List<Object> pks = type == DynamicObject.class ? java.util.Collections.singletonList(ref.get("pk")) : ref.getJSONArray("pks");
            DynamicObject[] records = new DynamicObject[pks.size()];
            for (int i = 0; i < records.length; i++) {
                records[i] = Store.load(ref.getString("entity"), pks.get(i));
                given.add(records[i]);
            }
            return type == DynamicObject.class ? records[0] : records;
        }
        if (type == Date.class) {
            return Values.toDate(arg);
        }
        if (type == String.class) {
            return Values.text(arg);
        }
        if (type == long.class || type == Long.class) {
            return Values.toLong(arg);
        }
        if (type == int.class || type == Integer.class) {
            return Values.toLong(arg).intValue();
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(arg);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Values.toBoolean(arg);
        }
        return arg;
    }

    /** Every value of a data object, entry rows as entry[row].field. */
    private static void show(String prefix, DynamicObject d) {
        for (Map.Entry<String, Object> v : d.getValues().entrySet()) {
            Object value = v.getValue();
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                    && !((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    show(prefix + v.getKey() + "[" + i + "].", rows.get(i));
                }
            } else {
                Transcript.line(prefix + v.getKey() + " = " + Values.show(value));
            }
        }
    }
}

/*
 * Part of the stand-in host: reads the product's metadata, one JSON file per form or entity under
 * /metadata/ on the class path. A file holds: "caption"; "entity" (the entity a form edits, when it is
 * not the form's own name); "mainOrg" (the main-org field); "fields" (name -> kind: text, decimal,
 * integer, long, date, boolean, "basedata:<entity>", "mulbasedata:<entity>", or an object of the
 * fields of an entry); "names" (display names); "controls" (key -> tab, button, entrygrid, label,
 * chart, filtergrid, billlist, "daterange:<start>,<end>", or "basedata:<form>": a base-data field whose
 * lookup opens that form); "plugins" and "listPlugins" (class
 * names, called in that order); "operations" (key -> operation type); "defaults" (field -> the default
 * value a new bill of the form starts with). Unknown entities are schemaless.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, BillEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata file of a form or entity, or an empty object. */
    public static synchronized JSONObject form(String name) {
        return FORMS.computeIfAbsent(name.toLowerCase(), Meta::read);
    }

    private static JSONObject read(String name) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity a form edits. */
    public static String entityOf(String form) {
        String entity = form(form).getString("entity");
        return entity == null ? form : entity;
    }

    public static synchronized BillEntityType type(String name) {
        String entity = entityOf(name).toLowerCase();
        BillEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject json = form(entity);
            type = new BillEntityType(entity);
            type.setDisplayName(new LocaleString(json.getString("caption") == null ? entity : json.getString("caption")));
            type.setMainOrg(json.getString("mainOrg"));
            TYPES.put(entity, type);
            JSONObject fields = json.getJSONObject("fields");
            if (fields != null) {
                build(type, fields, json);
            }
        }
        return type;
    }

    private static void build(DynamicObjectType type, JSONObject fields, JSONObject json) {
        JSONObject names = json.getJSONObject("names");
        if (!fields.containsKey("id")) {
            type.getProperties().add(new DynamicProperty("id", "long", null));
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            DynamicProperty p;
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType row = new DynamicObjectType(name);
                row.getProperties().add(new DynamicProperty("seq", "integer", null));
                build(row, (JSONObject) f.getValue(), json);
                p = new EntryProp(name, row);
            } else {
                String[] kind = f.getValue().toString().split(":", 2);
                if ("basedata".equals(kind[0])) {
                    p = name.equals(json.getString("mainOrg")) ? new MainOrgProp(name, kind[1], json.getString("orgFunc"))
                            : new BasedataProp(name, kind[1]);
                } else if ("mulbasedata".equals(kind[0])) {
                    p = new MulBasedataProp(name, kind[1]);
                } else {
                    p = new DynamicProperty(name, kind[0], null);
                }
            }
            if (names != null && names.containsKey(name)) {
                p.setDisplayName(new LocaleString(names.getString(name)));
            }
            type.getProperties().add(p);
        }
    }
}

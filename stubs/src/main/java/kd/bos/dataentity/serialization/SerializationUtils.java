/* Stand-in for the host platform's serializer: JSON through fastjson; a data object as Base64 of its JSON. */
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Snapshots;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** A data object as Base64 text: its entity and its values. */
    public static String serializeToBase64(Object obj) {
        DynamicObject data = (DynamicObject) obj;
        JSONObject json = new JSONObject(true);
        json.put("entity", data.getDataEntityType().getName());
        json.put("data", Snapshots.toJson(data));
        return Base64.getEncoder().encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public static Object deSerializeFromBase64(String text) {
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        return Snapshots.fromJson(json.getString("entity"), json.getJSONObject("data"));
    }
}

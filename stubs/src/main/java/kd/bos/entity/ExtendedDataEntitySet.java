/* Stand-in for the host platform's target bills of a conversion, by entity. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byEntity = new LinkedHashMap<>();

    public void add(String entity, ExtendedDataEntity data) {
        byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(data);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entity) {
        return byEntity.getOrDefault(entity, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}

/* Stand-in for the host platform's metadata cache: entity types read from the metadata folder. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}

/* Stand-in for the host platform's metadata service: entity types read from the metadata folder. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}

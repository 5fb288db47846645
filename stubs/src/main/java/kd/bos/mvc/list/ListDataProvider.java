/* Stand-in for the host platform's list data provider: one page of the list's rows from the store. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entity;
    private String selectFields;
    private List<QFilter> filters;
    private String orderBy;

    /** Called by the host before a page is fetched. */
    public void setQuery(String entity, String selectFields, List<QFilter> filters) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** Called by the host: the list's order ("listOrder" of its metadata), or null. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        return page;
    }
}

/* Stand-in for the host platform's early-warning scheme: the id of its data source. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnElement {
    private String dataSourceId;

    public EarlyWarnElement(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}

/* Stand-in for the host platform's list column: a field key, shown as a link or not. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String key;
    private boolean hyperlink;

    public ListColumn(String key, boolean hyperlink) {
        this.key = key;
        this.hyperlink = hyperlink;
    }

    public String getKey() {
        return key;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}

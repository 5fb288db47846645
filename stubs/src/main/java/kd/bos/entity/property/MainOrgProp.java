/* Stand-in for the host platform's main-organization field of a bill. */
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    private final String orgFunc;

    public MainOrgProp(String name, String refEntity, String orgFunc) {
        super(name, refEntity);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}

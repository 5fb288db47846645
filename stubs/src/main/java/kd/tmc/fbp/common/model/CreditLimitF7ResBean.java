/* Stand-in for the shared treasury library's reply of the credit-limit picker: the chosen limit. */
package kd.tmc.fbp.common.model;

public class CreditLimitF7ResBean {
    private Long creditLimitId;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }
}

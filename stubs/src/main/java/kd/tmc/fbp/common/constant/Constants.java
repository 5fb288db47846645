/* Stand-in for the shared treasury library's numeric constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}

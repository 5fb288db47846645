/*
 * Runs one warning scenario built from three JSON data files through the shared Scenario harness
 * and expects its transcript to show each row's position message, their merged message, and a
 * further single-row message.
 */
package kd.tmc.tm.formplugin.warn.compiler;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class TradePositionMessageCompilerTest {

    /** WMC-1: the messages are compiled against tm_forex_positionwarn, one per row, then merged. */
    @Test
    public void compilesThePositionMessages() {
        Scenario.run("examples/data.json", "warn/data.json", "warn/position.json").shows(
                "message (tm_forex_positionwarn): 总部外汇敞口1697.35已达预警金额。",
                "message (tm_forex_positionwarn): 分部外汇敞口366.00已达预警金额。",
                "merged message: 外汇敞口已达预警金额：1697.35、366.00。",
                "message (tm_forex_positionwarn): 总部外汇即期外汇敞口1000.00已达预警金额。");
    }
}

package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

/** ForexOption2RecbillConvertPlugin and RateSwap2RecbillConvertPlugin. */
public class RecbillConvertPluginTest {

    /** OREC-1: only audited options with an unsettled premium; none when all are refused. */
    @Test
    public void pushesOnlyUnsettledOptions() {
        Scenario.run("examples/data.json", "convert/data.json", "convert/orec.json")
                .shows("amount=500", "OPT-911", "amount=300", "OPT-912").lacks("OPT-913");
        Scenario.run("examples/data.json", "convert/data.json", "convert/orec_none.json")
                .shows("finds no source row meeting: 单据状态=＂已审核＂且期权费结算=＂否＂且结算金额>0");
    }

    /** SREC-1: only audited currency swaps with actual exchange; none for an unaudited or a rate swap. */
    @Test
    public void pushesOnlyUnsettledCurrencySwaps() {
        Scenario.run("examples/data.json", "convert/data.json", "convert/srec.json")
                .shows("amount=1000", "amount=2000").lacks("amount=3000");
        Scenario.run("examples/data.json", "convert/data.json", "convert/srec_none.json")
                .shows("finds no source row meeting: 单据状态=＂已审核＂且 是否已买入结算=＂否＂");
    }
}

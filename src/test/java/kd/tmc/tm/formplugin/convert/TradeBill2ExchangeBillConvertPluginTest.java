package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class TradeBill2ExchangeBillConvertPluginTest {

    /** T2X-1: pay leg, receive leg or neither in base currency; direct and indirect quotes. */
    @Test
    public void choosesTypeRatesAndQuotations() {
        Scenario.run("examples/data.json", "convert/data.json", "convert/t2x.json")
                .shows("biztype=\"exchangesettlementbill\"", "buyingexchangerate=1", "quotation=\"0\" salequotation=\"0\"", "sellingexchangerate=7.1",
                        "biztype=\"exchangpayebill\"", "buyingexchangerate=0.14", "quotation=\"1\" salequotation=\"0\"", "sellingexchangerate=1",
                        "biztype=\"exchangebill\"", "buyingexchangerate=7.7", "sellingexchangerate=7.15");
    }

    /** T2X-2: local amounts in the base precision (the sold amount from the receive leg as the swap form stores it) and the gain/loss. */
    @Test
    public void computesLocalAmountsAndGain() {
        Scenario.run("examples/data.json", "convert/data.json", "convert/t2x.json")
                .shows("buyinglocalamount=7000 exchangegainorloss=100", "sellinglocalamount=7100",
                        "buyinglocalamount=7142.86 exchangegainorloss=-142.86", "buyinglocalamount=7700 exchangegainorloss=22");
    }
}

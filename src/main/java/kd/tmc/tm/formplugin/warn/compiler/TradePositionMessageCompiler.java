/*
 * Builds early-warning message text for the forex position warning by pointing the warning's data
 * source id at the position-warning entity and then handing single and merged messages to the
 * default bill compiler.
 */
package kd.tmc.tm.formplugin.warn.compiler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler;

public class TradePositionMessageCompiler extends DefaultBillMessageCompiler {
    @Override
    public String getSingleMessage(String expression, List<String> fields, DynamicObject data, EarlyWarnContext context) {
        // The id is written onto the context's shared warning element before delegating, so the
        // inherited compilation runs with the changed id.
        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        earlyWarn.setDataSourceId("tm_forex_positionwarn");
        return super.getSingleMessage(expression, fields, data, context);
    }
    @Override
    public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {

        EarlyWarnElement earlyWarn = context.getEarlyWarn();
        earlyWarn.setDataSourceId("tm_forex_positionwarn");

        return super.getMergeMessage(expression, fields, context);
    }
}

/* Stand-in for the shared treasury library's helpers that write form values and control states. */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.host.HostView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets the value without change events, then refreshes the field. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            setValWithoutPropChgEvt(view, model, v.getKey(), v.getValue());
        }
    }

    /** Sets the value without change events and leaves the data-changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        model.setDataChanged(changed);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((HostView) view).setMustInput(key, mustInput);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Whether the fields are filled; an empty one is flagged (thrown when throwException). */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean throwException, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                String msg = String.format("请填写“%s”。", model.getProperty(key).getDisplayName().getLocaleValue());
                if (throwException) {
                    throw new KDBizException(msg);
                }
                view.showTipNotification(msg);
                return false;
            }
        }
        return true;
    }

    /** Limits a combo's items to these values. */
    public static void resetComboItems(List<String> values, String comboKey, IFormView view) {
        ((HostView) view).setState("items", comboKey, values);
    }
}

package kd.tmc.tbo.common.constant;

/**
 * @description： 页面自定义参数与操作参数的键
 */
public class ParamKeyConst {
    /** 下推弹窗的申请单id（自定义参数） */
    public static final String REQ_NOTE_ID = "reqnoteid";
    /** 申请单下推参数JSON（操作参数） */
    public static final String REQ_NOTE_PUSH_PARAM = "reqnotepushparam";
    /** 由联查打开的列表（自定义参数） */
    public static final String OPEN_BY_TRACE_QUERY = "openbytracequery";
}

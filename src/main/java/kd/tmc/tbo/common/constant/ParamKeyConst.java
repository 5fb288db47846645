package kd.tmc.tbo.common.constant;

/**
 * @description： 页面自定义参数及操作变量的键
 */
public class ParamKeyConst {

    /**
     * 申请单下推对话框：申请单id
     */
    public static final String REQ_NOTE_ID = "reqNoteId";

    /**
     * 申请单下推：下推参数（JSON）
     */
    public static final String REQ_NOTE_PUSH_PARAM = "reqNotePushParam";

    /**
     * 由联查打开的列表
     */
    public static final String OPEN_BY_TRACE_QUERY = "openByTraceQuery";
}

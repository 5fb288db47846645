/*
 * Turns an operation result into a single exception message by joining its messages with newlines;
 * a null result gives an empty string.
 */
package kd.tmc.tm.business.service.common;

import kd.bos.entity.operate.result.OperationResult;

/**
 * @description： 业务公共服务
 */
public class CommonService {

    /**
     * 操作失败时的错误与校验信息，逐条换行拼接，用作异常信息
     */
    public static String getErrorMessageFromOpResult(OperationResult result) {
        return result == null ? "" : String.join("\n", result.getMessages());
    }
}

package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description： 交易业务提示信息
 */
public class TeBizResource {

    private static final String PROJECT = "tmc-tm-common";

    /**
     * 请先填写某字段
     */
    public static String tipMsgFirstInputOf(String displayName) {
        return ResManager.loadKDString("请先填写“%s”。", "TeBizResource_0", PROJECT, displayName);
    }
}

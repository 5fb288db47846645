package kd.tmc.tm.formplugin.trade;

import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description： 交易单据编辑插件基类
 */
public abstract class AbstractTradeBillEdit extends AbstractTmcBillEdit {
}

/*
 * Carries what a user chose when pushing a request note down to trade bills: the product type, the
 * ids of the selected entry rows, and per-row direction and amount maps keyed by those ids. The
 * class is Serializable and starts with empty collections. validate is the gate that proves the
 * maps cover every selected row before the parameter is used.
 */
package kd.tmc.tm.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description： 申请单下推交易单的参数：选定的分录行、方向与下推金额
 */
public class ReqNote2ForexPushParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 产品类型id */
    private String productTypeId;
    /** 下推的分录行id */
    private Set<Long> rowIdSet = new HashSet<>();
    /** 分录行id -> 方向（buy/sell） */
    private Map<Long, String> rowId2dirMap = new HashMap<>();
    /** 分录行id -> 下推金额 */
    private Map<Long, BigDecimal> rowId2AmountMap = new HashMap<>();

    public String getProductTypeId() {
        return productTypeId;
    }

    public void setProductTypeId(String productTypeId) {
        this.productTypeId = productTypeId;
    }

    /**
     * The getters return the live collections rather than copies, so callers can fill them in
     * place. The setters replace a collection outright.
     */
    public Set<Long> getRowIdSet() {
        return rowIdSet;
    }

    public void setRowIdSet(Set<Long> rowIdSet) {
        this.rowIdSet = rowIdSet;
    }

    public Map<Long, String> getRowId2dirMap() {
        return rowId2dirMap;
    }

    public void setRowId2dirMap(Map<Long, String> rowId2dirMap) {
        this.rowId2dirMap = rowId2dirMap;
    }

    public Map<Long, BigDecimal> getRowId2AmountMap() {
        return rowId2AmountMap;
    }

    public void setRowId2AmountMap(Map<Long, BigDecimal> rowId2AmountMap) {
        this.rowId2AmountMap = rowId2AmountMap;
    }

    /**
     * 产品类型与分录行必填，且每一行都有方向和金额
     */
    public void validate() {
        // containsAll lets a map hold extra ids but requires every selected id. With rows {1, 2}
        // and a direction only for row 1, the call throws. An empty row set also throws, so at
        // least one row must be selected.
        if (EmptyUtil.isEmpty(productTypeId) || EmptyUtil.isEmpty(rowIdSet)
                || !rowId2dirMap.keySet().containsAll(rowIdSet) || !rowId2AmountMap.keySet().containsAll(rowIdSet)) {
            throw new KDBizException(ResManager.loadKDString("申请单下推参数不完整。", "ReqNote2ForexPushParam_0", "tmc-tm-common"));
        }
    }
}

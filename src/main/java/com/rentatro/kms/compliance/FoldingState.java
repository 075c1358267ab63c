package com.rentatro.kms.compliance;

/**
 * Folding Screen State:
 * FLAT : 展开
 * HALF_OPENED : 半开(分屏)
 * CLOSED : 关闭
 */
public enum FoldingState{
    /**
     * Ordinals are sent in screen events, so keep this order.
     */
    FLAT,
    HALF_OPENED,
    CLOSED
}

package com.rentatro.kms.component;

/**
 * Fold posture of the device screen, from fully open to closed.
 */
public enum FoldingState
{
    // 完全展开
    FLAT,
    // 半展开
    HALF_OPENED,
    // 闭合态
    CLOSED
}

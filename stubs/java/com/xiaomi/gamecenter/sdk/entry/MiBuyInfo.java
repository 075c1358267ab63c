// Stand-in for the Xiaomi game-centre SDK's order entry (com.xiaomi.gamecenter.sdk.entry, not served).
package com.xiaomi.gamecenter.sdk.entry;

/**
 * Each getter returns what its setter stored; strings start null, and count and amount start at
 * zero.
 */
public class MiBuyInfo {
    private String mCpOrderId;
    private String mCpUserInfo;
    private String mProductCode;
    private int mCount;
    private int mAmount;

    public void setCpOrderId(String cpOrderId) {
        mCpOrderId = cpOrderId;
    }

    public String getCpOrderId() {
        return mCpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        mCpUserInfo = cpUserInfo;
    }

    public String getCpUserInfo() {
        return mCpUserInfo;
    }

    public void setProductCode(String productCode) {
        mProductCode = productCode;
    }

    public String getProductCode() {
        return mProductCode;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public void setAmount(int amount) {
        mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }
}

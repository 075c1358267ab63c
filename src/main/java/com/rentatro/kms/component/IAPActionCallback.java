/*
 * Results of payment, SKU lookup, replace-order and subscription queries. ComponentService
 * forwards pay and replace-order results to the latest callback it has stored.
 */
package com.rentatro.kms.component;

import java.util.List;

/**
 * Payment results handed on by ComponentService. A failure carries one of the ErrorCode.PAY_*
 * codes.
 */
public interface IAPActionCallback {
    void onPaySuccessed();

    void onPayFailed(int state, String msg);

    void onGetSKUSuccessed(boolean isSuccess, String data);

    void onReplaceOrderSuccessed();

    void onReplaceOrderFailed(int state, String msg);

    void onGetSubscriptioResult(boolean isSuccess, List subscriptions);
}

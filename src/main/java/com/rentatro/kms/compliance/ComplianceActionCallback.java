/*
 * Receives the outcome of a compliance check as a status code and a message.
 */
package com.rentatro.kms.compliance;

public interface ComplianceActionCallback {

    /**
     * status 1 means passed, 2 means failed.
     */
    void onComplianceResult(int status, String msg);
}

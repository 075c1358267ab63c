/*
 * Receives button taps as a type and url, and web results as an error number and result text.
 */
package com.rentatro.kms.compliance;

public interface ComplianceClickCallback {

    boolean onBtnClicked(String type, String url);

    boolean onWebResult(int errno, String result);
}

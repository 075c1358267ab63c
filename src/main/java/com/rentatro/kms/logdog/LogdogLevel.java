/*
 * Severity levels mapped to android.util.Log methods and "level" strings.
 */
package com.rentatro.kms.logdog;

public enum LogdogLevel {
	LEVELDEBUG,
	LEVELINFO,
	LEVELWARNING,
	LEVELERROR,
	LEVELVERBOSE,
	LEVELFAULT,
}

/*
 * Lets a host react to the two account outcomes: a logout with no data, and a deletion that comes
 * with a message.
 */
package com.rentatro.kms.component;

/**
 * The user centre's answers: the user logged out, or deleted the account.
 */
public interface UserActionCallback {
    void LogoutCallback();

    void DeletionCallback(String msg);
}

/*
 * Callback that receives the succeeded task, registered through AbstractTask.addOnSuccessListener.
 */
package com.rentatro.kms.component;

public interface OnSuccessListener<TResult> {
    public void onSuccess(AbstractTask<TResult> task);
}

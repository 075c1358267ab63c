/*
 * Callback that receives the failed task, registered through AbstractTask.addOnFailureListener.
 */
package com.rentatro.kms.component;

public interface OnFailureListener<TResult> {
    public void onFailure(AbstractTask<TResult> task);
}

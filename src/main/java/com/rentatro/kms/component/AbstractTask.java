/*
 * Declares a generic task whose subclasses accept chained success and failure listeners.
 */
package com.rentatro.kms.component;

public abstract class AbstractTask<T> {

    public abstract AbstractTask<T> addOnSuccessListener(OnSuccessListener onSuccessListener);

    public abstract AbstractTask<T> addOnFailureListener(OnFailureListener onFailureListener);

}

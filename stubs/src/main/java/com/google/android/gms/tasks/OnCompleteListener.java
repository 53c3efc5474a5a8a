// Stand-in for the Play services Tasks library (see README.md): only what the project calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

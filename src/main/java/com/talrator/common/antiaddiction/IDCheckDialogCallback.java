/*
 * Single no-argument callback, called when an identity check completes.
 */
package com.talrator.common.antiaddiction;

public interface IDCheckDialogCallback {

    void onCheckCompleted();
}

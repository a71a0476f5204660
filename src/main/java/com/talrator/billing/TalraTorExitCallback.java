/*
 * Receives the player's exit choice. getTalraTorCallback simply returns this instance.
 */
package com.talrator.billing;

public abstract class TalraTorExitCallback {

    public abstract void launchOnConfirmExit();

    public abstract void launchOnCancelExit();

    public TalraTorExitCallback getTalraTorCallback() {
        return this;
    }
}

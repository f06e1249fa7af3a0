/*
 * Declares one argument-free notification, onStopKeyConnect, for implementers.
 */
package com.ix.r2.ruby.keyclient.interfaces;

public interface OnSwitchKeyCallback
{
    public void onStopKeyConnect();
}

package com.ix.r2.ruby.keyclient.cmd;

/**
 * Order in which CmdProcessor takes queued commands: an EXCLUSIVE one first (dropping everything
 * queued before it), then TOP, then NORMAL in arrival order.
 */
public enum CmdPriority {
    NORMAL,
    TOP,
    EXCLUSIVE
}

package com.ralvodex.sdk;

/** The answer to the exit dialog. */
public interface ExitListener {
    void onNo();

    void onExit();
}

package com.ralvodex.sdk;

/** SDKAgent.onCreate's start and end; ads may load from onEnd on. */
public interface InitCallback {
    void onStart();

    void onEnd();
}

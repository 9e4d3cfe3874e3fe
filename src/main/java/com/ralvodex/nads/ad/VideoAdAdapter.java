package com.ralvodex.nads.ad;

/** The adapters of config type "video". */
public abstract class VideoAdAdapter extends AdAdapter {
    // set when the game asks for the video, so a completed view earns the reward
    public boolean needRewarded = false;
}

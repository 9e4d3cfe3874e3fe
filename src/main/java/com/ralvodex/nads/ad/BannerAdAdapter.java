package com.ralvodex.nads.ad;

import android.view.View;

/** The adapters of config types "banner" and "native": they hand out a view to place. */
public abstract class BannerAdAdapter extends AdAdapter {
    public abstract View getBannerView();
}

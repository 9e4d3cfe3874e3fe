package com.ralvodex.nads.ad;

import com.ralvodex.ads.model.AdBase;

public abstract  class OfferWallAdapter   extends AdAdapter{
    public  void show(String page) {

        ((AdBase)this.adData).page = page;

    }
}

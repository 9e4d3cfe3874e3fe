/*
 * Abstract adapter whose show only records the given page on the inherited adData.
 */
package com.ralvodex.nads.ad;

public abstract  class OfferWallAdapter   extends AdAdapter{
    public  void show(String page) {

        this.adData.page = page;

    }
}

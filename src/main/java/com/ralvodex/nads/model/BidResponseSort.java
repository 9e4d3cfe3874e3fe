/*
 * Orders bid beans by price, highest first, by swapping the arguments to Double.compare.
 */
package com.ralvodex.nads.model;

import java.util.Comparator;

public class BidResponseSort implements Comparator<BidResponseAdBean> {

    @Override
    public int compare(BidResponseAdBean adBean1, BidResponseAdBean adBean2) {
        return Double.compare(adBean2.getPrice(), adBean1.getPrice());
    }
}

package com.ralvodex.nads.model;

import java.util.Comparator;

public class BidResponseSort implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        BidResponseAdBean adBean1 = (BidResponseAdBean) o1;
        BidResponseAdBean adBean2 = (BidResponseAdBean) o2;
        return Double.compare(adBean2.getPrice(), adBean1.getPrice());
    }
}

package com.ralvodex.nads.model;

import com.ralvodex.ads.model.AdBase;

public class AdsData extends AdBase {
    // ranks the ready ads of a type; the fbidding adapters set it to their bid price
    public double score;
    public Impressions current_impressions = new Impressions();

    public static class Impressions {
        // no cap unless the config sets one
        public int max_impressions = Integer.MAX_VALUE;
        public int had_impressions;
    }
}

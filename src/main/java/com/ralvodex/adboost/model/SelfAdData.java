package com.ralvodex.adboost.model;

/** An in-house (self-promotion) ad: the promoted package, its publisher id and its creative. */
public class SelfAdData {
    public String pkgname;
    public String ad_pubid;
    public String res;
}

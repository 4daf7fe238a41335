/*
 * One bought book or series in the purchase list; PurchaseAdapter.setBookStatus rewrites its
 * dStatus in place.
 */
package com.bravano.vvportal.entity;

public class Purchase {
    public int id;
    // 1 book, 2 series
    public int type;
    public int goodsType;
    public String companyIdentifier;
    public String identifier;
    public String cover;
    public String name;
    public String author;
    public String category;
    public int dStatus;
}

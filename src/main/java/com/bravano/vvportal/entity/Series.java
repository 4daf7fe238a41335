package com.bravano.vvportal.entity;

public class Series extends Goods {
    // the ids of its books, comma separated
    public String bookIdStr;
    public int addBookCount;
}

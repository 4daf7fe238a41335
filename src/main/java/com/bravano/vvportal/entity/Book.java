package com.bravano.vvportal.entity;

public class Book extends Goods {
    // 1 free, 2 members, 3 paid
    public int charge;
    public int companyId;
    // goods type: 2 audio course, 3 video course
    public int type;
}

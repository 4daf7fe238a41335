/*
 * One shelf entry: type tells whether goods holds a Book (1) or a Series (2), and
 * BookshelfBodyHolder casts by it.
 */
package com.bravano.vvportal.entity;

public class ShelfItem {
    // 1 book, 2 series
    public int type;
    public long collectTime;
    public int order;
    public Goods goods;

    public ShelfItem(int type, long collectTime, int order, Goods goods) {
        this.type = type;
        this.collectTime = collectTime;
        this.order = order;
        this.goods = goods;
    }
}

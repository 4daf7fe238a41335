package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What a book and a series share on the shelf.
 */
public class Goods implements Serializable {
    public int id;
    // 2 is bought
    public int payed;
    // 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error
    public int dStatus;
    // 0..100
    public int dProgress;
    public String name;
    public String cover;
    public String companyIdentifier;
    public String identifier;
}

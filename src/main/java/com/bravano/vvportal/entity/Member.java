package com.bravano.vvportal.entity;

public class Member {

    /**
     * Type 2 is the member type that charge-2 content does not cover.
     */
    public int type;
}

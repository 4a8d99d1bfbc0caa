package com.tormevex.rtool.etata;

/** A menu (category) of articles. */
public class TataActicleMenu {
    private String code;
    private String name;
}

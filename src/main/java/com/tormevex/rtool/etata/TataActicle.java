package com.tormevex.rtool.etata;

/** An article of the article lists. */
public class TataActicle {
    private Long id;
    private String title;
    private String content;
}

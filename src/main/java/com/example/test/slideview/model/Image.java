package com.example.test.slideview.model;

/**
 * An image of the pager. ImageViewPager only declares a list of them.
 */
public class Image {
}

/*
 * Holds one image's url, relative to the server base address that ImageSlideAdapter prefixes.
 */
package com.prilato.foodtrucks.models;

public class Images {
    public String url;

    public Images(String url) {
        this.url = url;
    }
}

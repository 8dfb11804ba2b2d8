/*
 * Holds one item shown on a truck's menu: its id, its image path, its title and its price, with
 * the price kept as a string.
 */
package com.prilato.foodtrucks.models;

public class Model_Items {
    public int id;
    public String image, title, price;

    public Model_Items(int id, String image, String title, String price) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.price = price;
    }
}

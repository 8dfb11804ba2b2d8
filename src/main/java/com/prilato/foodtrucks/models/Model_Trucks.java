/*
 * Holds one truck's card data: the id, image, title, subtitle and token. The happy hour and online
 * flags are kept as strings rather than booleans.
 */
package com.prilato.foodtrucks.models;

public class Model_Trucks {
    public int id;
    public String image, title, subtitle, token, isHappyHour, online;

    public Model_Trucks(int id, String image, String title, String subtitle, String token, String isHappyHour, String online) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;
        this.token = token;
        this.isHappyHour = isHappyHour;
        this.online = online;
    }
}

/*
 * Holds a day name with its opening and closing times, all kept as strings.
 */
package com.prilato.foodtrucks.models;

public class List_Model {
    public String day, open, close;

    public List_Model(String day, String open, String close) {
        this.day = day;
        this.open = open;
        this.close = close;
    }
}

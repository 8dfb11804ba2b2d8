/*
 * Holds the file path of one photo picked on the device, which SelectedImgsAdapter opens as a
 * File.
 */
package com.prilato.foodtrucks.models;

public class SelectedImgModel {
    public String photo;

    public SelectedImgModel(String photo) {
        this.photo = photo;
    }
}

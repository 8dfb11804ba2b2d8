package com.prilato.foodtrucks.utils;

import android.widget.EditText;

import com.prilato.foodtrucks.R;

public class Helper {

    // The server's address; the start and the tests set "foodtrucks.url" to a server on this machine
    public static final String BASE_URL = System.getProperty("foodtrucks.url", "http://203.0.113.10/foodtrucks1/");

    public static boolean validate(EditText[] fields) {
        boolean valid = true;
        for (EditText field : fields) {
            if (field.getText().toString().length() == 0) {
                field.setError(field.getContext().getString(R.string.required));
                valid = false;
            }
        }
        return valid;
    }
}

/*
 * Displays one image full screen in a zoomable PhotoView, loaded through Glide from the server
 * base URL joined with the relative path in the img_url intent extra, with the transformed result
 * cached on disk.
 */
package com.prilato.foodtrucks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.prilato.foodtrucks.utils.Helper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import uk.co.senab.photoview.PhotoView;

public class FullScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large__img);
        PhotoView full = (PhotoView) findViewById(R.id.full);
        Glide.with(this).load(Helper.BASE_URL + getIntent().getStringExtra("img_url"))
                .diskCacheStrategy(DiskCacheStrategy.RESULT).into(full);
    }

}

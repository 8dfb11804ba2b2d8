/*
 * Pages through a list of images in a ViewPager. Each page is one center-cropped ImageView, filled
 * by Picasso from the server's base address followed by the image's relative url.
 */
package com.prilato.foodtrucks.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilato.foodtrucks.models.Images;
import com.prilato.foodtrucks.utils.Helper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {

    Context context;
    List<Images> images;

    public ImageSlideAdapter(Context context, List<Images> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Picasso loads asynchronously, so a page stays empty until its download arrives. A url
        // such as images/truck1.png is joined to BASE_URL and has no host of its own.
        Picasso.with(context)
                .load(Helper.BASE_URL + images.get(position).url)
                .into(image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page object, so identity is enough
        // to match a view to its page.
        return view == object;
    }
}

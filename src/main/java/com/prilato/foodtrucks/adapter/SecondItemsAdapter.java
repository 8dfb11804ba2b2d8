/*
 * Drives a RecyclerView of Model_Items using the food_model layout, with one extra loading row
 * after the last item. The position decides the layout: positions below the list size are filled
 * with the title, the price and an image and get a click callback. The position equal to the size
 * shows a progress bar for one second. The inner holder reads the adapter's context to load
 * images.
 */
package com.prilato.foodtrucks.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilato.foodtrucks.R;
import com.prilato.foodtrucks.models.Model_Items;
import com.prilato.foodtrucks.utils.Helper;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class SecondItemsAdapter  extends RecyclerView.Adapter<SecondItemsAdapter.ViewHolder>{



    Context context;
    List<Model_Items> models;
    private final OnItemClickListener listener;
    LayoutInflater inflater;




    /**
     * The inflater is created only for a non-null context; onCreateViewHolder inflates from the
     * parent's context.
     */
    public SecondItemsAdapter(Context context, List<Model_Items> data, OnItemClickListener listener) {
        this.context = context;
        this.models = data;
        this.listener = listener;
        if (this.context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * View types are layout ids: with five items, positions 0 to 4 return R.layout.food_model and
     * position 5 returns R.layout.loading.
     */
    @Override
    public int getItemViewType(int position) {
        return position == models.size() ? R.layout.loading : R.layout.food_model;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Any other view type, here only R.layout.loading, takes the else branch.
        if (viewType == R.layout.food_model ){

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.food_model, parent, false);
        }
        else {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);

        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // A position equal to models.size() is the footer; every smaller position is a real item.
        if (position != models.size()){
            final Model_Items currentobj = models.get(position);
            try {
                // An encoding exception only prints its stack trace, and the click listener is
                // still bound afterwards.
                holder.setData(currentobj,position);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.bind(models.get(position), listener);

        }
        else {
            // The bar is made visible on each bind of the footer and hidden 1000 ms later by a
            // Handler posting on the current thread's looper.
            holder.loading.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    holder.loading.setVisibility(View.GONE);
                }
            }, 1000);
        }



    }

    @Override
    public int getItemCount() {
        // The +1 reserves the trailing loading row, so an empty list still shows one row.
        return models.size()+1;
    }

    /**
     * A non-static inner class so setData can use the adapter's context for Picasso.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView truck_image;
        TextView card_title,price;
        ProgressBar loading;
        Model_Items model;
        int positon;

        public ViewHolder(View itemView) {
            super(itemView);


            truck_image = (CircleImageView)itemView.findViewById(R.id.truck_image);
            card_title = (TextView)itemView.findViewById(R.id.card_title);
            price = (TextView)itemView.findViewById(R.id.price);
            loading = (ProgressBar) itemView.findViewById(R.id.loading);

        }

        /**
         * The price text gets an " SR" suffix, and the image URL is Helper.BASE_URL followed by
         * the item's image path, resized to 140 by 120 pixels.
         */
        public void setData(Model_Items currentobj, int position) throws UnsupportedEncodingException {

            this.positon = position;
            this.model = currentobj;

            card_title.setText(currentobj.title);
            price.setText(currentobj.price + " SR");


            Picasso.with(context)
                    .load(Helper.BASE_URL + currentobj.image)
                    .resize(140,120) // resizes the image to these dimensions (in pixel)
                    .into(truck_image);

        }

        /**
         * The listener receives the item captured at bind time; rebinding replaces it for recycled
         * rows.
         */
        public void bind(final Model_Items model, final OnItemClickListener onItemClickListener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onItemClickListener.onItemClick(model);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(Model_Items item);
    }
}

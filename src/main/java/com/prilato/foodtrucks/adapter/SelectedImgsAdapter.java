/*
 * Shows picked local photos in a RecyclerView, one selected_img row per SelectedImgModel, with
 * each file loaded by Glide. A tap on a row is passed, with that row's model, to the listener
 * given at construction. The models list is public and is read live by getItemCount and by
 * binding, so a caller that changes it must notify the adapter.
 */
package com.prilato.foodtrucks.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prilato.foodtrucks.R;
import com.prilato.foodtrucks.models.SelectedImgModel;

import java.io.File;
import java.util.ArrayList;

public class SelectedImgsAdapter extends RecyclerView.Adapter<SelectedImgsAdapter.ViewHolder> {

    Context context;
    public ArrayList<SelectedImgModel> models;
    private final OnItemClickListener listener;

    public SelectedImgsAdapter(Context context, ArrayList<SelectedImgModel> data, OnItemClickListener listener) {
        this.context = context;
        this.models = data;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_img, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Both steps run on every bind. A recycled holder gets the new image and a click listener
        // that captures the current model, replacing the listener left from its previous row.
        holder.setData(models.get(position));
        holder.bind(models.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView selected_img;

        public ViewHolder(View itemView) {
            super(itemView);
            selected_img = (ImageView) itemView.findViewById(R.id.selected_img);
        }

        public void setData(SelectedImgModel currentobj) {
            // photo holds a file path rather than a url, so it is wrapped in a File for Glide.
            Glide.with(context).load(new File(currentobj.photo)).into(selected_img);
        }

        public void bind(final SelectedImgModel model, final OnItemClickListener onItemClickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(model);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(SelectedImgModel item);
    }
}

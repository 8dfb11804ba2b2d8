/*
 * Shows opening hours with one row per List_Model: the day, then the open and close times
 * rewritten from 24-hour to 12-hour form. onBindViewHolder passes the item at each position to the
 * holder's setData, which does the formatting.
 */
package com.prilato.foodtrucks.adapter;

import android.content.Context;
import android.net.ParseException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.foodtrucks.R;
import com.prilato.foodtrucks.models.List_Model;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {


    Context context;
    List<List_Model> model;
    LayoutInflater inflater;


    /**
     * The inflater is built directly from the given context; rows are inflated from the parent's
     * context instead.
     */
    public ListAdapter(Context context, List<List_Model> models) {
        this.context = context;
        this.model = models;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_dialog_text, parent, false);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {


            // Positions map straight onto the list with no footer row, so the row count equals the
            // list size.
            final List_Model currentobj = model.get(position);

            try {
                holder.setData(currentobj,position);
            } catch (ParseException e) {
                e.printStackTrace();
            }



    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView day,status ;
        List_Model currentobj;
        int position;

        public MyViewHolder(View itemView) {
            super(itemView);

            day = (TextView) itemView.findViewById(R.id.day);
            status = (TextView) itemView.findViewById(R.id.status);

        }

        public void setData(List_Model currentobj, int position) throws ParseException {

            this.currentobj = currentobj;

            this.position = position;

            day.setText(currentobj.day);



            // df1 reads the stored time and df2 writes it back with an AM/PM marker, so "13:30:00"
            // becomes "01:30 PM" and the row reads "open , close".
            SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");
            // If either time fails to parse, the stack trace is printed and the status text is
            // left as it was.
            try {
                status.setText(df2.format(df1.parse(currentobj.open))+ " , "+df2.format(df1.parse(currentobj.close)));

            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }

        }

    }
}

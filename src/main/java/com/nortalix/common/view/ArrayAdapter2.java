package com.nortalix.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ArrayAdapter2<C>  extends ArrayAdapter<C> {

    private LayoutInflater inflater;

    /** Class instantiated for each newly inflated item view */
    private Class<? extends ViewHolder<C>> viewHolderClass;

    /** Layout resource inflated for each item view */
    private int layoutRes;

    public ArrayAdapter2(Context context,
                        int layoutRes,
                        List<C> objects,
                        Class<? extends ViewHolder<C>> viewHolderClass){
        // Resource id 0 is never inflated by the superclass, because getView is overridden and
        // uses layoutRes instead.
        super(context, 0, objects);
        this.viewHolderClass  = viewHolderClass;
        this.layoutRes = layoutRes;
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null ){
            // Parent supplies layout params only; attaching is left to the list.
            convertView = inflater.inflate(layoutRes, parent,false);
            try {
                // Requires a public no-argument constructor on the holder class, so a non-static
                // inner class fails here and is rethrown unchecked.
                holder = viewHolderClass.newInstance();
                holder.initViews(convertView);
                convertView.setTag(holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }else{
            // recycled view: reuse the holder stored in its tag
            holder = (ViewHolder)convertView.getTag();
        }
        // Runs for recycled views too, so bindData must reset every view it touches.
        holder.bindData(this.getItem(position));

        return convertView;
    }

    public static interface ViewHolder<C>{
        /**
         * Looks up the child views of the item view and stores them in member vars.
         * @param v item view
         */
        public void initViews(View v);

        /**
         * Binds an item's data to the stored views.
         * @param obj item to show
         */
        public void bindData(C obj);

    }

}

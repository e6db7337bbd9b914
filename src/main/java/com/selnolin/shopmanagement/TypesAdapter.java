/*
 * Shows each tag result as a text row in a RecyclerView, and tapping a row passes that tag's id
 * and name to the listener registered through select(). Rows are inflated from types_item and
 * their holders are reused; taps do nothing until a listener is set.
 */
package com.selnolin.shopmanagement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TypesAdapter extends RecyclerView.Adapter<TypesAdapter.TypesHolder> {

    private Context context;
    private List<TagsBean.Result> tags;
    /**
     * The listener passed to select(); each adapter keeps its own, so it goes with its activity.
     */
    public select select_listener;

    public TypesAdapter(Context context, List<TagsBean.Result> tags) {
        this.context = context;
        this.tags = tags;
    }

    @NonNull
    @Override
    public TypesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout params, with attachToRoot false, because the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.types_item, parent, false);
        return new TypesHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TypesHolder holder, final int position) {
        holder.tv_types.setText(tags.get(position).getTagName());
        // A new click listener is set on every bind, replacing the one from the holder's previous
        // position.
        holder.tv_types.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before select() is called are ignored.
                if (select_listener != null){
                    select_listener.text(tags.get(position).getId(),tags.get(position).getTagName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count reads the list held by reference from the constructor.
        return tags.size();
    }

    public class TypesHolder extends RecyclerView.ViewHolder {
        private TextView tv_types;

        public TypesHolder(@NonNull View view) {
            super(view);
            tv_types = view.findViewById(R.id.tv_types);
        }
    }

    /**
     * Replaces any earlier listener; passing null disables taps.
     */
    public void select(select select_listener){
        this.select_listener = select_listener;
    }

    public interface  select{
        void text(int id,String name);
    }
}

package app.datastream2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.config.IndexListener;
import app.datastream.ItemClickHandler;

import java.util.List;

/**
 * RecyclerView adapter over a list: the binder gives the item layout and fills each item, and a
 * click on an item tells the callback its position.
 */
public class ListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public final List items;
    public ItemBinder binder;
    public IndexListener callback;

    public ListAdapter(List items) {
        this.items = items;
    }

    public ListAdapter(List items, ItemBinder binder) {
        this.items = items;
        this.binder = binder;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(binder.getLayoutId(), parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(new ItemClickHandler(2, this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        binder.bindViewHolder(items.get(position), holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}

/*
 * Connects a RecyclerView to a script-supplied AdapterCallback. Item count, view creation and
 * binding are each forwarded to the callback with no caching, so the count the callback reports
 * must match the positions it can bind. Each created view is wrapped in a plain ItemViewHolder,
 * and binding receives both the holder and its itemView.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

@Keep
public final class JsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Keep
    public interface AdapterCallback {
        int getItemCount();

        void onBindItemView(RecyclerView.ViewHolder holder, View view, int itemType, int position);

        View onCreateItemView(ViewGroup parent, int itemType);
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final AdapterCallback callback;

    public JsRecyclerViewAdapter(AdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return callback.getItemCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AdapterCallback callback = this.callback;
        View view = holder.itemView;
        callback.onBindItemView(holder, view, holder.getItemViewType(), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always 0 here because this adapter does not override getItemViewType, so the
        // callback sees a single item type.
        return new ItemViewHolder(callback.onCreateItemView(parent, viewType));
    }
}

/*
 * Subclasses supply onCreateViewHolder, which must return a TypeViewHolder, and choose view types;
 * onBindViewHolder casts each holder, lets it bind its item, then attaches the tap and long-press
 * handlers. The list field is the only data source and, after setDatas, is the caller's own list,
 * so edits on either side land in the same list.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tree adapters. Subclasses pick the view type and create a TypeViewHolder for it;
 * this class binds each row and hands taps and long presses on a row to the item listener.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> list = new ArrayList<>();
    protected LayoutInflater inflater;
    private OnItemClickListener mItemClickListener;

    public CommonAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The adapter shows the caller's own list, so the caller's indexes stay the adapter positions.
     */
    public void setDatas(List<T> datas) {
        // No copy is made; changes the caller makes later show only after a notify call.
        list = datas;
        notifyDataSetChanged();
    }

    public void addData(int position, List<T> datas) {
        // Inserts into the shared list, so the caller's list grows too; position must lie between
        // 0 and the current size.
        list.addAll(position, datas);
        notifyItemRangeInserted(position, datas.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Row listeners are set after bindHolder, so a tap on the row goes to the screen's listener even
     * where the subclass wired the row's root view (item_ly); inner views keep their own listeners.
     * The position is read at tap time, as rows move when the tree opens or closes.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TypeViewHolder) holder).bindHolder(list.get(position), position);
        // Listeners are replaced on every bind, so a recycled holder never keeps the handlers of
        // the row it showed before.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // NO_POSITION while a row is being removed or moved, and the tap is then ignored.
            if (mItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                mItemClickListener.onItemClick(v, pos, list.get(pos));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (mItemClickListener == null || pos == RecyclerView.NO_POSITION) {
                // Returning false leaves the press unconsumed when there is no listener or no
                // valid position.
                return false;
            }
            mItemClickListener.onItemLongClick(v, pos);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Object data);

        void onItemLongClick(View view, int position);
    }

    public abstract class TypeViewHolder extends RecyclerView.ViewHolder {

        public TypeViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindHolder(T model, int position);

        /**
         * Returns null when the layout has no such id, and the setters below then throw; the id
         * must exist and match the cast type.
         */
        public View getView(int viewId) {
            return itemView.findViewById(viewId);
        }

        public void setText(int viewId, CharSequence text) {
            ((TextView) getView(viewId)).setText(text);
        }

        public void setImageResource(int viewId, int resId) {
            ((ImageView) getView(viewId)).setImageResource(resId);
        }

        /**
         * The callers pass drawable ids, so this sets a background resource.
         */
        public void setBackgroundResource(int viewId, int resId) {
            getView(viewId).setBackgroundResource(resId);
        }
    }
}

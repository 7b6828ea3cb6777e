/*
 * Draws the rows of a flattened tree, picking a layout from each node's level. Levels 0, 1 and 2
 * have their own layouts, and every other level uses the level-3 layout. Tapping a row of level 0
 * to 2 opens or closes it through TreeAdapter's doOpen and doClose. These insert or remove the
 * following child rows and rebind the tapped row, which redraws its arrow. Top-level rows also
 * pass add and delete taps to the listener, while level-3 rows pass only delete taps and show
 * their selection state as a background.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.TreeItem;

public class TreeImplAdapter extends TreeAdapter {
    public TreeImplAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The level is used as the view type, so a holder is only reused for rows of the same
        // level. Each bind below can therefore rely on its own layout's views.
        return list.get(position).getLevel();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            View v = inflater.inflate(R.layout.item_level0, parent, false);
            return new TypeViewHolder(v){
                @Override
                public void bindHolder(TreeItem model, int position) {
                    // The title is read from the node's map under "name".
                    setText(R.id.name_tv, model.getObj().get("name"));
                    // Listeners are set again on every bind, replacing those from the holder's
                    // previous row. They use the node passed to this bind and the row's position
                    // at tap time, as rows move when a node above opens or closes.
                    getView(R.id.item_ly).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = getAdapterPosition();
                            // Returning here skips the toggle for a row that has already left the
                            // list, for example after a parent above it was closed.
                            if(pos == RecyclerView.NO_POSITION) return;
                            // The open flag picks the action. doOpen does nothing for a node
                            // without children, and doClose returns early when the node is the
                            // last row.
                            if(model.isOpen()){
                                doClose(pos, model);
                            }else {
                                doOpen(pos, model);
                            }

                        }
                    });

                    getView(R.id.ll_add_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Add and delete taps go to the listener with the bound node and the
                            // row's current position. They are ignored when no listener is set.
                            if(onItemClickListener != null){
                                onItemClickListener.onItemAddClick(v, getAdapterPosition(), model);
                            }
                        }
                    });

                    getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onItemClickListener != null){
                                onItemClickListener.onItemDeleteClick(v, getAdapterPosition(), model);
                            }
                        }
                    });

                    // This runs on every bind. The notifyItemChanged from doOpen or doClose
                    // therefore swaps the arrow to content_ic_more for an open node and
                    // content_ic_more2 for a closed one.
                    if(model.isOpen()){
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more);
                    }else {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more2);
                    }

                }
            };
        }else if(viewType == 1){
            View v = inflater.inflate(R.layout.item_level1, parent, false);
            return new TypeViewHolder(v){
                @Override
                public void bindHolder(TreeItem model, int position) {
                    setText(R.id.name_tv, model.getObj().get("name"));
                    // This is the same open and close toggle as the top level, but level-1 rows
                    // have no add or delete buttons.
                    getView(R.id.item_ly).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = getAdapterPosition();
                            if(pos == RecyclerView.NO_POSITION) return;
                            if(model.isOpen()){
                                doClose(pos, model);
                            }else {
                                doOpen(pos, model);
                            }
                        }
                    });
                    if(model.isOpen()){
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more);
                    }else {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more2);
                    }
                }
            };
        }
        else if(viewType == 2){
            // Level-2 rows behave like level-1 rows, with their own layout.
            View v = inflater.inflate(R.layout.item_level2, parent, false);
            return new TypeViewHolder(v){
                @Override
                public void bindHolder(TreeItem model, int position) {
                    setText(R.id.name_tv, model.getObj().get("name"));
                    getView(R.id.item_ly).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = getAdapterPosition();
                            if(pos == RecyclerView.NO_POSITION) return;
                            if(model.isOpen()){
                                doClose(pos, model);
                            }else {
                                doOpen(pos, model);
                            }
                        }
                    });
                    if(model.isOpen()){
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more);
                    }else {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more2);
                    }
                }
            };
        }
        else{
            // Every level other than 0, 1 and 2 ends up here, including deeper and negative
            // levels.
            View v = inflater.inflate(R.layout.item_level3, parent, false);
            return new TypeViewHolder(v){
                @Override
                public void bindHolder(TreeItem model, int position) {
                    setText(R.id.name_tv, model.getObj().get("name"));

                    // Leaf rows get no open or close action; only the delete button is wired.
                    getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onItemClickListener != null){
                                onItemClickListener.onItemDeleteClick(v, getAdapterPosition(), model);
                            }
                        }
                    });

                    // TreeAdapter.setSelect sets the flag and rebinds the rows it changed, and
                    // this bind then swaps the background to match.
                    if(model.isSelect()){
                        setBackgroundResource(R.id.item_ly, R.drawable.gradient_board_1ad8d8d8);
                    }else {
                        setBackgroundResource(R.id.item_ly, R.drawable.gradient_board_17ffffffff);
                    }
                }
            };
        }
    }
}

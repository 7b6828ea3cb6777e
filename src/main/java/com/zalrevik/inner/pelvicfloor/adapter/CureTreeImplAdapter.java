/*
 * Builds cure-tree holders by view type, which comes from each row's level. Level 0 rows toggle
 * through doOpen and doClose and forward add and delete taps, and every other level gets the
 * level-3 layout. On those rows the minus and plus buttons change the item's custom time in place,
 * within 0 to 200. They rewrite the label directly, without calling the listener or notifying the
 * adapter.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.CureTreeItem;

public class CureTreeImplAdapter extends CureTreeAdapter {

    public CureTreeImplAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View inflate = inflater.inflate(R.layout.item_level0, parent, false);
            return new TypeViewHolder(inflate) {
                @Override
                public void bindHolder(CureTreeItem model, int position) {
                    setText(R.id.name_tv, model.getObj().get("name").getName() );
                    getView(R.id.item_ly).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = getAdapterPosition();
                            // A tap on a row that is no longer in the list, or whose position is
                            // still pending, is ignored.
                            if (pos == RecyclerView.NO_POSITION) return;
                            if (model.isOpen()) {
                                doClose(pos, model);
                            } else {
                                doOpen(pos, model);
                            }
                        }
                    });
                    getView(R.id.ll_add_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the toggle, add and delete pass getAdapterPosition() straight
                            // through, so the listener must handle RecyclerView.NO_POSITION.
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemAddClick(v, getAdapterPosition(), model);
                            }
                        }
                    });
                    getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemDeleteClick(v, getAdapterPosition(), model);
                            }
                        }
                    });
                    // doOpen and doClose end with notifyItemChanged on this row, and the rebind
                    // swaps the arrow.
                    if (model.isOpen()) {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more);
                    } else {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more2);
                    }
                }
            };

        }
        // Any level other than 0 lands here.
        View inflate = inflater.inflate(R.layout.cure_item_level3, parent, false);
        return new TypeViewHolder(inflate) {
            @Override
            public void bindHolder(CureTreeItem model, int position) {
                setText(R.id.name_tv, model.getObj().get("name").getName() );
                // The time view is held so the step buttons can rewrite the label without
                // rebinding the row. Each bind shows this item's own time.
                TextView tvTime = (TextView) getView(R.id.tv_time);
                // The custom time is shown as a plain integer followed by a literal unit suffix,
                // not through a string resource.
                tvTime.setText(model.getObj().get("name").getCustomTime() + "分钟");
                getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemDeleteClick(v, getAdapterPosition(), model);
                        }
                    }
                });
                getView(R.id.bt_sub).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops at 0. From 1, one tap shows and stores 0, and further taps change
                        // nothing. The value is stored on the model, so a recycled row shows it
                        // again when rebound.
                        int customTime = model.getObj().get("name").getCustomTime();
                        if (customTime > 0) {
                            int newTime = customTime - 1;
                            tvTime.setText( newTime + "分钟");
                            model.getObj().get("name").setCustomTime(newTime);
                        }
                    }
                });
                getView(R.id.bt_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int customTime = model.getObj().get("name").getCustomTime();
                        // Caps the time at 200. From 199, one tap gives 200, and later taps are
                        // ignored.
                        if (customTime < 200) {
                            int newTime = customTime + 1;
                            tvTime.setText(newTime + "分钟");
                            model.getObj().get("name").setCustomTime(newTime);
                        }
                    }
                });
            }
        };
    }

    /**
     * The level is the view type, so every level but 0 shares the level-3 holder.
     */
    @Override
    public int getItemViewType(int position) {
        return list.get(position).getLevel();
    }

}

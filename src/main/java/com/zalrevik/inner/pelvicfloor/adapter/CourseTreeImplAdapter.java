/*
 * Builds course-tree holders by view type, and getItemViewType takes the type straight from each
 * row's level. Level 0 rows toggle through doOpen and doClose, show an arrow and a selection
 * background, and forward delete taps. Level 4 is the add-course row made by the base class and
 * forwards add taps. Every other level uses the level-3 layout with a time label and delete and
 * step buttons. Listeners are set again on each bind, so they act on the model from the latest
 * bind.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.CourseTreeItem;

public class CourseTreeImplAdapter extends CourseTreeAdapter {
    /**
     * The base class keeps its context private, so this copy supplies the minutes format string
     * for the level-3 rows.
     */
    private Context mContext;

    public CourseTreeImplAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new TypeViewHolder(inflater.inflate(R.layout.item_level0, parent, false)) {
                @Override
                public void bindHolder(CourseTreeItem model, int position) {
                    // The "name" payload is read as a MagnetismPlanEntity. A row carrying another
                    // payload type fails here with ClassCastException.
                    setText(R.id.name_tv, model.getObj().get("name").getName() );
                    getView(R.id.item_ly).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at tap time, as rows move when the tree opens
                            // or closes.
                            int pos = getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION) {
                                return;
                            }
                            if (model.isOpen()) {
                                doClose(pos, model);
                            } else {
                                doOpen(pos, model);
                            }
                        }
                    });
                    // The add area of the shared level-0 layout is hidden, so top-level rows offer
                    // only toggle and delete.
                    getView(R.id.ll_add_layout).setVisibility(View.GONE);
                    getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on a row that was removed, or whose position is still pending,
                            // is dropped.
                            int pos = getAdapterPosition();
                            if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                                onItemClickListener.onItemDeleteClick(v, pos, model);
                            }
                        }
                    });
                    // doOpen and doClose end with notifyItemChanged on this row, and that rebind
                    // swaps the arrow to match the new state.
                    if (model.isOpen()) {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more);
                    } else {
                        setImageResource(R.id.arrow_iv, R.mipmap.content_ic_more2);
                    }
                    // The background follows the flag set by setSelect, which redraws both the old
                    // selected row and the new one.
                    if (model.isSelect()) {
                        setBackgroundResource(R.id.item_ly, R.drawable.gradient_board_1ad8d8d8);
                    } else {
                        setBackgroundResource(R.id.item_ly, R.drawable.gradient_board_17ffffffff);
                    }
                }
            };

        }
        if (viewType == 4) {
            return new TypeViewHolder(inflater.inflate(R.layout.course_item_level4, parent, false)) {
                @Override
                public void bindHolder(CourseTreeItem model, int position) {
                    // getCourseTreeItem puts the add-course text in this row's name entry.
                    setText(R.id.name_tv, model.getObj().get("name").getName());
                    getView(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = getAdapterPosition();
                            if (null!= onItemClickListener && pos != RecyclerView.NO_POSITION){
                                onItemClickListener.onItemAddClick(v,pos,model);
                            }
                        }
                    });
                }
            };
        }
        // Any level other than 0 and 4, for example 1, 2 or 3, falls through to this layout.
        return new TypeViewHolder(inflater.inflate(R.layout.course_item_level3, parent, false)) {
            @Override
            public void bindHolder(CourseTreeItem model, int position) {
                setText(R.id.name_tv, model.getObj().get("name").getName());
                // The minutes string is used as a format pattern, with the name entry's treat time
                // as its argument.
                setText(R.id.tv_time,
                        String.format(mContext.getString(R.string.minutes),model.getObj().get("name").getTreatTime()));
                getView(R.id.ll_delect_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                            onItemClickListener.onItemDeleteClick(v, pos, model);
                        }
                    }
                });
                // The step buttons only forward the tap. The listener decides any change to the
                // treat time, and the label shows it on the next bind.
                getView(R.id.bt_sub).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                            onItemClickListener.onSubItemClick(v, pos, model);
                        }
                    }
                });
                getView(R.id.bt_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                            onItemClickListener.onAddItemClick(v, pos, model);
                        }
                    }
                });
            }
        };

    }


    /**
     * The level doubles as the view type, so onCreateViewHolder receives 0, 4 or some other level.
     */
    @Override
    public int getItemViewType(int position) {
        return list.get(position).getLevel();
    }

}

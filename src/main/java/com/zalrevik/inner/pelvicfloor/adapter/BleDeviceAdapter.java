/*
 * RecyclerView adapter that lists Bluetooth LE devices, one row each with name, address, signal
 * strength and a connect/disconnect button. Row state comes from two addresses held by the adapter
 * and compared case-insensitively with each item's address at bind time; connected takes priority
 * over connecting. Button clicks are resolved to a list position and forwarded to
 * OnItemClickListener. The address setters do not notify, so callers must trigger a rebind before
 * the rows show the new state.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.BleDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.VH> {

    /**
     * The adapter's own list; setDatas copies the caller's items into it.
     */
    private final List<BleDeviceItem> mItems = new ArrayList<>();
    private OnItemClickListener mClickListener;
    /**
     * An empty string stands for "no device"; both setters map null to it.
     */
    private String mConnectedAddress = "";
    private String mConnectingAddress = "";

    /**
     * Clears first, so passing null empties the list; notifyDataSetChanged then redraws every row.
     */
    public void setDatas(List<BleDeviceItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect only on the next bind, because this setter does not notify.
     */
    public void setConnectedAddress(String connectedAddress) {
        mConnectedAddress = connectedAddress == null ? "" : connectedAddress;
    }

    public String getConnectedAddress() {
        return mConnectedAddress;
    }

    public void setConnectingAddress(String connectingAddress) {
        mConnectingAddress = connectingAddress == null ? "" : connectingAddress;
    }

    /**
     * Returns null instead of throwing when the position is outside the list, for example -1 or
     * size().
     */
    public BleDeviceItem getData(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    public void setOnItemListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ble_device, parent, false);
        VH holder = new VH(view);
        // The listener is attached once per holder at creation, so it must work out the current
        // position at click time rather than capture it.
        holder.tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener == null) {
                    return;
                }
                // 优先按 tag 中的 item 查找坐标，找不到再用 adapterPosition。
                Object tag = v.getTag();
                // Looks up the tagged item in mItems first. indexOf uses equals, so when two items
                // are equal the first one wins; for rows [A, B] with tag B the result is 1. If the
                // item is missing, it falls back to getAdapterPosition, and NO_POSITION (-1) drops
                // the click.
                int clickedPosition = -1;
                if (tag instanceof BleDeviceItem) {
                    clickedPosition = mItems.indexOf(tag);
                }
                if (clickedPosition < 0) {
                    clickedPosition = holder.getAdapterPosition();
                }
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                mClickListener.onItemClick(clickedPosition, v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        BleDeviceItem item = mItems.get(position);
        holder.tvName.setText(item.name);
        holder.tvAddress.setText(item.address);
        // For example, an rssi of -60 is shown as "-60 dBm".
        holder.tvRssi.setText(item.rssi + " dBm");
        // 每次 bind 都更新 tag，保证复用 view 时点击事件坐标正确。
        holder.tvConnect.setTag(item);

        // A null item address never matches, so such rows always show the idle "Connect" state.
        boolean connected = item.address != null && item.address.equalsIgnoreCase(mConnectedAddress);
        boolean connecting = item.address != null && item.address.equalsIgnoreCase(mConnectingAddress);

        // Exactly one of three states is applied per bind. Each branch sets the background and the
        // visibility of both views, so a recycled row keeps nothing from its previous item.
        if (connected) {
            holder.layoutItem.setBackgroundResource(R.drawable.gradient_radius6dp_64d0a2);
            holder.tvState.setVisibility(View.GONE);
            holder.tvConnect.setVisibility(View.VISIBLE);
            holder.tvConnect.setText("Disconnect");
        } else if (connecting) {
            holder.layoutItem.setBackgroundResource(R.drawable.bg_ble_connecting);
            holder.tvState.setVisibility(View.VISIBLE);
            holder.tvState.setText("Connecting...");
            holder.tvConnect.setVisibility(View.GONE);
        } else {
            holder.layoutItem.setBackgroundResource(R.drawable.gradient_radius6dp_17ffffffff);
            holder.tvState.setVisibility(View.GONE);
            holder.tvConnect.setVisibility(View.VISIBLE);
            holder.tvConnect.setText("Connect");
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row's views once per holder so that binding does no findViewById calls.
     */
    static class VH extends RecyclerView.ViewHolder {
        private LinearLayout layoutItem;
        private TextView tvName;
        private TextView tvAddress;
        private TextView tvRssi;
        private TextView tvState;
        private TextView tvConnect;

        public VH(@NonNull View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layout_item);
            tvName = itemView.findViewById(R.id.tv_name);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvRssi = itemView.findViewById(R.id.tv_rssi);
            tvState = itemView.findViewById(R.id.tv_state);
            tvConnect = itemView.findViewById(R.id.tv_connect);
        }
    }
}

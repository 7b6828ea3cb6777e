package com.zalrevik.inner.pelvicfloor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.bean.TreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {

    /** A row moved by opening a node above it reports its new position, read from the caller's own list. */
    @Test
    public void rowTapAfterTreeOpensReportsCurrentPositionAndItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        TreeImplAdapter adapter = new TreeImplAdapter(activity);
        rv.setAdapter(adapter);
        TreeItem a = item(0, "A");
        a.addChilds(new ArrayList<>(List.of(item(3, "a1"), item(3, "a2"))));
        TreeItem b = item(0, "B");
        b.addChilds(new ArrayList<>(Collections.singletonList(item(3, "b1"))));
        List<TreeItem> items = new ArrayList<>(List.of(a, b));
        adapter.setDatas(items);
        layout(rv);
        adapter.doOpen(1, b);
        layout(rv);
        adapter.doOpen(0, a);
        layout(rv);

        Object[] got = new Object[2];
        adapter.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object data) {
                got[0] = position;
                got[1] = data;
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        rv.findViewHolderForAdapterPosition(4).itemView.performClick();

        assertEquals(5, items.size());
        assertEquals(4, got[0]);
        assertSame(items.get(4), got[1]);
        assertEquals("b1", ((TreeItem) got[1]).getObj().get("name"));
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
    }

    private static TreeItem item(int level, String name) {
        HashMap<String, String> obj = new HashMap<>();
        obj.put("name", name);
        return new TreeItem(level, false, obj);
    }
}

/*
 * Checks the tree adapters TreeImplAdapter and CureTreeImplAdapter, and SelectCureModuleAdapter,
 * on plain RecyclerViews inside a bare Activity. list attaches an adapter with a linear layout
 * manager, and layout measures 480x2000 so that view holders exist for every row. doOpen inserts a
 * node's children right after it in the caller's own list, and layout must run again before
 * holders at the shifted positions can be found. The tests tap rows or row buttons after such
 * changes. They assert that listeners get the current position and item, that closing and
 * selecting touch only the right rows, and that a tap before the next layout does nothing.
 */
package com.zalrevik.inner.pelvicfloor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.CureTreeItem;
import com.zalrevik.inner.pelvicfloor.bean.TreeItem;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureItemEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;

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
        TreeImplAdapter adapter = new TreeImplAdapter(activity);
        RecyclerView rv = list(activity, adapter);
        TreeItem a = item(0, "A");
        a.addChilds(new ArrayList<>(List.of(item(3, "a1"), item(3, "a2"))));
        TreeItem b = item(0, "B");
        b.addChilds(new ArrayList<>(Collections.singletonList(item(3, "b1"))));
        List<TreeItem> items = new ArrayList<>(List.of(a, b));
        adapter.setDatas(items);
        layout(rv);
        // Opening B first gives [A, B, b1]; opening A then gives [A, a1, a2, B, b1], which moves
        // b1 from position 2 to 4.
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

        // Five items shows the adapter inserted into the very list it was given.
        assertEquals(5, items.size());
        assertEquals(4, got[0]);
        assertSame(items.get(4), got[1]);
        assertEquals("b1", ((TreeItem) got[1]).getObj().get("name"));
    }

    /** Row buttons of a row moved by opening a node above it report its new position. */
    @Test
    public void buttonTapsAfterTreeOpensReportCurrentPositionAndCureRowsShowTheirOwnTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] got = new int[2];
        TreeImplAdapter tree = new TreeImplAdapter(activity);
        RecyclerView rv = list(activity, tree);
        TreeItem a = item(0, "A");
        a.addChilds(new ArrayList<>(List.of(item(3, "a1"), item(3, "a2"))));
        tree.setDatas(new ArrayList<>(List.of(a, item(0, "B"))));
        layout(rv);
        // [A, B] becomes [A, a1, a2, B], which moves B from position 1 to 3.
        tree.doOpen(0, a);
        layout(rv);
        tree.setOnItemClickListener(new TreeAdapter.OnItemClickListener<TreeItem>() {
            @Override
            public void onItemAddClick(View v, int position, TreeItem model) {
                got[0] = position;
            }

            @Override
            public void onItemDeleteClick(View v, int position, TreeItem model) {
            }
        });
        // The add button belongs to B's row, now at position 3.
        rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ll_add_layout).performClick();
        assertEquals(3, got[0]);

        CureTreeImplAdapter cure = new CureTreeImplAdapter(activity);
        RecyclerView cureRv = list(activity, cure);
        CureTreeItem c1 = cure(0, "C1", 10);
        c1.addChilds(new ArrayList<>(List.of(cure(3, "k1", 25))));
        cure.setDatas(new ArrayList<>(List.of(c1, cure(0, "C2", 10))));
        layout(cureRv);
        // [C1, C2] becomes [C1, k1, C2]; row 1 is k1, whose time comes from its own custom time of
        // 25.
        cure.doOpen(0, c1);
        layout(cureRv);
        TextView time = cureRv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_time);
        assertEquals("25分钟", time.getText().toString());
        cure.setOnItemClickListener(new CureTreeAdapter.OnItemClickListener<CureTreeItem>() {
            @Override
            public void onItemAddClick(View v, int position, CureTreeItem model) {
            }

            @Override
            public void onItemDeleteClick(View v, int position, CureTreeItem model) {
                got[1] = position;
            }
        });
        // The delete button of C2, now at position 2.
        cureRv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_delect_layout).performClick();
        assertEquals(2, got[1]);
    }

    /** Below an open node of level 1: closing it keeps the next top-level node; a selection clears every level. */
    @Test
    public void deeperNodeClosesOnlyItsOwnRowsAndSelectingClearsTheOldSelectionAtItsRow() {
        TreeImplAdapter tree = new TreeImplAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        TreeItem a = item(0, "A");
        TreeItem a1 = item(1, "a1");
        TreeItem x = item(3, "x");
        TreeItem b = item(0, "B");
        TreeItem y = item(3, "y");
        a.addChilds(new ArrayList<>(List.of(a1)));
        a1.addChilds(new ArrayList<>(List.of(x)));
        b.addChilds(new ArrayList<>(List.of(y)));
        List<TreeItem> items = new ArrayList<>(List.of(a, b));
        tree.setDatas(items);
        // The opens build [A, a1, x, B, y]: B's child y first, then A's child a1, then a1's child
        // x.
        tree.doOpen(1, b);
        tree.doOpen(0, a);
        tree.doOpen(1, a1);
        List<Integer> changed = new ArrayList<>();
        tree.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
        });

        // Selecting y at 4 first means the next selection has an old one to clear.
        tree.setSelect(4, true, y);
        changed.clear();
        tree.setSelect(2, true, x);
        assertFalse(y.isSelect());
        // Selecting x at 2 clears y and notifies y's row at 4.
        assertTrue(changed.contains(4));
        tree.setSelect(4, true, y);
        assertFalse(x.isSelect());
        // Closing a1 removes only x; B and its open child y stay.
        tree.doClose(1, a1);
        assertEquals(List.of(a, a1, b, y), items);
    }

    /** A tap right after new data, before the list lays its rows out again, is ignored. */
    @Test
    public void cureModuleTapBeforeTheNextLayoutIsIgnored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectCureModuleAdapter adapter = new SelectCureModuleAdapter(activity);
        RecyclerView rv = list(activity, adapter);
        ShockModuleEntity kegel = new ShockModuleEntity();
        kegel.setName("Kegel");
        // The second setDatas comes before any layout, so the tap on the old row view is ignored.
        adapter.setDatas(List.of(kegel));
        layout(rv);
        adapter.setDatas(List.of(kegel));
        rv.getChildAt(0).performClick();
        assertFalse(kegel.isSelect());
        layout(rv);
        // After the layout pass the same tap selects the module.
        rv.getChildAt(0).performClick();
        assertTrue(kegel.isSelect());
    }

    private static RecyclerView list(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        return rv;
    }

    private static void layout(RecyclerView rv) {
        // 2000 px of height is enough to lay out every row these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
    }

    private static TreeItem item(int level, String name) {
        HashMap<String, String> obj = new HashMap<>();
        obj.put("name", name);
        // Built with select false; "name" holds the label that assertions read back.
        return new TreeItem(level, false, obj);
    }

    private static CureTreeItem cure(int level, String name, int minutes) {
        ShockCureItemEntity entity = new ShockCureItemEntity();
        entity.setName(name);
        // The custom time in minutes is what a cure row shows in tv_time.
        entity.setCustomTime(minutes);
        HashMap<String, ShockCureItemEntity> obj = new HashMap<>();
        obj.put("name", entity);
        return new CureTreeItem(level, false, obj);
    }
}

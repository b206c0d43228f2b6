package com.example.txtreader;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsShelfRow() throws Exception {
        File root = TestSupport.storage();
        File book = TestSupport.write(new File(root, "books"), "围城.txt", TestSupport.paragraphs("第", 80), "UTF-8");
        TestSupport.shelve(book, "UTF-8");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ec);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("围城", ((TextView) row.itemView.findViewById(R.id.d9)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.d_)).getText().toString().startsWith("阅读至 0.0%"));
    }
}

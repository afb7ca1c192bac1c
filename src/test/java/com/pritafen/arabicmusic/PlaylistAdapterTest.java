package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsItemsMarksCurrentAndHandsClicksAndMenusOnWithIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity, R.array.Radio247818_track_files,
                R.array.Radio247818_track_titles, R.array.Radio247818_track_descriptions, R.array.Radio247818_track_types).build();
        playlist.setCurrentIndex(1);
        final List<Integer> clicked = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.OnItemContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                assertNotNull(menu);
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_radio247817));
        activity.setContentView(recycler);
        Host.idle();

        assertEquals(2, recycler.getChildCount());
        String[][] shown = {{"Cairo Radio", "Live from Cairo"}, {"Song One", "A downloadable song"}};
        for (int i = 0; i < 2; i++) {
            View row = recycler.getChildAt(i);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.description)).getText().toString());
            Typeface face = ((TextView) row.findViewById(R.id.title)).getTypeface();
            assertEquals(i == 1, face != null && (face.getStyle() & Typeface.BOLD) != 0);
        }

        recycler.getChildAt(1).performClick();
        recycler.getChildAt(0).performLongClick();
        assertEquals(1, (int) clicked.get(0));
        assertEquals(1, clicked.size());
        assertEquals(0, (int) menus.get(0));
        assertEquals(1, menus.size());
    }
}

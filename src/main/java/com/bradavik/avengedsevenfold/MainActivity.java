/*
 * Shows a grid with one cell per player screen plus a last cell for the store, and opens whichever
 * cell is tapped. onCreate sets up the list with a column count read from a resource. ItemAdapter
 * labels each cell from LABELS by position, and ItemHolder's click handler passes the tapped
 * position to openItem. openItem starts the matching PLAYERS activity, or runs the store intent
 * for the one position past the players.
 */
package com.bradavik.avengedsevenfold;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the four players and the store link.
 */
public class MainActivity extends Activity {

    /**
     * Position i opens PLAYERS[i], so this order must match the first four entries of LABELS. Any
     * new player needs its title placed before the store label.
     */
    private static final Class<?>[] PLAYERS = {
            Audioplayer_1602308278_f13e959c45.class,
            Audioplayer_1602311363_f027702d91.class,
            Audioplayer_1602312660_4a5a1edddc.class,
            Audioplayer_1602313848_182696f13f.class
    };

    /** The players' titles, in the order of PLAYERS, then the store link's label. */
    private static final int[] LABELS = {
            R.string.Audioplayer_1602308278_f13e959c45_title,
            R.string.Audioplayer_1602311363_f027702d91_title,
            R.string.Audioplayer_1602312660_4a5a1edddc_title,
            R.string.Audioplayer_1602313848_182696f13f_title,
            R.string.main_label_store
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        DetachingRecyclerView list = (DetachingRecyclerView) findViewById(R.id.main_list);
        // The column count comes from an integer resource, so resource qualifiers can change it
        // without code changes.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.main_column_count)));
        list.setAdapter(new ItemAdapter());
    }

    /**
     * Opens the item at the position: a player, or the store link after the players.
     */
    void openItem(int position) {
        // With four players, positions 0 to 3 start an activity. Position 4, the fifth and last
        // cell, fails 4 < 4 and goes to the store branch.
        if (position < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[position]));
        } else {
            new Googleplay_1602941221_5258880e9b().runIntent(this);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.label.setText(LABELS[position]);
        }

        @Override
        public int getItemCount() {
            // The count comes from LABELS, which is one longer than PLAYERS, so the store cell is
            // included.
            return LABELS.length;
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ItemHolder(View view) {
            super(view);
            // The root of main_item must itself be a TextView, or this cast throws when the holder
            // is created.
            label = (TextView) view;
            view.setOnClickListener(v -> {
                // The position is read at click time rather than at bind, so a recycled holder
                // opens its current item; NO_POSITION during a pending layout update drops the
                // click.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openItem(position);
                }
            });
        }
    }
}

/*
 * Builds the launcher grid from two parallel resource arrays and, on a tap, loads the tapped
 * entry's class by name through reflection. An Activity subclass is started with an explicit
 * intent; any other class is created through its public no-argument constructor and handed this
 * activity.
 */
package com.zenbevex.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: a grid of the entries of R.array.activity_000_classes. An entry that is a
 * screen opens it; any other runs its runIntent(Context).
 */
public class MainActivity extends AndromoActivity {
    private static final int MIN_COLUMNS = 2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);

        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View tile = LayoutInflater.from(MainActivity.this).inflate(R.layout.launcher_item, parent, false);
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the tile is clicked rather than captured at
                        // bind time, so a tile that has moved since binding opens its current
                        // entry.
                        open(classNames[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from classNames, so titles needs at least as many entries or
                // binding throws ArrayIndexOutOfBoundsException.
                return classNames.length;
            }
        });
    }

    void open(String className) {
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any failure to find, create or call the class is rethrown unchecked with the entry's
            // name, so a bad array entry crashes on the tap. This includes a missing
            // runIntent(Context) and an exception thrown inside runIntent, which arrives wrapped
            // in InvocationTargetException.
            throw new IllegalStateException("launcher entry " + className, e);
        }
    }
}

/*
 * Drives a vertical list of categories in which each row holds its own horizontal RecyclerView of
 * apps. Each bind of a category row creates a fresh inner AppAdapter that captures that row's
 * position as the category index. Each app click therefore carries both indexes without any
 * reference to the hosting activity. Clicks are not acted on here; they leave as the "ClickedApp"
 * local broadcast, and its receiver decides what to open. refreshData swaps the whole list and
 * redraws every row.
 */
package org.zalnono.avsv4.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zalnono.avsv4.R;
import org.zalnono.avsv4.model.AppModel;
import org.zalnono.avsv4.model.DataModel;

/**
 * The home screen: a row per category, its title above its apps. A click on an app sends the
 * local broadcast "ClickedApp" with "CategoryIndex" and "AppIndex", which MainActivity handles.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.CategoryHolder> {

    private final Context context;
    /**
     * Not final because refreshData replaces it; it must not be null, since getItemCount calls
     * size on it.
     */
    private ArrayList<DataModel> array_data;

    public HomeAdapter(Context context, ArrayList<DataModel> array_data) {
        this.context = context;
        this.array_data = array_data;
    }

    /**
     * Stores the caller's list itself, then redraws every row, because no finer change notice is
     * computed.
     */
    public void refreshData(ArrayList<DataModel> array_data) {
        this.array_data = array_data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        DataModel data = array_data.get(position);
        holder.txt_category.setText(data.getCategory());
        // A new inner adapter on every bind keeps recycled rows correct: a holder reused for
        // position 3 gets an adapter whose clicks report CategoryIndex 3.
        holder.recyclerView_apps.setAdapter(new AppAdapter(position, data.getApps()));
    }

    @Override
    public int getItemCount() {
        return array_data.size();
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        TextView txt_category;
        RecyclerView recyclerView_apps;

        CategoryHolder(View view) {
            super(view);
            txt_category = view.findViewById(R.id.txt_category);
            recyclerView_apps = view.findViewById(R.id.recyclerView_apps);
            // The layout manager is set once per holder, because it outlives the inner adapters
            // that each bind replaces.
            recyclerView_apps.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    private class AppAdapter extends RecyclerView.Adapter<AppHolder> {

        /**
         * The outer position at bind time, sent as CategoryIndex.
         */
        private final int index_category;
        private final ArrayList<AppModel> apps;

        AppAdapter(int index_category, ArrayList<AppModel> apps) {
            this.index_category = index_category;
            this.apps = apps;
        }

        @NonNull
        @Override
        public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AppHolder holder, int position) {
            AppModel app = apps.get(position);
            holder.txt_name.setText(app.getName());
            // Served apps have no icon, so this clears any icon left by a recycled holder instead
            // of showing the wrong one.
            holder.img_icon.setImageDrawable(app.getIcon());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("ClickedApp");
                    intent.putExtra("CategoryIndex", index_category);
                    // Read at click time rather than captured at bind time, so the index follows
                    // the holder's current position.
                    intent.putExtra("AppIndex", holder.getAdapterPosition());
                    // The broadcast stays inside the app process and reaches receivers registered
                    // on the same LocalBroadcastManager instance.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    /**
     * Static because it needs nothing from the outer adapter, unlike CategoryHolder, which uses
     * context.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        ImageView img_icon;
        TextView txt_name;

        AppHolder(View view) {
            super(view);
            img_icon = view.findViewById(R.id.img_icon);
            txt_name = view.findViewById(R.id.txt_name);
        }
    }
}

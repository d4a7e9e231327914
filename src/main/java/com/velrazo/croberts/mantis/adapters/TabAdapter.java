/*
 * Draws a row of tabs whose number is set directly with setCount, while titles, icons and the
 * context come from a TabProvider set as the listener. Each bind asks the provider for that tab's
 * content and marks the tab at selectedIndex by showing its selection indicator. A tap forwards
 * the position to onSelected and then rebinds all tabs. The adapter never changes selectedIndex
 * itself, so the highlight moves only when setSelectedIndex is called, for example from inside
 * onSelected, which runs before the rebind.
 */
package com.velrazo.croberts.mantis.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ThemeColors;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private int selectedIndex = 0;
    /**
     * Number of tabs to draw. It is independent of the provider, so it must only cover positions
     * that getTitle and getIcon can answer.
     */
    private int count = 0;
    private TabProvider listener;

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(view);
    }

    public void setListener(TabProvider listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(position);
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView iconView;
        private View selectionIndicator;

        public TabViewHolder(View view) {
            super(view);
            // findViewById returns null when the layout lacks the id, which is why nameView and
            // iconView are null-checked in bind.
            nameView = (TextView) view.findViewById(R.id.name);
            iconView = (ImageView) view.findViewById(R.id.icon);
            selectionIndicator = view.findViewById(R.id.selection_indicator);
        }

        public void bind(final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(position);
                    }

                    notifyDataSetChanged();
                }
            });

            // Stays null when there is no provider or when the provider returns a null context,
            // and in either case the selection styling below is skipped.
            Context context = null;
            if (listener != null) {
                context = listener.getContext();
                if (nameView != null) {
                    nameView.setText(listener.getTitle(position));
                }

                if (iconView != null) {
                    Drawable icon = listener.getIcon(position);
                    // A tab without an icon uses GONE, which removes the view from layout instead
                    // of leaving an empty gap.
                    if (icon == null) {
                        iconView.setVisibility(View.GONE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(icon);
                    }
                }
            }

            if(context != null) {
                // Both branches apply the same tint, so only the indicator's visibility tells the
                // selected tab apart. INVISIBLE keeps the indicator's space, so the tab does not
                // shift when the selection moves.
                if (selectedIndex == position) {
                    selectionIndicator.setVisibility(View.VISIBLE);
                    if (nameView != null) {
                        nameView.setTextColor(ThemeColors.getGrayIfLightTheme());
                    }
                    if (iconView != null) {
                        // MULTIPLY tints the icon's existing pixels by the theme color rather than
                        // painting over them.
                        iconView.setColorFilter(ThemeColors.getGrayIfLightTheme(), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    selectionIndicator.setVisibility(View.INVISIBLE);
                    if (nameView != null) {
                        nameView.setTextColor(ThemeColors.getGrayIfLightTheme());
                    }
                    if (iconView != null) {
                        iconView.setColorFilter(ThemeColors.getGrayIfLightTheme(), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    /**
     * Supplies each tab's content by position and receives taps. getContext is asked on every bind
     * to decide whether styling is applied.
     */
    public interface TabProvider {

        Context getContext();
        Drawable getIcon(int position);
        String getTitle(int position);
        void onSelected(int position);
    }
}

/*
 * Shows a set of selectable options whose titles, icons and tap handling come from an
 * OptionProvider. The adapter itself only tracks the row count, the selected position and which
 * rows are enabled; the provider supplies content and is told when an enabled row is tapped. All
 * rows share one layout, picked by viewType from four option layouts. A tap rebinds every row, but
 * the adapter never changes selected itself, so the highlight only moves when setSelected is
 * called, for example from the provider's onSelected.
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

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

  /**
   * Applies to every row; 1 to 3 pick the matching layout and any other value falls back to the
   * four-option layout.
   */
  private int viewType = 1;
  private int count = 0;
  /**
   * Flags for positions 0 to 3, all enabled at start; a disabled row ignores taps and is drawn at
   * 20% opacity.
   */
  private boolean[] enabled = new boolean[] {true, true, true, true};
  /**
   * Position drawn with the red highlight; taps do not change it.
   */
  private int selected = 0;
  private OptionProvider provider;

  public int getSelected() {
    return selected;
  }

  public class OptionViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private ImageView icon;
    private View view;

    public OptionViewHolder(View itemView) {
      super(itemView);
      view = itemView;
      title = itemView.findViewById(R.id.name);
      icon = itemView.findViewById(R.id.icon);
    }

    public void bind(final int position) {

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Disabled rows neither notify the provider nor rebind.
          if (!enabled[position]) return;
          if (provider != null) provider.onSelected(position);
          notifyDataSetChanged();
        }
      });

      // Colours need a context, so without a provider the row keeps its layout colours and gets no
      // highlight.
      Context context = null;

      if (provider != null) {

        context = provider.getContext();

        if (title != null) title.setText(provider.getTitle(position));
        if (icon != null) {
          Drawable drawable = provider.getIcon(position);
          // A null icon from the provider hides the icon view.
          if (drawable == null) {
            icon.setVisibility(View.GONE);
          } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(drawable);
          }
        }
      }

      if (context != null) {

        if (selected == position) {
          itemView.setBackgroundColor(context.getResources().getColor(R.color.mantisRed));
          if (title != null) title.setTextColor(context.getResources().getColor(R.color.white));
          if (icon != null)
            icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
          itemView.setBackgroundColor(context.getResources().getColor(R.color.cellGray));
          if (title != null) title.setTextColor(context.getResources().getColor(R.color.gray));
          if (icon != null)
            icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.gray), PorterDuff.Mode.MULTIPLY);
        }

        if (!enabled[position]) {
          view.setAlpha((float) 0.2);
        }
      }
    }
  }

  @Override
  public void onBindViewHolder(OptionViewHolder viewHolder, int i) {
    viewHolder.bind(i);
  }

  @Override
  public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    if (i == 1) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_option_one, viewGroup, false);
      return new OptionViewHolder(view);
    } else if (i == 2) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_option_two, viewGroup, false);
      return new OptionViewHolder(view);
    } else if (i == 3) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_option_three, viewGroup, false);
      return new OptionViewHolder(view);
    } else {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_option_four, viewGroup, false);
      return new OptionViewHolder(view);
    }
  }

  public void setProvider(OptionProvider provider) {
    this.provider = provider;
  }

  /**
   * Changes only the stored index; call refresh to redraw.
   */
  public void setSelected(int selected) {
    this.selected = selected;
  }

  /**
   * Rebinds every row, so titles, icons and the selection are read again from the provider.
   */
  public void refresh() {
    notifyDataSetChanged();
  }

  /**
   * Sets the number of rows; nothing is rebound until refresh or a tap.
   */
  public void setCount(int count) {
    this.count = count;
  }

  public void setViewType(int viewType) {
    this.viewType = viewType;
  }

  @Override
  public int getItemCount() {
    return count;
  }

  @Override
  public int getItemViewType(int position) {
    return viewType;
  }

  public static interface OptionProvider {
    Context getContext();
    String getTitle(int i);
    Drawable getIcon(int i);
    void onSelected(int i);
  }
}

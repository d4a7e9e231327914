/*
 * Draws a row of page dots, one per page, where the dot at selectedIndex shows a selected marker
 * instead of the plain page view. setCount sets how many dots exist and setSelectedIndex moves the
 * marker and redraws.
 */
package com.velrazo.croberts.mantis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.shotgun.R;

public class PageIndexAdapter extends RecyclerView.Adapter<PageIndexAdapter.PageIndexViewHolder> {
  
  public class PageIndexViewHolder extends RecyclerView.ViewHolder {
    
    private View page;
    private View selectedMarker;
    
    public PageIndexViewHolder(View itemView) {
      super(itemView);
      page = itemView.findViewById(R.id.page);
      selectedMarker = itemView.findViewById(R.id.page_selected);
    }
    
    public void bind(boolean isSelectedPage) {
      if (isSelectedPage) {
        page.setVisibility(View.GONE);
        selectedMarker.setVisibility(View.VISIBLE);
      } else {
        page.setVisibility(View.VISIBLE);
        selectedMarker.setVisibility(View.GONE);
      }
    }
    
  }
  
  private int selectedIndex = 0;
  private int count = 0;
  
  /**
   * Does not notify; the new count appears at the next full rebind, such as setSelectedIndex.
   */
  public void setCount(int count) {
    this.count = count;
  }
  
  @Override
  public int getItemCount() {
    return count;
  }
  
  @Override
  public void onBindViewHolder(PageIndexViewHolder pageIndexViewHolder, int i) {
    pageIndexViewHolder.bind(i == selectedIndex);
  }
  
  @Override
  public PageIndexViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View view = LayoutInflater
        .from(viewGroup.getContext())
        .inflate(R.layout.item_page_index, viewGroup, false);
    return new PageIndexViewHolder(view);
  }
  
  /**
   * Rebinds all dots, so the old marker turns back into a plain dot; an index outside 0 to count-1
   * leaves no dot marked.
   */
  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
    notifyDataSetChanged();
  }
}

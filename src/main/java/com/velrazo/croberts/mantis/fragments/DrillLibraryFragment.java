/*
 * Shows drills in a one-column list where the user taps a drill to add it to or remove it from the
 * shared DrillLibrary instance. loadDrills fills the flat items list once, from a popular-drills
 * fetch, from the library's own drills, or, for the recent library, from every drill grouped into
 * fixed categories under header items. The adapter reads items directly: an item with a non-null
 * headerTitle is a header row, and any other item is a drill row dimmed when the drill is not in
 * the library. The resumed flag limits refreshIfResumed to the time between onResume and onPause.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.DrillLibrary;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class DrillLibraryFragment extends Fragment
{
	private String tag =  "DrillLibraryFragment";
	/**
	 * Headers and drills in display order; the adapter's positions index straight into this list.
	 */
	private ArrayList<LibraryItem> items = new ArrayList<>();
	private LibraryAdapter adapter = new LibraryAdapter();
	private boolean groupByCategory;
	private boolean resumed = false;

	public class LibraryItem
	{
		/**
		 * Non-null only for header items; getItemViewType uses it to tell headers from drills.
		 */
		private String headerTitle;
		private Drill drill;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
	}

	/**
	 * Refreshes the library adapter so the new drill state might show up
	 */
	public void refreshIfResumed()
	{
		// Rebinds every row so the alpha reflects the library's current contents.
		if (resumed)
			adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_drill_library, container, false);

		// Set up the recycler view
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.drills);
		RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;

	}

	/**
	 * Populate the local list with either custom items, or drills with categories
	 */
	public void populateItems(ArrayList<Drill> customDrills)
	{
		// groupByCategory is set only by loadDrills for the recent library, and in that case
		// customDrills is not read.
		if (groupByCategory)
		{
			// Generate categories
			ArrayList<Drill> warmupDrills = new ArrayList<>();
			ArrayList<Drill> mobilityDrills = new ArrayList<>();
			ArrayList<Drill> precisionDrills = new ArrayList<>();
			ArrayList<Drill> powerDrills = new ArrayList<>();

			for (Drill d : Drill.getAll())
			{
				// Drills are placed into categories by fixed ids; any id not listed here is left
				// out of the grouped list.
				switch (d.id)
				{
					case 0:
					case 1:
						warmupDrills.add(d);
						break;
					case 2:
					case 3:
						mobilityDrills.add(d);
						break;
					case 7:
					case 8:
					case 9:
						precisionDrills.add(d);
						break;
					case 13:
					case 14:
						powerDrills.add(d);
					default:
						// Ignore
						break;
				}
			}

			// Add to the library with categories enabled
			ArrayList<ArrayList<Drill>> categories = new ArrayList<>();
			categories.add(warmupDrills);
			categories.add(mobilityDrills);
			categories.add(precisionDrills);
			categories.add(powerDrills);

			// Index i picks both the category list and its title, so the two orders must match.
			for (int i = 0; i < categories.size(); i++)
			{
				ArrayList<Drill> category = categories.get(i);

				// Header
				LibraryItem item = new LibraryItem();
				// Each category starts with its own header item, titled by its category.
				item.headerTitle = new String[]{"Warm-up", "Mobility", "Precision", "Power"}[i];
				// Items are appended; loadDrills only calls this while items is empty.
				items.add(item);

				for (Drill d : category)
				{
					item = new LibraryItem();
					item.drill = d;
					items.add(item);
				}
			}
		}
		else
		{
			for (Drill d : customDrills)
			{
				LibraryItem item = new LibraryItem();
				item.drill = d;
				items.add(item);
			}
		}

		Activity activity = getActivity();

		if (activity == null)
			return;

		// Posted so the adapter is notified on the UI thread, whichever thread calls this method;
		// without an activity, the notification is skipped.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void loadDrills(DrillLibrary parentLibrary)
	{
		// Once items holds anything, later calls keep the existing list.
		if (items.size() > 0)
			return;

		if (parentLibrary.isPopular())
		{
			parentLibrary.isPopular();
			// Popular drills arrive through a callback, which then fills the list.
			DrillLibrary.fetchPopularDrills(new DrillLibrary.PopularCallback()
			{
				@Override
				public void onLoaded(ArrayList<Drill> drills)
				{
					populateItems(drills);
				}
			});
		}
		else if (parentLibrary.isRecent())
		{
			groupByCategory = parentLibrary.isRecent();
			populateItems(null);
		}
		else
		{
			populateItems(parentLibrary.getDrills());
		}
	}

	public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;

			// View type 0 is a drill row and 1 is a header, matching getItemViewType.
			if (viewType == 0)
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_row, parent, false);
				return new DrillViewHolder(view);
			}
			else
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_header, parent, false);
				return new HeaderViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			LibraryItem item = items.get(position);

			if (getItemViewType(position) == 1)
				((HeaderViewHolder) holder).bindHeader(item.headerTitle);
			else
				((DrillViewHolder) holder).bindItem(item);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			if (items.get(position).headerTitle != null)
				return 1;
			else
				return 0;
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			private TextView titleView;

			public HeaderViewHolder(View view)
			{
				super(view);
				titleView = (TextView) view.findViewById(R.id.name);
			}

			public void bindHeader(String title)
			{
				titleView.setText(title);
			}
		}

		public class DrillViewHolder extends RecyclerView.ViewHolder
		{
			private TextView titleView, descriptionView;
			private View containerView;

			public DrillViewHolder(View view)
			{
				super(view);
				titleView = (TextView) view.findViewById(R.id.name);
				descriptionView = (TextView) view.findViewById(R.id.description);
				containerView = view.findViewById(R.id.container);
			}

			public void bindItem(final LibraryItem item)
			{
				final Drill drill = item.drill;
				ChallengeManager.isActive();
				titleView.setText(drill.getName());
				descriptionView.setText("A Brief Description");

				// Drills in the library show at full opacity and the others at 40%.
				if (DrillLibrary.getInstance().containsDrill(drill.id))
					containerView.setAlpha(1);
				else
					containerView.setAlpha(0.4f);

				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						DrillLibrary.getInstance().toggleDrill(drill);

						// If all drills were removed, cancel this selection
						if (DrillLibrary.getInstance().getDrills().size() == 0)
							DrillLibrary.getInstance().toggleDrill(drill);
						else
						{
							// LibraryItem does not override equals, so indexOf finds this exact
							// item and only its row is redrawn.
							int position = items.indexOf(item);
							Logger.logDebug(tag, "position: " + position);
							adapter.notifyItemChanged(position);
						}
					}
				});
			}
		}
	}
}

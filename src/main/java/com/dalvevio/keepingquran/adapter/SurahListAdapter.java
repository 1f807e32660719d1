/*
 * Feeds a RecyclerView from a list of SurhListe entries, and each entry's kind picks its row
 * layout. Kind 0 uses the juz layout, which shows name and page; any other kind uses the verse
 * layout, which shows index, name and page. getItemViewType, createItemViewHolder and bindItem all
 * follow that 0 versus non-zero split, and bindItem casts the holder to match. A tap on either row
 * type sends the entry's page number, not its adapter position, to the registered
 * OnItemClickListener.
 */
package com.dalvevio.keepingquran.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.keepingquran.R;

import java.util.ArrayList;

/*
 * adapter for Surah list 
 * 
 */
public class SurahListAdapter extends RecyclerView.Adapter<SurahListAdapter.ItemViewHolder> {
    
	/**
	 * Common base so one adapter can hold both row holders.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public ItemViewHolder(View itemView) {
			super(itemView);
		}
	}

    /**
     * Inner rather than static because onClick reads the adapter's items and itemClickListener.
     */
    public class JuzViewHolder extends ItemViewHolder implements View.OnClickListener {
		public final TextView nameView;
		final TextView countView;

		public JuzViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.text3);
			countView = (TextView) itemView.findViewById(R.id.text1);
			itemView.setOnClickListener(this);
		}

        @Override
        public void onClick(View v) {
            // The value passed on as position is the tapped entry's page, looked up through the
            // holder's current adapter position.
            int position = items.get(getAdapterPosition()).page;
            itemClickListener.onItemClick(v, position);
        }
	}

	public class VerseViewHolder extends ItemViewHolder implements View.OnClickListener {
		public final TextView numberView;
		final TextView nameView;
		final TextView pageView;

        public VerseViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(R.id.text4);
            nameView = (TextView) itemView.findViewById(R.id.text3);
            pageView = (TextView) itemView.findViewById(R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = items.get(getAdapterPosition()).page;
            itemClickListener.onItemClick(v, position);
        }
	}

	/**
	 * Set through setOnItemClickListener; both onClick methods call it directly, so it must be set
	 * before rows are tapped.
	 */
	private OnItemClickListener itemClickListener;
	private final ArrayList<SurhListe> items;

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the other methods never read items in that case.
		return items == null ? 0 : items.size();
	}

	public SurahListAdapter(ArrayList<SurhListe> list) {
		// Keeps the caller's list itself, so later changes to that list show once the adapter is
		// notified.
		items = list;
	}

	public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Mirrors getItemViewType: any non-zero type gets the verse layout.
		if (viewType != 0) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.simple_list_item_2, parent, false);
			return new VerseViewHolder(v);
		}
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.simple_list_juz, parent, false);
		return new JuzViewHolder(v);
	}

	public void bindItem(ItemViewHolder holder, int position) {
		// The casts hold because createItemViewHolder built the holder for this same view type.
		if (getItemViewType(position) != 0) {
			((VerseViewHolder) holder).numberView.setText(
					String.valueOf(items.get(position).index));
			((VerseViewHolder) holder).nameView
					.setText(items.get(position).name);
			((VerseViewHolder) holder).pageView.setText(
					String.valueOf(items.get(position).page));
		} else {
			((JuzViewHolder) holder).nameView
					.setText(items.get(position).name);
			((JuzViewHolder) holder).countView.setText(
					String.valueOf(items.get(position).page));
		}
	}

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;

    }

   public interface OnItemClickListener{
	   public void onItemClick(View v, int position);
   }
   
	@Override
	public int getItemViewType(int position) {
		// Every non-zero kind collapses to type 1, so kind 1 and kind 2 share the verse layout.
		if (items.get(position).kind == 0) {
			return 0;
		}
		return 1;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindItem(holder, position);

	}

}

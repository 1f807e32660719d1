/*
 * Builds a row of image buttons in code: a fixed close button made in the constructor, plus one
 * button per item added by setItems. open and close switch the item buttons and the whole row
 * together. The public opened flag records which of the two was called last. Clicks go to a single
 * listener, which may be absent.
 */
package com.dalvevio.keepingquran.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A centre button with item buttons beside it. An item reports its id; the centre button closing
 * the menu reports the menu's own id.
 */
public class SatelliteMenu extends LinearLayout {

	public interface SatelliteItemClickListener {
		void onItemClicked(int id);

		void onItemLongClicked(int id);
	}

	/**
	 * Public, but written only by open and close; setting it directly makes the centre button take
	 * the other branch.
	 */
	public boolean opened;
	private SatelliteItemClickListener listener;
	private final List<View> itemButtons = new ArrayList<>();

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		ImageButton centre = new ImageButton(context);
		centre.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		centre.setContentDescription("close");
		centre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close hides the whole row, centre button included, so a caller must call open to
				// show the menu again.
				if (opened) {
					close();
					if (listener != null) {
						// This is the menu view's own id, which is View.NO_ID when none was set.
						listener.onItemClicked(getId());
					}
				} else {
					open();
				}
			}
		});
		addView(centre);
	}

	public void setItems(List<SatelliteItem> items) {
		// Each call appends new buttons after the existing ones; nothing is removed.
		for (final SatelliteItem item : items) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(item.drawable);
			// New buttons start hidden even while the menu is open, and only appear at the next
			// open.
			button.setVisibility(GONE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (listener != null) {
						listener.onItemClicked(item.id);
					}
				}
			});
			button.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						listener.onItemLongClicked(item.id);
					}
					// Consuming the long press keeps the plain click, and with it close, from
					// firing afterwards.
					return true;
				}
			});
			itemButtons.add(button);
			addView(button);
		}
	}

	public void setOnItemClickedListener(SatelliteItemClickListener listener) {
		this.listener = listener;
	}

	public void open() {
		opened = true;
		setVisibility(VISIBLE);
		for (View button : itemButtons) {
			button.setVisibility(VISIBLE);
		}
	}

	/**
	 * Hides the items and the menu.
	 */
	public void close() {
		opened = false;
		for (View button : itemButtons) {
			button.setVisibility(GONE);
		}
		setVisibility(GONE);
	}
}

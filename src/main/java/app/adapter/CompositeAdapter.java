/*
 * Combines several ListAdapters into one list. Each row position is walked through the pieces in
 * the order they were added, subtracting each piece's count until the position falls inside one;
 * the request is then forwarded with that local position. View types are renumbered by adding the
 * type counts of earlier pieces, so types from different pieces never collide. A single observer
 * is registered on every added piece and relays its change and invalidation notices to this
 * adapter's own observers.
 */
package app.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import app.list.adapter.ViewListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a sequence of views and adapters as the rows of one ListView.
 */
public class CompositeAdapter extends BaseAdapter {

	/**
	 * Pieces in display order; this order alone decides which rows each piece occupies.
	 */
	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	/**
	 * One instance is shared by all pieces, so a change in any piece refreshes a list attached to
	 * the composite.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	/**
	 * Adds a view as a single row that cannot be clicked.
	 */
	public void addView(View view) {
		List<View> views = new ArrayList<View>(1);
		views.add(view);
		addAdapter(new ViewListAdapter(views));
	}

	/**
	 * @return The adapter that supplies the row at this position.
	 */
	public ListAdapter getAdapterAt(int position) {
		// Example with pieces of sizes 3 and 5 and position 4: 4 is not below 3, so position
		// becomes 1, which is below 5, and the second piece is returned. A position at or past the
		// total count returns null.
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece;
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter piece : pieces) {
			total += piece.getCount();
		}
		return total;
	}

	/**
	 * @return The row's position inside the adapter that supplies it.
	 */
	private int positionInAdapter(int position) {
		// The same walk as getAdapterAt, returning the reduced position instead; the two must walk
		// identically so the piece and its local index agree. For position 4 in the example above
		// this returns 1.
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				break;
			}
			position -= size;
		}
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getAdapterAt(position).getItem(positionInAdapter(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are composite positions, so a row's id shifts when an earlier piece grows or
		// shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdapterAt(position).getView(positionInAdapter(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (ListAdapter piece : pieces) {
			total += piece.getViewTypeCount();
		}
		// ListView needs at least one view type, so an empty composite still reports 1.
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		// Example: piece A has 2 types and piece B has 3; a row of B with local type 1 becomes 2 +
		// 1 = 3. Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted so ListView
		// still skips recycling them.
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, so each piece's own answer is
		// used.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getAdapterAt(position).isEnabled(positionInAdapter(position));
	}
}

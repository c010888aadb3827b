package app.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Holds one prebuilt view per row. A null slot is filled by createItemView on first display and
 * then cached.
 */
public class ViewListAdapter extends BaseAdapter {

	private List<View> views = null;
	
	public ViewListAdapter(List<View> views) {
		this.views = views;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// Each position has its own view type, so the list never hands one row's view to another.
		// getViewTypeCount keeps this in step.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the cached view for this position is returned.
		View rowView = views.get(position);

		if (rowView == null) {
			rowView = createItemView(position, parent);
			views.set(position, rowView);
		}
		
		return rowView;
	}
	
	/**
	 * Child classes should subclass this and create view appropriate
	 * to the position.
	 * 
	 * @param pos The position number of the item to be viewed.
	 * @param viewGroup The parent ViewGroup pointer.
	 * 
	 * @return The View.
	 */
	protected View createItemView(int pos, ViewGroup viewGroup) {
		// The base version returns null, so a null slot stays null unless a subclass overrides
		// this.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return this.getCount();
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// No row can be clicked, which matches areAllItemsEnabled returning false.
		return false;
	}
}

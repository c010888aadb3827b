/*
 * Shows strings as HTML-rendered rows, each with a check box. A separate list of checked strings
 * decides each box's state when a row is bound. Clicking a box reports the change to a
 * SelectionListener but does not alter the checked list; updated lists come back through setLists.
 * clearAll and removeChecked also remove the affected words from the activity's BookmarkStore.
 */
package app.list.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.store.BookmarkStore;
import com.fenvezo.android.wordweb.R;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectableListAdapter extends ArrayAdapter<String> implements android.view.View.OnClickListener {
	
	public static class CheckRowHolder {
	  TextView label;
	  CheckBox checkBox;
	}
	
	public static interface SelectionListener {
		public void onItemChecked(String text);
		public void onItemUnchecked(String text);
	}

	private SelectionListener listener;
	
	private final LayoutInflater inflater;
	private BookmarkStore bookmarkStore;
	/**
	 * Membership is tested with List.contains, so rows are matched by string equality and
	 * duplicate strings share one checked state.
	 */
	private List<String> checkedItems;
	/**
	 * Starts as the list given to the superclass. getCount and getItem read this field, so
	 * setLists can swap it for another list.
	 */
	private List<String> items;
	
	public SelectableListAdapter(WordWebBaseActivity context, int resource,
								 int textViewResourceId, List<String> objects,
								 SelectionListener sl) {
		super(context, resource, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bookmarkStore = context.getBookmarkStore();
		this.listener = sl;
		checkedItems = new ArrayList<String>();
		items = objects;
	}

	private boolean isSelected(String text) {
		return checkedItems.contains(text);
	}
	
	/**
	 * Each word's bookmark is removed before the list is emptied in place.
	 */
	public void clearAll() {
		for (String word : items) {
			bookmarkStore.removeBookmark(word);
		}
		items.clear();
	}
	
	/**
	 * One occurrence is dropped from items for each checked word, and then the checked list is
	 * emptied.
	 */
	public void removeChecked() {
		for (String word : checkedItems) {
			items.remove(word);
			bookmarkStore.removeBookmark(word);
		}
		checkedItems.clear();
	}
	
	public void setLists(List<String> mainList, List<String> selectedList) {
		items = mainList;
		checkedItems  = selectedList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String rowItem = getItem(position);
		CheckRowHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.checkableRow, parent, false);
			
			viewHolder = new CheckRowHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.checkableRowText);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkableRowBox);
			convertView.setTag(viewHolder);
		} else {
		    viewHolder = (CheckRowHolder) convertView.getTag();
		}
		        
		viewHolder.checkBox.setChecked(isSelected(rowItem));
		// The row's text is stored on the box's tag and reset on every bind, because the view may
		// be recycled for another row.
		viewHolder.checkBox.setTag(rowItem);
		viewHolder.checkBox.setOnClickListener(this);
		viewHolder.label.setText(Html.fromHtml(rowItem));
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		if (v instanceof CheckBox) {
			CheckBox checkBox = (CheckBox)v;
			String text = (String) checkBox.getTag();
			
			if (listener != null) {
				// The listener hears only a change from the recorded state. Checking a word
				// already in checkedItems, or unchecking one that is not in it, stays silent.
				if (checkBox.isChecked()) {
					if (!isSelected(text)) {
						listener.onItemChecked(text);
					}
				} else {
					if (isSelected(text)) {
						listener.onItemUnchecked(text);
					}
				}
			}
		}
	}

}

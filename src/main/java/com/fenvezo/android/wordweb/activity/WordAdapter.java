/*
 * Shows each Reference as a row with its title and a checkbox, and tracks in checkedItems the
 * references the user has ticked. Rows are recycled through a holder kept in the row's tag; each
 * checkbox's tag holds the Reference of its current row, and the adapter itself is the click
 * listener that adds or removes that Reference. deleteChecked removes every ticked reference from
 * the repository and the list, then clears the selection.
 */
package com.fenvezo.android.wordweb.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import model.Reference;
import com.fenvezo.android.wordweb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable list of the online references, used to delete references
 */
public class WordAdapter extends ArrayAdapter<Reference> implements View.OnClickListener {

	/**
	 * Cached in the row's tag so a recycled row skips the view lookups.
	 */
	private static class CheckRowHolder {
	  TextView label;
	  CheckBox checkBox;
	}

	private final LayoutInflater inflater;
	private final List<Reference> checkedItems;

	public WordAdapter(Context context, int resource, int textViewResourceId, List<Reference> objects) {
		super(context, resource, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedItems = new ArrayList<Reference>();
	}

	/**
	 * Deletes the checked references, returns false if none is checked
	 */
	public boolean deleteChecked() {
		// An empty selection changes nothing and returns false, so the caller can tell that
		// nothing was ticked.
		if (checkedItems.isEmpty()) {
			return false;
		}
		for (Reference ref : checkedItems) {
			WordWebBaseActivity.referenceRepository.deleteEngine(ref);
			// ArrayAdapter.remove also takes the row out of the displayed list.
			remove(ref);
		}
		checkedItems.clear();
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Reference rowItem = getItem(position);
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

		// The checked state comes from checkedItems, not from the recycled view, so a reused row
		// shows its new item's state.
		viewHolder.checkBox.setChecked(checkedItems.contains(rowItem));
		// The tag is reset on every bind, so a click acts on the row's current Reference.
		viewHolder.checkBox.setTag(rowItem);
		viewHolder.checkBox.setOnClickListener(this);
		viewHolder.label.setText(rowItem.getTitle());

		return convertView;
	}

	@Override
	public void onClick(View v) {
		CheckBox checkBox = (CheckBox) v;
		Reference ref = (Reference) checkBox.getTag();

		// isChecked already reflects the state after the click.
		if (checkBox.isChecked()) {
			checkedItems.add(ref);
		} else {
			checkedItems.remove(ref);
		}
	}

}

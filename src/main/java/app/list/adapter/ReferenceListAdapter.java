/*
 * Shows a list of Reference entries as text rows. Two fixed titles, "Reference apps" and "Online
 * references", are drawn as section headings, and every other title is drawn as an indented item.
 * isEnabled uses the same title test so that heading rows cannot be clicked.
 */
package app.list.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.licence.UiUtil;
import model.Reference;
import com.fenvezo.android.wordweb.R;

import java.util.List;

public class ReferenceListAdapter extends BaseAdapter {

	public static class HeadingRowHolder {
	  TextView label;
	}

	private final LayoutInflater inflater;
	/**
	 * May be null; getCount then reports 0 and getItem returns null.
	 */
	private List<Reference> entries = null;
	
	public ReferenceListAdapter(Context context, List<Reference> entries) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.entries = entries;
	}
	
	@Override
	public int getCount() {
		return (entries != null) ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (entries != null) ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    HeadingRowHolder viewHolder;
	    Reference rowItem = (Reference) getItem(position);
	    
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.referenceRow, parent, false);
			
			viewHolder = new HeadingRowHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.referenceText);
			convertView.setTag(viewHolder);
		} else {
		    // A recycled view already carries its holder in its tag, so findViewById is not
		    // repeated.
		    viewHolder = (HeadingRowHolder) convertView.getTag();
		}
		
		// A null item or a null title leaves a recycled row showing whatever it held before.
		if (rowItem == null) {
			return convertView;
		}
		
		String entry = rowItem.getTitle();	
		if (entry == null) {
			return convertView;
		}
		
		boolean header = entry.equals("Reference apps") 
					|| entry.equals("Online references");

		// Headings get bold text, alpha 0.54, 16dp left padding and 6dp top padding. Items get
		// normal text, alpha 0.87, 26dp left padding and no top padding. Every style is set on
		// each bind because the view may have been used for the other kind of row.
		viewHolder.label.setTypeface(null, (header ? Typeface.BOLD : Typeface.NORMAL));
		viewHolder.label.setAlpha((float) (header ? 0.54 : 0.87));

		final int indentLevel = (header ? 16 : 26);
		final int paddingTop = (header ? 6 : 0);
		viewHolder.label.setPadding(UiUtil.dpToPx(convertView.getContext(), indentLevel),
						            UiUtil.dpToPx(convertView.getContext(), paddingTop),
						            0, 0);
		
		viewHolder.label.setText(entry);				
		return convertView;
	}

	// Don't allow headers to be clickable/touchable
	@Override
	public boolean isEnabled(int position) {
		Reference ref = (Reference) getItem(position);
		String entry = ref.getTitle();
		
		if (entry == null) {
			return false;
		}
		
		return !(entry.equals("Reference apps") || entry.equals("Online references"));
	}

}

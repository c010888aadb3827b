/*
 * Renders string rows in a text size taken from the saved search options. Size and padding are set
 * only when a row view is inflated, so recycled rows keep the values read at that time.
 */
package app.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.dictionary.SettingsStore;
import com.fenvezo.android.wordweb.R;

import java.util.List;

/**
 * A View List Adapter that displays rows containing text strings
 * (normally words) that are rendered with a chosen point-size.
 *
 */
public class SizedWordListAdapter extends ArrayAdapter<String> {
	
	private static class SizedRowHolder {
		TextView label;
	}
	
	private final LayoutInflater inflater;
	private SettingsStore settings;

	public SizedWordListAdapter(Context context, List<String> objects) {
		super(context, R.layout.sizedWordRow, R.id.wordText, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settings = SettingsStore.getInstance();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    SizedRowHolder viewHolder;
	    String rowItem = getItem(position);
	    
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sizedWordRow, parent, false);
			
			viewHolder = new SizedRowHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.wordText);

			int rowSize = 
				settings.loadSearchOptions().getWordListRowSize();
			// With a row size of 6 and a density of 2, the text is 16sp and padding is 6/3+2 =
			// 4dp. That gives vertical padding of (int)(8.5) = 8px and left padding of (int)(6.5)
			// = 6px; adding 0.5 rounds to the nearest pixel.
			int pointSize = rowSize + 10;
			int padding = (((pointSize - 10) / 3) + 2);

			viewHolder.label.setTextSize(pointSize);
			float density = convertView.
				getContext().getResources().getDisplayMetrics().density;
			int verticalPadding = (int)(padding * density + 0.5f);
			int leftPadding = (int)(3 * density + 0.5f);
			
			viewHolder.label.setPadding(leftPadding, verticalPadding, 0, verticalPadding);
			convertView.setTag(viewHolder);
		} else {
		    // Reuses the holder, and with it the sizing applied at inflation.
		    viewHolder = (SizedRowHolder) convertView.getTag();
		}
		        
		viewHolder.label.setText(rowItem);
				
		return convertView;
	}

}

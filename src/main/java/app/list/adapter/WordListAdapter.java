/*
 * Shows plain strings in rows inflated from the wordRow layout. Recycled rows and their
 * TextRowHolder are reused, so each bind only sets the label text.
 */
package app.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvezo.android.wordweb.R;

import java.util.List;

public class WordListAdapter extends ArrayAdapter<String> {

	public static class TextRowHolder {
	  TextView label;
	}
	
	private final LayoutInflater inflater;
	
	public WordListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		// The resource ids are passed to the superclass, but getView always inflates
		// R.layout.wordRow and fills R.id.wordRowText.
		super(context, resource, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextRowHolder viewHolder;
	    String rowItem = getItem(position);
	    
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wordRow, parent, false);
			
			viewHolder = new TextRowHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.wordRowText);
			convertView.setTag(viewHolder);
		} else {
		    // A recycled view already holds the TextRowHolder it got at inflation.
		    viewHolder = (TextRowHolder) convertView.getTag();
		}
		        
		viewHolder.label.setText(rowItem);
				
		return convertView;
	}

}

/*
 * Builds HTML-rendered rows for search results held as WordEntry objects. Type 2 entries get a
 * bold question mark in front, type 0 entries get the part matching the query bolded, and other
 * types show the row's icon. When DictionaryDatabase.flagged is set, a row whose word has a sound
 * id shows a speak button. Clicking that button looks the sound up again and plays it through
 * SoundPlayer.
 */
package app.list.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.dictionary.SoundPlayer;
import model.WordEntry;
import com.fenvezo.android.wordweb.R;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.List;

public class ResultsAdapter extends ArrayAdapter<WordEntry> implements
										android.view.View.OnClickListener {

	public static class ResultRowHolder {
	  TextView text;
	  ImageView icon;
	  Button speakButton;
	}
	
	private String query = "";
	private final LayoutInflater inflater;
	
	public ResultsAdapter(Context context, int resource,
			int textViewResourceId, List<WordEntry> results, String query) {
		super(context, resource, textViewResourceId, results);
		this.inflater = (LayoutInflater) context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Normalized once here, so every row compares the query with normalize(definition) in the
		// same form.
		query = DictionaryDatabase.normalize(query);
		this.query = query;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= getCount()) {
			return convertView;
		}
		WordEntry rowItem = getItem(position);
		// A new row is inflated on each call; convertView is returned unchanged only for a
		// position past the end.
		convertView = inflater.inflate(R.layout.resultRow,
										parent, false);

		ResultRowHolder viewHolder = new ResultRowHolder();
		viewHolder.text = (TextView) convertView.findViewById(R.id.wordText);
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.resultIcon);
		
		if (DictionaryDatabase.flagged) {
			viewHolder.speakButton = (Button) convertView.findViewById(R.id.speakButton);
			
			// Bold tags are stripped so that the sound lookup sees the plain word.
			final String word = rowItem.getWord()
									.replace("<b>", "").
									replace("</b>", "");
			int sound = DictionaryDatabase.getInstance().getSoundId(word, true);
			
			// A sound id of 0 is treated as no sound, and the button is hidden.
			if (sound != 0) {
				viewHolder.speakButton.setText(Html.fromHtml("\u266c"));
				viewHolder.speakButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.speakButton.setVisibility(View.GONE);
			}
		}
		convertView.setTag(viewHolder);
		
		String definition = rowItem.getWord();			
		if (rowItem.getType() == 2) {
			
			viewHolder.icon.setVisibility(View.GONE);
			definition = "&nbsp;<b>?</b> " + definition;						

		} else if (rowItem.getType() == 0) {
			viewHolder.icon.setVisibility(View.GONE);

			try {
				int indx = 0;
				String test = DictionaryDatabase.normalize(definition);
				String query = this.query;
				indx = test.indexOf(query);
	
				// Length of the common prefix, or -1 when the first letters differ
				int i = 0;
				while (i < query.length() && i < test.length()) {
					if (test.charAt(i) == query.charAt(i)) {
						i++;
						continue;
					}
					if (i == 0) {
						i = -1;
					}
					break;
				}
				
				// A shared prefix, even an empty one, means bolding starts at 0 and runs for i
				// characters. When the first letters differ, i is reset to 0 and indx keeps the
				// indexOf result.
				if (i >= 0) {
					indx = 0;
				} else {
					i = 0;
				}
	
				// The walk stops just after the i-th letter or digit, so other characters inside
				// the prefix, such as spaces, fall inside the bold span.
				if (definition.length() != test.length()) {
					// Map the prefix length back onto the original text,
					// counting only letters and digits
					int pos = 0;
					int count = 0;
					
					while (count < i) {
						char ch = definition.charAt(pos);
						pos++;
						if (Character.isLetterOrDigit(ch)) {
							++count;
						}
					}
					i = pos;
				}
	
				// For query "run" and the word "running", with the normalized form unchanged, i is
				// 3 and indx is 0, giving "<b>run</b>ning". The end index adds 3 for the "<b>"
				// already inserted.
				if (indx < i) {					
					definition = (new StringBuilder(definition)).insert(indx, "<b>").insert(i + 3, "</b>").toString();
					
				}
			} catch (Exception e) {
				// Leave the text without highlighting
			}

		} else {
			viewHolder.icon.setVisibility(View.VISIBLE);
		}
		viewHolder.text.setText(Html.fromHtml(definition));
		
		// speakButton is looked up only under this same flag, so the guard keeps it from being
		// null here.
		if (DictionaryDatabase.flagged) {
			viewHolder.speakButton.setTag(rowItem);
			viewHolder.speakButton.setOnClickListener(this);
		}

		return convertView;
	}	

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The tag is the row's WordEntry, set in getView.
		WordEntry entry = (WordEntry) v.getTag();
		
		final String word = entry.getWord().replace("<b>", "").replace("</b>", "");
		final int soundId = DictionaryDatabase.getInstance().getSoundId(word, true);
		SoundPlayer.playSound(v.getContext(), soundId);
	}

}

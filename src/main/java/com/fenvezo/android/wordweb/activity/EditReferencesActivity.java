/*
 * Lists the user's online reference entries and lets the user edit, add, delete or reset them.
 * Tapping a row or the add item starts NewReferenceActivity with the word, and with the title and
 * URL when editing, and then closes this screen. Clear deletes the checked rows, reset restores
 * the defaults, and onActivityResult reloads the list from the repository. The clear item is
 * enabled only while the list has entries.
 */
package com.fenvezo.android.wordweb.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import model.Reference;
import com.fenvezo.android.wordweb.R;

public class EditReferencesActivity extends WordWebBaseActivity {
	
	private MenuItem clearMenuItem;
	
	private WordAdapter referenceAdapter;
	
	private ListView listView;
	
	private String word;
	
	private void showResetDialog() {
	    // Reset clears all engines, seeds the local ones again and shows the online defaults in a
	    // new adapter.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to re-set everything?").setTitle("Re-set references");
	    builder.setPositiveButton(R.string.resetLabel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		referenceRepository.clearEngines();
	    		referenceRepository.seedLocalEngines();
	    		onlineReferences = referenceRepository.getOnlineDefaults();
	    		referenceAdapter = new WordAdapter(EditReferencesActivity.this, R.layout.referenceItemLayout, R.id.referenceItemText, onlineReferences);
	    		referenceAdapter.setNotifyOnChange(true);
				listView.setAdapter(referenceAdapter);
				clearMenuItem.setEnabled(!onlineReferences.isEmpty());
	    	}
	    });
	    builder.setNegativeButton(R.string.cancelLabel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    	}
	    });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity refreshes the list from the repository and updates the clear item
		// to match.
		onlineReferences = referenceRepository.getOnlineEngines();
		clearMenuItem.setEnabled(!onlineReferences.isEmpty());
		referenceAdapter = new WordAdapter(this, R.layout.referenceItemLayout, R.id.referenceItemText, onlineReferences);
		referenceAdapter.setNotifyOnChange(true);
		listView.setAdapter(referenceAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base activity sees it when it applies the theme.
		useFixedTheme = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editReferencesLayout);
		setToolbarTitleResource(R.string.editReferencesTitle);
		// References are loaded before reading the online engines from the repository.
		loadReferences(true);
		onlineReferences = referenceRepository.getOnlineEngines();
		listView = (ListView) findViewById(R.id.referencesList);
		// The word is passed on to NewReferenceActivity when editing or adding.
		word = getIntent().getExtras().getString("word");
		referenceAdapter = new WordAdapter(this, R.layout.referenceItemLayout, R.id.referenceItemText, onlineReferences);
		listView.setAdapter(referenceAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Reference ref = (Reference) parent.getItemAtPosition(position);
					final Intent intent = new Intent(EditReferencesActivity.this, NewReferenceActivity.class);
					intent.putExtra("word", word);
					intent.putExtra("EditRef", ref.getTitle());
					intent.putExtra("EditURL", ref.getUrl());
					// Uses request code 2, and this screen closes right after the editor starts.
					startActivityForResult(intent, 2);
					finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.referencesMenu, menu);
		clearMenuItem = menu.findItem(R.id.clearMenu);
		clearMenuItem.setEnabled(!onlineReferences.isEmpty());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView = null;
		referenceAdapter = null;
		clearMenuItem = null;
		word = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
	    		finish();
	    		return true;
		} else if (itemId == R.id.clearMenu) {
	    		// deleteChecked reports whether any row was removed; with nothing checked the user
	    		// gets a hint instead.
	    		if (referenceAdapter.deleteChecked()) {
	    			referenceAdapter.notifyDataSetChanged();
		    		if (referenceAdapter.isEmpty()) clearMenuItem.setEnabled(false);
	    		} else {
	    			Toast.makeText(this, "Check the items you want to delete first!", Toast.LENGTH_SHORT).show();
	    		}	    		
	    		return true;
		} else if (itemId == R.id.resetMenuItem) {
	    		showResetDialog();	    		
	    		return true;
		} else if (itemId == R.id.addMenu) {
	    		final Intent intent = new Intent(this, NewReferenceActivity.class);
	    		intent.putExtra("word", word);
	    		startActivityForResult(intent, 2);
	    		finish();
	    		return true;
		} else {
	    		// Any other item is also reported as handled.
	    		return true;
    	}
	}

}

/*
 * Creates or edits one online reference (a title plus a URL) and then returns to
 * EditReferencesActivity. onCreate reads the word, the original title and the original URL from
 * the intent extras; a non-empty original title means editing. saveReference checks the trimmed
 * fields, and when one differs from the original it deletes the old entry and inserts a new one.
 * Saving, Back and the home item all leave through onBackPressed, which reopens the list with the
 * word and finishes.
 */
package com.fenvezo.android.wordweb.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import model.Reference;

import com.fenvezo.android.wordweb.R;

public class NewReferenceActivity extends WordWebBaseActivity {

    private EditText titleField;
    private EditText urlField;
    private String newTitle;
    private String newUrl;
    /**
     * Only carried through, to be handed back to the reference list.
     */
    private String word;
    /**
     * Title being edited, or null for a new reference; removeExistingReference matches on it.
     */
    private String originalTitle;
    private String originalUrl;
    private Reference newReference;
    
    
    private void removeExistingReference() {
        
        // Only the first reference whose title equals the original is deleted. For a new reference
        // originalTitle is null, equals(null) is false, and nothing is removed.
        for (final Reference ref : onlineReferences) {
            if (ref.getTitle().equals(originalTitle)) {
                referenceRepository.deleteEngine(ref);
                break;
            }
        }
    }

    private void saveReference() {

        newTitle = titleField.getText().toString().trim();
        newUrl   = urlField.getText().toString().trim();
        
        // Both fields are required after trimming; an empty one shows a dialog and the screen
        // stays open.
        if (newTitle.length() == 0 || newUrl.length() == 0) {
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Reference info");
            builder.setMessage("Enter a name and URL for the reference ");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dlg, final int which) {
                    dlg.dismiss();
                }
            });
            builder.create().show();
        }
        else {
            
            // Nothing is written when both fields match their originals. Otherwise the old entry
            // is deleted before the new one is inserted, so an edit replaces the entry instead of
            // adding a second one.
            if (newUrl.length() != 0 &&
                    (!newTitle.equals(originalTitle) || !newUrl.equals(originalUrl))) {
                
                newReference = new Reference();
                newReference.setTitle(newTitle);
                newReference.setUrl(newUrl);

                removeExistingReference();
                referenceRepository.insertEngine(newReference);
            }
            
            // Leaves through the same path as Back, with or without a save.
            onBackPressed();
        }
    }

    /**
     * Handler for the Back button. Used to return to the list reference activity.
     */
    @Override
    public void onBackPressed() {
        
        final Intent i = new Intent(
            NewReferenceActivity.this, EditReferencesActivity.class);
        
        i.putExtra("word", word);
        
        // Starts the list with request code 3 and then finishes, so this screen leaves the back
        // stack.
        startActivityForResult(i, 3);
        
        finish();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        // Set before super.onCreate.
        useFixedTheme = true;
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_new_reference);
        
        // The keyboard is shown as soon as the screen opens.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        final Bundle extras = getIntent().getExtras();
        word             = extras.getString("word");
        originalTitle    = extras.getString("EditRef");
        originalUrl      = extras.getString("EditURL");
        
        setToolbarTitleResource(
            TextUtils.isEmpty(originalTitle) ? R.string.new_reference : R.string.edit_reference);
        
        this.loadReferences(true);
        
        titleField   = (EditText)findViewById(R.id.reference_title);
        urlField     = (EditText)findViewById(R.id.reference_url);

        // With an original title both fields are prefilled; otherwise example hints are shown.
        if (!TextUtils.isEmpty(originalTitle)) {
            titleField.setText(originalTitle);
            urlField.setText(originalUrl);
        }
        else {
            titleField.setHint("Enter a title");
            urlField.setHint("http://my.reference.site/...");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        
        getMenuInflater().inflate(R.menu.new_reference_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        titleField   = null;
        urlField     = null;
        newTitle     = null;
        newUrl       = null;
        word         = null;
        newReference = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.menu_done) {
            saveReference();
        }
        else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        
        return true;
    }    
}

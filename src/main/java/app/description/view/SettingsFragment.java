/*
 * Edits the search options: loads SearchOptions from SettingsStore into four checkboxes and two
 * sliders, and writes them back when saveSettings is called. On tablets the toolbar carries an OK
 * item that saves and notifies the activity; on phones the activity sets up the toolbar. changed
 * records whether the last collection altered any option and is cleared each time options are
 * applied to the controls.
 */
package app.description.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvezo.android.wordweb.activity.HomeActivityTablet;

import app.dictionary.SettingsStore;
import com.fenvezo.android.wordweb.R;
import model.SearchOptions;

public class SettingsFragment extends BaseFragment {

    private View rootView;

    private SeekBar lengthSeekBar;
    private SeekBar rowSizeSeekBar;
    private TextView lengthLabel;
    private CheckBox multiWordBox;
    private CheckBox onlyCommonWordsBox;
    private CheckBox caseSensitiveBox;
    private CheckBox derivedFormsBox;
    private SettingsStore settings;
    private boolean changed;

    /**
     * Starts from the stored options so fields without a control keep their values. The
     * non-short-circuit | makes every setter run, and changed becomes true if any setter returns
     * true; a length slider at 5 gives a maximum length of 8.
     */
    private SearchOptions collectSettings() {
        SearchOptions options = settings.loadSearchOptions();
        // The length slider starts at 3
        changed = options.setMultiWord(multiWordBox.isChecked()) |
                options.setOnlyCommonWords(onlyCommonWordsBox.isChecked()) |
                options.setCaseSensitive(caseSensitiveBox.isChecked()) |
                options.setDerivedForms(derivedFormsBox.isChecked()) |
                options.setMaxWordLength(lengthSeekBar.getProgress() + 3) |
                options.setWordListRowSize(rowSizeSeekBar.getProgress());
        return options;
    }

    private void applySettings(SearchOptions options) {
        multiWordBox.setChecked(options.isMultiWord());
        onlyCommonWordsBox.setChecked(options.isOnlyCommonWords());
        caseSensitiveBox.setChecked(options.isCaseSensitive());
        derivedFormsBox.setChecked(options.isDerivedForms());
        // Inverse of the mapping in collectSettings: a maximum length of 8 puts the slider at 5.
        lengthSeekBar.setProgress(options.getMaxWordLength() - 3);
        lengthLabel.setText("" + options.getMaxWordLength());
        rowSizeSeekBar.setProgress(options.getWordListRowSize());
        // Options just loaded into the controls count as unchanged.
        changed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            return rootView;
        }
    }

    @Override
    public void onDestroyView() {
        lengthSeekBar = null;
        rowSizeSeekBar = null;
        lengthLabel = null;
        multiWordBox = null;
        onlyCommonWordsBox = null;
        caseSensitiveBox = null;
        derivedFormsBox = null;
        settings = null;
        super.onDestroyView();
    }

    /**
     * Needs rootView from onCreateView; the controls are found before the listener is attached,
     * and the stored options are applied last so the label shows the loaded length.
     */
    @Override
    protected void setupViews() {
        Toolbar toolbar = rootView.findViewById(R.id.settings_toolbar);
        if (activity instanceof HomeActivityTablet) {
            toolbar.setTitle(R.string.setup_title);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_ok) {
                        saveSettings();
                        ((HomeActivityTablet) activity).onReferenceChanged();
                    }
                    // Every menu item is reported as handled, though only the OK item saves.
                    return true;
                }
            });
            toolbar.inflateMenu(R.menu.menu_settings_tablet);
        } else {
            activity.setupToolbar(toolbar, getString(R.string.setup_title));
        }

        settings = SettingsStore.getInstance();

        multiWordBox = rootView.findViewById(R.id.checkbox1);
        onlyCommonWordsBox = rootView.findViewById(R.id.checkbox2);
        caseSensitiveBox = rootView.findViewById(R.id.checkbox3);
        derivedFormsBox = rootView.findViewById(R.id.checkbox4);
        rowSizeSeekBar = rootView.findViewById(R.id.count_slider);
        lengthSeekBar = rootView.findViewById(R.id.length_slider);
        lengthLabel = rootView.findViewById(R.id.length_label);

        lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lengthLabel.setText("" + (progress + 3));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // When a drag ends, the label is set again from the final slider position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = lengthSeekBar.getProgress();
                lengthSeekBar.setProgress(progress);
                lengthLabel.setText("" + (progress + 3));
            }
        });
        applySettings(settings.loadSearchOptions());
    }

    /**
     * Reflects only the most recent collectSettings or applySettings call.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * On tablets the activity is also told that the search options changed.
     */
    public void saveSettings() {
        settings.saveSearchOptions(collectSettings());
        if(activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet) activity).onSearchOptionsChanged();
        }
    }
}

/*
 * Edits the definition and display settings. onStart loads a DefinitionSettings from SettingsStore
 * and pushes it into the checkboxes, the size seek bar and the theme toggles; onPause, and
 * saveSettings from a Done item, read the widgets back into a new DefinitionSettings and save it.
 * Clipboard use and the chosen theme index are not part of that object: they are read from and
 * written to static fields of SearchFilters. The inflated layout depends on
 * DictionaryDatabase.showCopyright, and the database-option checkboxes are looked up, filled and
 * read only when that flag is true. applySettings and buildSettings both depend on the widgets
 * found in setupViews.
 */
package app.description.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.SettingsStore;
import app.dictionary.SearchFilters;
import model.DefinitionSettings;
import com.fenvezo.android.wordweb.R;

public class GeneralSettingsFragment extends BaseFragment {
  private SettingsStore      settingsStore;

  /**
   * These fourteen checkboxes are set only when showCopyright is true and stay null otherwise, so
   * every use of them sits behind the same check.
   */
  private CheckBox           examplesCheck;
  private CheckBox           synonymsCheck;
  private CheckBox           antonymsCheck;
  private CheckBox           similarWordsCheck;
  private CheckBox           typeOfCheck;
  private CheckBox           typesCheck;
  private CheckBox           partOfCheck;
  private CheckBox           partsCheck;
  private CheckBox           derivedFormsCheck;
  private CheckBox           derivedWordsCheck;
  private CheckBox           americanCheck;
  private CheckBox           australasianCheck;
  private CheckBox           britishCheck;
  private CheckBox           canadianCheck;
  /**
   * Carries the American-region flag when the region checkboxes are absent, so a save in the basic
   * layout writes back the loaded value.
   */
  private boolean            regionAmerican = false;

  private CheckBox           underlineCheck;
  private CheckBox           darkBackgroundCheck;
  private CheckBox           autoRotationCheck;
  private CheckBox           vulgarBlockCheck;
  private CheckBox           vulgarHideCheck;
  private SeekBar            sizeSeekBar;
  private TextView           sizePreview;
  private LinearLayout       toggleContainer;
  private CheckBox           useClipboardCheck;
  /**
   * Created in setupViews but attached to the toggles only in applySettings.
   */
  private CompoundButton.OnCheckedChangeListener toggleListener;
  private View               rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With no parent container, no view is created and rootView stays null.
    if (container == null) {
      return null;
    }
    // This choice must match the showCopyright checks in setupViews, buildSettings, applySettings
    // and onDestroy, because the dbOption checkboxes are only looked up when the flag is true.
    rootView = inflater.inflate(DictionaryDatabase.showCopyright ? R.layout.settingsFull : R.layout.settingsBasic, container, false);
    return rootView;
  }

  @Override
  protected void setupViews() {
        settingsStore = SettingsStore.getInstance();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		// On a tablet the fragment's own toolbar gets the title and a Done menu that saves and
		// then calls onReferenceChanged on the home activity; on other hosts the activity sets up
		// the toolbar.
		if(activity instanceof HomeActivityTablet)
		{
			toolbar.setTitle(R.string.settingsTitle);

    	toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          if (item.getItemId() == R.id.settingsDone) {
            saveSettings();
						((HomeActivityTablet)activity).onReferenceChanged();
					}
          // The click is reported as handled for every item, not only Done.
          return true;
        }
      });
						toolbar.inflateMenu(R.menu.settingsMenu);
			}
			else
			activity.setupToolbar(toolbar, getString(R.string.settingsTitle));
    if (DictionaryDatabase.showCopyright) {
			examplesCheck = rootView.findViewById(R.id.dbOption1);
			synonymsCheck = rootView.findViewById(R.id.dbOption2);
			antonymsCheck = rootView.findViewById(R.id.dbOption3);
			similarWordsCheck = rootView.findViewById(R.id.dbOption4);
			typeOfCheck = rootView.findViewById(R.id.dbOption5);
			typesCheck = rootView.findViewById(R.id.dbOption6);
			partOfCheck = rootView.findViewById(R.id.dbOption7);
			partsCheck = rootView.findViewById(R.id.dbOption8);
			derivedFormsCheck = rootView.findViewById(R.id.dbOption9);
			derivedWordsCheck = rootView.findViewById(R.id.dbOption10);
			americanCheck = rootView.findViewById(R.id.dbOption11);
			australasianCheck = rootView.findViewById(R.id.dbOption12);
			britishCheck = rootView.findViewById(R.id.dbOption13);
      canadianCheck = rootView.findViewById(R.id.dbOption14);
		}
    // These five checkboxes, the seek bar, the clipboard box and the toggle container are looked
    // up in either layout.
    underlineCheck = rootView.findViewById(R.id.optionCheck15);
    darkBackgroundCheck = rootView.findViewById(R.id.optionCheck16);
    autoRotationCheck = rootView.findViewById(R.id.optionCheck17);
    vulgarBlockCheck = rootView.findViewById(R.id.optionCheck18);
    vulgarHideCheck = rootView.findViewById(R.id.optionCheck19);

    sizeSeekBar = rootView.findViewById(R.id.sizeSeekBar);
    sizePreview = rootView.findViewById(R.id.sizePreview);
    sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // applySizeProgress calls setProgress, which fires this callback again with fromUser
        // false; the check stops that nested call from applying the size a second time.
        if (fromUser) {
          applySizeProgress(progress);
          sizePreview.refreshDrawableState();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the final progress is applied once more.
        applySizeProgress(sizeSeekBar.getProgress());
        sizePreview.refreshDrawableState();
      }
    });
    useClipboardCheck = rootView.findViewById(R.id.activeCheck);
    toggleContainer = rootView.findViewById(R.id.toggleContainer);

    // Makes the theme toggles act like a radio group that falls back to the first one. Example
    // with toggles 0 to 2 and 1 checked: checking 2 unchecks 1; then unchecking 2 checks 0 and
    // unchecks the rest. Unchecking toggle 0 itself turns it straight back on.
    toggleListener = new CompoundButton.OnCheckedChangeListener() {
      // guards against re-entry while the other toggles are changed below
      private boolean updating = false;

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked on the other toggles fires this same listener; the flag makes those nested
        // calls return at once.
        if (updating) return;
        updating = true;
        for (int i = 0; i < toggleContainer.getChildCount(); i++) {
          ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
          if (!isChecked) {
            // fall back to the first toggle
            toggle.setChecked(i == 0);
          } else if (toggle.isChecked() && toggle != buttonView) {
            toggle.setChecked(false);
          } else {
            // Toggles left unchanged are not refreshed.
            continue;
          }
          toggle.refreshDrawableState();
        }
        updating = false;
      }
    };
  }

  /**
   * Both moves the seek bar to the progress and shows the matching size in the preview.
   */
  private void applySizeProgress(int progress) {
    sizeSeekBar.setProgress(progress);
    // maps the seek bar progress to the preview text size
    int size = (progress * 10 / 50) + 10;
    sizePreview.setText(String.valueOf(size));
    sizePreview.setTextSize(size);
  }

  /**
   * Returns a fresh object each call. It also writes SearchFilters.useClipboard and
   * SearchFilters.themeId as a side effect, although neither is in the returned settings.
   */
  private DefinitionSettings buildSettings() {
    DefinitionSettings settings = new DefinitionSettings();
    if(DictionaryDatabase.showCopyright) {
      settings.setExamples(examplesCheck.isChecked());
      settings.setSynonyms(synonymsCheck.isChecked());
      settings.setAntonyms(antonymsCheck.isChecked());
      settings.setSimilarWords(similarWordsCheck.isChecked());
      settings.setTypeOf(typeOfCheck.isChecked());
      settings.setTypes(typesCheck.isChecked());
      settings.setPartOf(partOfCheck.isChecked());
      settings.setParts(partsCheck.isChecked());
      settings.setDerivedForms(derivedFormsCheck.isChecked());
      settings.setDerivedWords(derivedWordsCheck.isChecked());
      settings.setRegionAmerican(americanCheck.isChecked());
      settings.setRegionAustralasian(australasianCheck.isChecked());
      settings.setRegionBritish(britishCheck.isChecked());
      settings.setRegionCanadian(canadianCheck.isChecked());
    } else settings.setRegionAmerican(regionAmerican);

    // Stores the raw seek-bar progress, not the mapped size; applySettings maps it again through
    // applySizeProgress.
    settings.setFontSize(sizeSeekBar.getProgress());
    settings.setUnderlineLinkedWords(underlineCheck.isChecked());
    settings.setDarkBackground(darkBackgroundCheck.isChecked());
    settings.setAutoRotation(autoRotationCheck.isChecked());
    settings.setVulgarBlock(vulgarBlockCheck.isChecked());
    settings.setVulgarHideInSuggestions(vulgarHideCheck.isChecked());
    SearchFilters.useClipboard = useClipboardCheck.isChecked();
    // The first checked toggle gives the theme index; if none is checked, themeId keeps its
    // previous value.
    for (int i = 0; i < toggleContainer.getChildCount(); i++)
		{
      ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
      if (toggle.isChecked())
		{
        SearchFilters.themeId = i;
        break;
      }
    }
    return settings;
  }

  private void applySettings(DefinitionSettings s) {
		// Taken from the loaded settings in either layout, so buildSettings can write it back
		// unchanged when the region checkboxes are absent.
		regionAmerican = s.isRegionAmerican();

    if(DictionaryDatabase.showCopyright) {
      examplesCheck.setChecked(s.isExamples());
      synonymsCheck.setChecked(s.isSynonyms());
      antonymsCheck.setChecked(s.isAntonyms());
      similarWordsCheck.setChecked(s.isSimilarWords());
      typeOfCheck.setChecked(s.isTypeOf());
      typesCheck.setChecked(s.isTypes());
      partOfCheck.setChecked(s.isPartOf());
      partsCheck.setChecked(s.isParts());
      derivedFormsCheck.setChecked(s.isDerivedForms());
      derivedWordsCheck.setChecked(s.isDerivedWords());
      americanCheck.setChecked(s.isRegionAmerican());
      australasianCheck.setChecked(s.isRegionAustralasian());
      britishCheck.setChecked(s.isRegionBritish());
      canadianCheck.setChecked(s.isRegionCanadian());
    }

    applySizeProgress(s.getFontSize());

    underlineCheck.setChecked(s.isUnderlineLinkedWords());
    darkBackgroundCheck.setChecked(s.isDarkBackground());
    autoRotationCheck.setChecked(s.isAutoRotation());
    vulgarBlockCheck.setChecked(s.isVulgarBlock());
    vulgarHideCheck.setChecked(s.isVulgarHideInSuggestions());

    useClipboardCheck.setChecked(SearchFilters.useClipboard);
    // The listener is removed while each toggle is set, so the radio logic does not run for these
    // programmatic changes, and is then attached again. The on-text is built from the unchanged
    // off-text, so repeated calls do not stack the suffix.
    for (int i = 0; i < toggleContainer.getChildCount(); i++)
		{
      ToggleButton toggle = (ToggleButton) toggleContainer.getChildAt(i);
      toggle.setOnCheckedChangeListener(null);
      toggle.setTextOn(toggle.getTextOff() + " (Active)");
      toggle.setChecked(i == SearchFilters.themeId);
      toggle.setOnCheckedChangeListener(toggleListener);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so returning to the screen shows the stored values.
    applySettings(settingsStore.loadDefinitionSettings());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves on every pause, so edits are kept even when the screen is left without Done.
    settingsStore.saveDefinitionSettings(buildSettings());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the store and widget references; the dbOption ones are cleared under the same flag
    // that set them.
    settingsStore = null;
    if (DictionaryDatabase.showCopyright) {
			examplesCheck = null;
			synonymsCheck = null;
			antonymsCheck = null;
			similarWordsCheck = null;
			typeOfCheck = null;
			typesCheck = null;
			partOfCheck = null;
			partsCheck = null;
			derivedFormsCheck = null;
			derivedWordsCheck = null;
			americanCheck = null;
			australasianCheck = null;
			britishCheck = null;
			canadianCheck = null;
    }
    underlineCheck = null;
    darkBackgroundCheck = null;
    autoRotationCheck = null;
    vulgarBlockCheck = null;
    vulgarHideCheck = null;
    sizeSeekBar = null;
    sizePreview = null;
    toggleContainer = null;
  }

  /**
   * Same save as onPause, called directly by the Done items.
   */
  public void saveSettings() {
    settingsStore.saveDefinitionSettings(buildSettings());
  }
}

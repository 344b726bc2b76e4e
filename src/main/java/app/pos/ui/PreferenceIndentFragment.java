package app.pos.ui;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

/**
 * Base of the settings pages: their preferences are laid out without the space kept for icons, and
 * a page hears when the pager shows or hides it.
 */
public abstract class PreferenceIndentFragment extends PreferenceFragmentCompat {

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        if (preferenceScreen != null) {
            removeIndent(preferenceScreen);
        }
        super.setPreferenceScreen(preferenceScreen);
    }

    private void removeIndent(Preference preference) {
        preference.setIconSpaceReserved(false);
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                removeIndent(group.getPreference(i));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // the pager hints a page before it adds it; a page not added yet loads in onCreatePreferences
        if (isAdded()) {
            onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Called when the pager shows (true) or hides (false) the page, once the page is added.
     */
    public void onVisibilityChanged(boolean isVisible) {
    }
}

package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.sync.AppUtils;
import app.sync.PosSession;
import app.sync.Store;
import app.sync.SyncData;
import app.sync.SyncManager;
import app.sync.ViewUtils;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;

/**
 * The sync settings page: the back office's address, the enterprise's CNPJ, the request timeout and
 * the schedule, each saved to SyncSettings when changed, and the switch that connects to the back
 * office and runs the first sync. The switch turns on when the connection succeeds, and off again
 * when a sync fails (setStartSyncChecked).
 */
public class SyncSettingsFragment extends PreferenceIndentFragment {

    private static SwitchPreferenceCompat startSyncSwitch;

    /**
     * Sets the switch of the page last shown, on the main thread; does nothing when no page was
     * shown.
     */
    public static void setStartSyncChecked(final boolean checked) {
        final SwitchPreferenceCompat preference = startSyncSwitch;
        if (preference != null) {
            new Handler(Looper.getMainLooper()).post(() -> preference.setChecked(checked));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_fragment_sincronization, rootKey);

        // the settings (with the sync's MAC allow-list) are loaded before a sync reads them
        PosSession session = PosSession.getInstance(requireContext());
        session.loadConfig(null);
        session.loadSyncSettings();
        Store settings = session.getSyncSettings();

        bind("server", "Server", settings != null ? settings.getName() : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        bind("cnpj", "Number", settings != null ? settings.getLegalName() : "", InputType.TYPE_CLASS_NUMBER);
        bind("timeout", "Timeout", settings != null ? String.valueOf(settings.getCountryCode()) : "", InputType.TYPE_CLASS_NUMBER);
        bind("schedule", "Schedule", settings != null ? settings.getTaxNumber() : "", InputType.TYPE_CLASS_TEXT);

        startSyncSwitch = findPreference("startSync");
        startSyncSwitch.setSummary(String.format("%s: %s", getString(R.string.stMACAddress), session.getMacAddress()));
        startSyncSwitch.setChecked(settings != null && settings.getLevel() == 1);
        startSyncSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue) {
                startSync();
                // turned on by the connection when it succeeds
                return false;
            }
            PosSession.getInstance(requireContext()).saveSyncSettings("StartSync", "0");
            return true;
        });
    }

    private void bind(String key, final String column, String value, final int inputType) {
        EditTextPreference preference = findPreference(key);
        preference.setText(value);
        preference.setSummary(value);
        preference.setOnBindEditTextListener(editText -> editText.setInputType(inputType));
        preference.setOnPreferenceChangeListener((changed, newValue) -> {
            PosSession.getInstance(requireContext()).saveSyncSettings(column, newValue.toString().trim());
            changed.setSummary(newValue.toString().trim());
            return true;
        });
    }

    /**
     * Asks the back office for the POS codes and decimal places of the enterprise, then connects
     * with them; the connection saves them and runs the first sync.
     */
    private void startSync() {
        final Context context = requireContext().getApplicationContext();
        final Store store = PosSession.getInstance(context).getSyncSettings();
        if (store == null || store.getName() == null || store.getName().isEmpty()) {
            ViewUtils.showToast(context, getString(R.string.SyncServerRequired), Toast.LENGTH_LONG);
            return;
        }
        if (!AppUtils.isValidCnpj(store.getLegalName())) {
            ViewUtils.showToast(context, getString(R.string.error_invalid_number), Toast.LENGTH_LONG);
            return;
        }

        Intent splash = new Intent(context, SplashScreenActivity.class);
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(splash);

        final SwitchPreferenceCompat preference = startSyncSwitch;
        new Thread(() -> {
            SyncManager manager = SyncManager.getInstance(context);
            SyncData preview = manager.fetchPreview(store.getName(), store.getLegalName(), store.getCountryCode());
            if (preview != null) {
                store.setEmail(preview.name);
                store.setPhone(preview.description);
                store.setPlan(preview.count);
                store.setStateCode(preview.flags);
                store.setCityCode(preview.code);
            }
            new Handler(Looper.getMainLooper()).post(() -> manager.connectWithPreference(store, preference));
        }).start();
    }
}

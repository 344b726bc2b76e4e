/*
 * Settings screen where the user stores a company CNPJ and turns automatic sync on or off.
 * onCreatePreferences loads the session's config and sync settings. It fills the static appConfig
 * and the companyData snapshot, then wires the CNPJ entry to a validating dialog and the start
 * switch to startAutoSync. The dialog helpers applyImmersiveMode, positionDialogWindow and
 * configureKeyboard read appConfig, so they depend on onCreatePreferences having run first.
 * startAutoSync asks ConfigFetcher for the registration: a complete result is handed to
 * SyncManager, while the reported errors and most missing fields store StartSync "0" and uncheck
 * the switch.
 */
package app.pos.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;

import app.registration.ConfigFetcher;
import app.registration.RegistrationInfo;

import app.sync.AppUtils;
import app.sync.DialogHelper;
import app.sync.LogFiles;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.SaleRecord;
import app.sync.Store;
import app.sync.SyncManager;

/**
 * The preference list comes from an XML resource loaded in onCreatePreferences; the view and its
 * padding come from onCreateView.
 */
public class AutoSyncSettingsFragment extends PreferenceIndentFragment {

    /**
     * The "cnpj" entry; its summary shows the stored CNPJ and is updated after each valid save in
     * showCnpjDialog.
     */
    private Preference cnpjPreference;

    /**
     * Activity-private preferences from getActivity().getPreferences, used here only to write the
     * first-sync flag.
     */
    private SharedPreferences preferences;

    /**
     * Static, so it is shared by every instance of this fragment and keeps its reference after the
     * fragment goes; the sync callbacks null-check it before unchecking.
     */
    static SwitchPreferenceCompat startSyncSwitch;

    /**
     * View returned by the parent's onCreateView; onConfigurationChanged pads it, so it needs
     * onCreateView to have run first.
     */
    private View rootView;

    /**
     * Static settings snapshot assigned in onCreatePreferences; its layout mode decides dialog
     * placement and keyboard handling.
     */
    private static ReceiptData appConfig;

    /**
     * Sync settings snapshot; each saveSyncSettings call replaces it with the object that call
     * returns, so reads after a save see the new values.
     */
    private Store companyData;

    /**
     * Makes the dialog window full screen. On API 28 and later the window may lay out into the
     * short-edge display cutout, and the flags hide the status and navigation bars, with sticky
     * immersive mode showing them only briefly after a swipe. A null dialog or window is left
     * alone.
     */
    private void applyImmersiveMode(AppCompatDialog dialog) {

        if (dialog != null) {

            Window window = dialog.getWindow();

            if (window == null) {

                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }

            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            window.getDecorView().setSystemUiVisibility(visibility);
        }
    }

    /**
     * Anchors the dialog at the top. The 50 px vertical offset applies only when the layout Mode
     * value matches neither landscape keyboard layout code. The dialog must have a window.
     */
    private void positionDialogWindow(AppCompatDialog dialog) {

        // Top-centre gravity makes the y attribute set below an offset from the top edge.
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER);

        WindowManager.LayoutParams windowAttributes = new WindowManager.LayoutParams();
        // Copies the current attributes so only y changes when they are written back. For example,
        // in a mode other than the two landscape keyboard modes the dialog sits 50 px below the
        // top; in those two modes it keeps the copied y.
        windowAttributes.copyFrom(dialog.getWindow().getAttributes());

        if (appConfig.getLayout().getMode() != PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode() &&
                appConfig.getLayout().getMode() != PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {

            windowAttributes.y = 50;
        }

        dialog.getWindow().setAttributes(windowAttributes);
    }

    /**
     * Sets how the soft keyboard behaves for one EditText. In the two landscape keyboard modes it
     * is suppressed outright. Otherwise the mode comes from the main window function string,
     * defaulting to KEYBOARD_ON. KEYBOARD_OFF suppresses the keyboard, KEYBOARD_ON_ALPHANUMERIC
     * shows it only for numeric input types, and any other mode shows it on focus and hides it on
     * blur. Each call sets a new focus listener on the field.
     */
    private void configureKeyboard(EditText editText) {

        if (appConfig.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode() ||
                appConfig.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {

            // Stops the field from opening the soft keyboard itself; the listener below also hides
            // any keyboard already open on every focus change, gain or loss.
            editText.setShowSoftInputOnFocus(false);

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Posting defers the hide until the view has handled the focus change.
                    // getActivity can be null once the fragment is detached; the resulting
                    // exception is printed and ignored like any other.
                    editText.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                keyboard.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

        } else {

            int keyboardMode = PosConstants.KeyboardMode.KEYBOARD_ON.getCode();

            // The keyboard mode may be overridden by a "SetKeyboardMode,<mode>" entry
            String str = appConfig.getMainWindowFunction();

            if (str != null && !str.isEmpty()) {

                // Entries are split by ";" and each into an identifier and optional parameter by
                // ",". Example: "Foo,1;SetKeyboardMode,3;SetKeyboardMode,0" gives keyboardMode 3,
                // because the loop stops at the first SetKeyboardMode entry.
                String[] itens = str.split(";");

                for (String item : itens) {

                    String[] campos = item.split(",");

                    String identifier = campos[0];
                    // An entry with no comma gets an empty parameter, so a bare "SetKeyboardMode"
                    // keeps the KEYBOARD_ON default.
                    String param = campos.length > 1 ? campos[1] : "";

                    if (identifier.equals("SetKeyboardMode")) {

                        if (!param.isEmpty()) {

                            // A parameter that is not a whole number makes parseInt throw
                            // NumberFormatException, which is not caught in this method.
                            keyboardMode = Integer.parseInt(param);
                        }

                        break;
                    }
                }
            }

            // Only a value equal to the KEYBOARD_OFF code reaches the suppressing branch at the
            // end; any code matching neither constant is handled like KEYBOARD_ON.
            if (keyboardMode != PosConstants.KeyboardMode.KEYBOARD_OFF.getCode()) {

                if (keyboardMode == PosConstants.KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode()) {

                    // Only the exact types TYPE_CLASS_NUMBER and TYPE_CLASS_NUMBER with the
                    // decimal flag count; a signed flag or any text type falls to the suppressing
                    // branch. The CNPJ field from showCnpjDialog matches the first.
                    if (editText.getInputType() == InputType.TYPE_CLASS_NUMBER ||
                            editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                // On gain the show is posted so it runs once the view holds focus;
                                // on loss the keyboard is hidden at once using the window token of
                                // the view losing focus.
                                if (hasFocus) {

                                    editText.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            try {

                                                final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                                            } catch (Exception e) {

                                                e.printStackTrace();

                                            }
                                        }
                                    });

                                } else {

                                    try {

                                        final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    } else {

                        // Non-numeric fields in this mode get the same suppression as the
                        // landscape modes.
                        editText.setShowSoftInputOnFocus(false);

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                editText.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            keyboard.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);

                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }

                } else {

                    // KEYBOARD_ON and any unrecognised mode: show on gain, hide on loss, as in the
                    // numeric branch above.
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            if (hasFocus) {

                                editText.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                                        } catch (Exception e) {

                                            e.printStackTrace();

                                        }
                                    }
                                });

                            } else {

                                try {

                                    final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

            } else {

                // KEYBOARD_OFF: the same suppression as the landscape modes.
                editText.setShowSoftInputOnFocus(false);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        editText.post(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    keyboard.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows a number-only dialog prefilled with the stored CNPJ. The lint suppression covers the
     * setView overload that takes spacing values, which AppCompat marks as restricted.
     */
    @SuppressLint("RestrictedApi")
    private void showCnpjDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("CNPJ");

        EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // This runs after setInputType, so any input-type check in configureKeyboard sees
        // TYPE_CLASS_NUMBER.
        configureKeyboard(input);

        LinearLayout.LayoutParams layoutParams = new  LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(layoutParams);
        // Left and right spacing come from the horizontal_margin dimension, truncated to whole
        // pixels by the cast; top and bottom are 0.
        builder.setView(input, (int) getResources().getDimension(R.dimen.horizontal_margin), 0,
                (int) getResources().getDimension(R.dimen.horizontal_margin), 0);

        input.setText(companyData.getLegalName());
        input.requestFocus();

        // The empty listener still makes the dialog create a positive button. After show, the
        // button's own click listener is replaced below. That bypasses the dialog's automatic
        // dismiss, so an invalid entry keeps the dialog open.
        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = builder.create();
        // Both helpers change the window before show; positionDialogWindow needs a non-null
        // window.
        applyImmersiveMode(dialog);
        positionDialogWindow(dialog);

        dialog.show();

        // getButton returns the button only once the dialog has been shown, which is why this
        // follows dialog.show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String textoDigitado = input.getText().toString();

                        // Only a value accepted by AppUtils.isValidCnpj is stored, saved as typed
                        // under the "Number" key.
                        if (AppUtils.isValidCnpj(textoDigitado)) {

                            companyData = PosSession.getInstance(getContext()).saveSyncSettings("Number", textoDigitado);
                            cnpjPreference.setSummary(textoDigitado);

                            // Sets the first-sync flag to true after each valid save, then closes
                            // the dialog and enables the switch, which onCreatePreferences
                            // disables while no CNPJ is stored.
                            saveFirstSyncFlag(true);

                            dialog.dismiss();
                            startSyncSwitch.setEnabled(true);

                        } else {

                            // The error is shown on the field and focus returns to it; nothing is
                            // saved.
                            input.setError(getString(R.string.error_invalid_number));
                            input.requestFocus();
                        }
                    }
                }
        );
    }

    /**
     * Requests the registration for the stored CNPJ, passing the device MAC address as acquisition
     * code. onRegistered may start a sync, and the three error callbacks log and switch StartSync
     * back off. Exceptions thrown inside the callbacks reach the catch below only if ConfigFetcher
     * calls them before checkRegistration returns.
     */
    private void startAutoSync() {

        try {

            String acqCode = PosSession.getInstance(getContext()).getMacAddress();

            new ConfigFetcher(getContext(), acqCode, "PDVdroid2", 1)
                    .checkRegistration(companyData.getLegalName(), new ConfigFetcher.RegistrationListener() {

                        @Override
                        public void onRegistered(RegistrationInfo info) {

                            // A null info, or a session that already has an enterprise, ends the
                            // callback without a sync and without touching StartSync.
                            if (info != null) {

                                if (PosSession.getInstance(getContext()).getEnterprise() == null) {

                                    SaleRecord saleRecord = new SaleRecord();

                                    // Registration fields are copied into the record: mode to id,
                                    // server to name, tax number to code, schedule to description,
                                    // timeout to type, base group to observations and XML layout
                                    // to options. A null posSeries becomes quantity 0.
                                    saleRecord.setId(info.mode);
                                    saleRecord.setName(info.server);
                                    saleRecord.setCode(info.taxNumber);
                                    saleRecord.setQuantity(info.posSeries != null ? info.posSeries : 0);
                                    saleRecord.setDescription(info.schedule);
                                    saleRecord.setType(info.timeout);
                                    saleRecord.setObservations(info.baseGroup);
                                    saleRecord.setOptions(info.xmlLayout);

                                    // These checks return in order, so only the first missing
                                    // field is logged. Each resets StartSync to "0" and unchecks
                                    // the switch. Missing options are
                                    // only logged and do not stop the sync.
                                    if (saleRecord.getId() == 0) {

                                        LogFiles.logSync(getActivity(), "Auto sync configuration error. Mode = 0.");
                                        resetStartSync();

                                        return;
                                    }

                                    if (saleRecord.getName() == null || saleRecord.getName().isEmpty()) {

                                        LogFiles.logSync(getActivity(), "Auto sync configuration error. Missing server.");
                                        resetStartSync();

                                        return;
                                    }

                                    if (saleRecord.getCode() == null || saleRecord.getCode().isEmpty()) {

                                        LogFiles.logSync(getActivity(), "Auto sync configuration error. Missing tax number.");
                                        resetStartSync();

                                        return;
                                    }

                                    if (saleRecord.getDescription() == null || saleRecord.getDescription().isEmpty()) {

                                        LogFiles.logSync(getActivity(), "Auto sync configuration error. Missing schedule.");
                                        resetStartSync();

                                        return;
                                    }

                                    if (saleRecord.getObservations() == null || saleRecord.getObservations().isEmpty()) {

                                        LogFiles.logSync(getActivity(), "Auto sync configuration error. Missing base group.");
                                        resetStartSync();

                                        return;
                                    }

                                    if (saleRecord.getOptions() == null || saleRecord.getOptions().isEmpty()) {

                                        LogFiles.logSync(getActivity(), "Auto sync. Missing XML layout.");
                                    }

                                    // With every required field present, the splash activity is
                                    // launched in a new task before the sync runs. If a splash
                                    // activity instance is recorded, a message at level 2 is shown
                                    // and its force-hide flag is cleared.
                                    Intent rebootIntent = new Intent(getActivity(), SplashScreenActivity.class);
                                    rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(rebootIntent);

                                    if (SplashScreenActivity.currentActivity != null) {

                                        String message = "SplashScreen hide";
                                        int logLevel = 2;

                                        DialogHelper.showMessage("SyncService", message, logLevel);
                                        SplashScreenActivity.setForceHide(false);
                                    }

                                    try {

                                        // Blocks the callback's thread for one second between the
                                        // launch and runAutoSync; an interruption is printed and
                                        // the sync still runs.
                                        Thread.sleep(1000);

                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }

                                    // Hands the checked record and the MAC address to the
                                    // SyncManager singleton.
                                    SyncManager.getInstance(getActivity()).runAutoSync(saleRecord, acqCode);
                                }
                            }
                        }

                        @Override
                        public void onTaxNumberMismatch(String taxNumber) {

                            // The tax number reported by ConfigFetcher is written into the sync
                            // log.
                            LogFiles.logSync(getActivity(),
                                    String.format("Auto sync configuration error. TaxNumber mismatch. Expected: %s.", taxNumber));

                            // Same reset as resetStartSync: StartSync becomes "0" and the switch
                            // is unchecked.
                            companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "0");

                            TwoStatePreference startAutoSync = startSyncSwitch;
                            if (startAutoSync != null) {

                                startAutoSync.setChecked(false);
                            }
                        }

                        @Override
                        public void onConfigError() {

                            LogFiles.logSync(getActivity(), "Auto sync configuration error. Unable to get config.");

                            companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "0");

                            TwoStatePreference startAutoSync = startSyncSwitch;
                            if (startAutoSync != null) {

                                startAutoSync.setChecked(false);
                            }
                        }

                        @Override
                        public void onRegistrationError(Exception e) {

                            // A null exception message is formatted as the text "null" in the log
                            // line.
                            LogFiles.logSync(getActivity(), String.format("Auto sync configuration error: %s.", e.getMessage()));

                            // Same reset as the other error callbacks.
                            companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "0");

                            TwoStatePreference startAutoSync = startSyncSwitch;
                            if (startAutoSync != null) {

                                startAutoSync.setChecked(false);
                            }
                        }
                    });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Writes the flag to the activity's private preferences; apply updates memory at once and
     * writes to disk in the background.
     */
    private void saveFirstSyncFlag(boolean value)  {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("br.com.torvelio.pdvdroid.FIRST_SYNC", value);

        editor.apply();
    }

    /**
     * Stores StartSync "0" and unchecks the switch. setChecked does not call the switch's change
     * listener, so this does not pass through the listener from onCreatePreferences and save a
     * second time.
     */
    private void resetStartSync() {

        companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "0");

        TwoStatePreference startAutoSync = startSyncSwitch;
        if (startAutoSync != null) {

            startAutoSync.setChecked(false);
        }
    }

    /**
     * This and onResume only delegate to the superclass.
     */
    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Loading comes before each read: loadConfig before getSettings, and loadSyncSettings before
     * getSyncSettings.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The inflated screen must define the "cnpj" and "startSync" keys; a missing key leaves a
        // null that the calls below dereference.
        setPreferencesFromResource(R.xml.preference_fragment_sincronization_simple, rootKey);

        // loadConfig is given null; the settings read next go into the static appConfig that the
        // dialog helpers use.
        PosSession.getInstance(getContext()).loadConfig(null);

        appConfig = PosSession.getInstance(getContext()).getSettings();

        PosSession.getInstance(getContext()).loadSyncSettings();

        companyData = PosSession.getInstance(getContext()).getSyncSettings();

        // Activity-scoped preference file, so the first-sync flag is shared by everything using
        // this activity's getPreferences.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        cnpjPreference = getPreferenceScreen().findPreference("cnpj");
        cnpjPreference.setSummary(companyData.getLegalName());

        cnpjPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                showCnpjDialog();

                return true;
            }
        });

        // The switch summary shows the MAC address, the same value startAutoSync sends as
        // acquisition code.
        startSyncSwitch = (SwitchPreferenceCompat) findPreference("startSync");

        String statusMessage = String.format("%s: %s",
                getString(R.string.stMACAddress),
                PosSession.getInstance(getContext()).getMacAddress());

        startSyncSwitch.setSummary(statusMessage);

        // setEnabled gets true only when a non-empty CNPJ is stored. showCnpjDialog makes the same call
        // after a valid save.
        if (companyData.getLegalName() != null && !companyData.getLegalName().isEmpty()) {

            startSyncSwitch.setEnabled(true);

        } else {

            startSyncSwitch.setEnabled(false);
        }

        // The switch starts checked only when the stored level is 1; any other level, 0 included,
        // leaves it unchecked.
        if (companyData.getLevel() == 1) {

            startSyncSwitch.setChecked(true);

        } else {

            startSyncSwitch.setChecked(false);
        }

        // Turning on saves StartSync "1" and starts the registration check; if that fails, a
        // callback saves "0" and unchecks the switch again. Turning off only saves "0". Both paths
        // return true, so the switch keeps the user's new state.
        startSyncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue is the switch's new Boolean, whose string form is "true" or "false".
                if (newValue.toString().equals("true")) {

                    companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "1");

                    startAutoSync();

                    return true;

                } else {

                    companyData = PosSession.getInstance(getContext()).saveSyncSettings("StartSync", "0");

                    return true;
                }
            }
        });
    }

    /**
     * Repeats the padding rule from onCreateView for the new orientation and reads rootView, so
     * the view must exist. When the real width is 1080 px or less nothing changes, so padding set
     * earlier stays.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size in the current rotation, system bar areas
        // included.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        // Example: a 1600 by 2560 px display gets 64 px per side in portrait and 115 px per side
        // in landscape.
        if (screenWidth > 1080) {

            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

                rootView.setPadding(64, 0, 64, 0);

            } else {

                rootView.setPadding(115, 0, 115, 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the view built by the parent so padding can be set here and again in
        // onConfigurationChanged.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        // Pads only when the real display width exceeds 1080 px: 64 px per side in portrait, 115
        // px in landscape, with vertical padding set to 0.
        if (screenWidth > 1080) {

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                rootView.setPadding(64, 0, 64, 0);

            } else {

                rootView.setPadding(115, 0, 115, 0);
            }
        }

        return rootView;
    }
}

/*
 * Hosts the point-of-sale setup screen. onCreate starts HardwareService if it is not running,
 * reads the session settings into config, and applies fullscreen and orientation rules from them.
 * It also finishes the other sale screens through their static handles. Normally it shows a
 * four-tab pager. When the "Operation" extra requests an XML config load, it shows an admin
 * password dialog, then a file chooser, and onActivityResult either stores the chosen file as
 * tempConfig.xml or loads it into the session before finishing. config must be assigned in
 * onCreate before the dialog helpers read its layout mode.
 */
package br.com.torvelio.pdvdroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.viewpager.widget.ViewPager;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.services.HardwareService;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.grid.ConditionalPagerAdapter;

import app.sync.LogFiles;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.SyncManager;
import app.sync.AppUtils;
import app.sync.ViewUtils;

public class SetupActivity extends AppCompatActivity {
    /**
     * Static handle assigned in onCreate to the newest instance; nothing in this class resets it
     * to null.
     */
    public static Activity currentActivity;
    /**
     * Settings snapshot taken from PosSession in onCreate; positionDialog and
     * configureSoftKeyboard dereference it, so they may only run after that assignment.
     */
    private ReceiptData config;
    private SharedPreferences preferences;
    /**
     * Assigned only when the tabbed layout is shown; it stays null on the password-dialog path.
     */
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Gives the dialog's window the same immersive fullscreen flags as the activity, so opening it
     * keeps the status and navigation bars hidden; it does nothing when the dialog or its window
     * is null.
     */
    private void applyFullscreenFlags(AppCompatDialog targetDialog) {
        if (targetDialog == null) {
            return;
        }
        Window dialogWindow = targetDialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        // layoutInDisplayCutoutMode exists only from API 28, hence the version guard.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialogWindow.setAttributes(attributes);
        }
        dialogWindow.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Scans all running services (the limit Integer.MAX_VALUE asks for every entry) and matches
     * the fully qualified class name exactly; it returns false when none matches.
     */
    private boolean isServiceRunning(String targetName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (targetName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Anchors the dialog at top center. The attributes are copied after setGravity so the new
     * gravity survives setAttributes. Every layout except the two landscape keyboard layouts also
     * gets a 50-pixel downward offset; those two stay flush with the top.
     */
    private void positionDialog(AppCompatDialog targetDialog) {
        targetDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(targetDialog.getWindow().getAttributes());
        if (config.getLayout().getMode() != PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode()
                && config.getLayout().getMode() != PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {
            layoutParams.y = 50;
        }
        targetDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Decides whether the soft keyboard may appear for this field. The landscape keyboard layouts
     * always suppress it. Otherwise the mode defaults to KEYBOARD_ON and can be overridden by a
     * SetKeyboardMode entry in getMainWindowFunction. KEYBOARD_OFF suppresses it, and
     * KEYBOARD_ON_ALPHANUMERIC suppresses it only for non-numeric fields. Any other mode shows the
     * keyboard on focus and hides it on blur.
     */
    private void configureSoftKeyboard(EditText inputField) {
        if (config.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode()
                || config.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {
            inputField.setShowSoftInputOnFocus(false);
            // The hide is posted to the field's queue so it runs after the focus change is
            // dispatched; it fires on both focus gain and focus loss.
            inputField.setOnFocusChangeListener((v, hasFocus) -> inputField.post(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputField.getApplicationWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            return;
        }

        int keyboardMode = PosConstants.KeyboardMode.KEYBOARD_ON.getCode();
        String paymentMethod = config.getMainWindowFunction();
        // Entries are "key,value" pairs separated by ';'
        if (paymentMethod != null && !paymentMethod.isEmpty()) {
            // Example: "Foo,1;SetKeyboardMode,2" splits into "Foo,1" and "SetKeyboardMode,2"; the
            // second matches and sets the mode to 2. The loop stops at the first match, so later
            // duplicates are ignored. A bare "SetKeyboardMode" keeps the default but still stops
            // the loop, and a non-numeric value makes parseInt throw out of this method.
            for (String param : paymentMethod.split(";")) {
                String[] paramParts = param.split(",");
                String key = paramParts[0];
                String value = paramParts.length > 1 ? paramParts[1] : "";
                if ("SetKeyboardMode".equals(key)) {
                    if (!value.isEmpty()) {
                        keyboardMode = Integer.parseInt(value);
                    }
                    break;
                }
            }
        }

        if (keyboardMode == PosConstants.KeyboardMode.KEYBOARD_OFF.getCode()) {
            inputField.setShowSoftInputOnFocus(false);
            inputField.setOnFocusChangeListener((v, hasFocus) -> inputField.post(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputField.getApplicationWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            return;
        }
        // The numeric test compares the whole input type for equality, so a field with extra flags
        // (for example TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED) counts as non-numeric and has
        // its keyboard suppressed.
        if (keyboardMode == PosConstants.KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode()
                && inputField.getInputType() != InputType.TYPE_CLASS_NUMBER
                && inputField.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            inputField.setShowSoftInputOnFocus(false);
            inputField.setOnFocusChangeListener((v, hasFocus) -> inputField.post(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputField.getApplicationWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            return;
        }
        // Default path: showing is posted and uses SHOW_IMPLICIT, while hiding on focus loss runs
        // immediately with the view's own window token.
        inputField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                inputField.post(() -> {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens a chooser for any openable file; request code 0 routes the result to the matching
     * branch in onActivityResult. If no app can handle it, a toast is shown and the activity stays
     * open with no content.
     */
    private void pickConfigFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.stSelectFileUpload)), 0);
        } catch (ActivityNotFoundException ex) {
            ViewUtils.showToast(this, getString(R.string.stNoFileManagerError), Toast.LENGTH_SHORT);
        }
    }
    /**
     * Builds the admin password prompt: a password field above an explanatory text inside a
     * vertical container. Empty input only shows a toast. A correct password dismisses the dialog
     * and opens the file chooser, and a wrong one finishes the activity with no message. Cancel
     * just closes the dialog, leaving the activity with no content view.
     */
    @SuppressLint("RestrictedApi")
    public void showPasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder = ViewUtils.applyMessage(dialogBuilder, config, "PasswordDialog", "");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Called after setInputType because the alphanumeric branch of configureSoftKeyboard reads
        // the field's input type.
        configureSoftKeyboard(input);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(layoutParams);
        input.requestFocus();

        TextView text = new TextView(this);
        text.setText(R.string.stAdminPasswordConfirmation);
        // layoutParams is the same object already set on input, so these margins apply to both
        // views.
        layoutParams.setMargins(5, 5, 5, 5);
        text.setLayoutParams(layoutParams);

        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParamsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the container ten pixels up toward the dialog title.
        layoutParamsContainer.setMargins(0, -10, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(layoutParamsContainer);
        container.addView(input);
        container.addView(text);

        int horizontalPadding = (int) getResources().getDimension(R.dimen.horizontal_margin);
        // The four-argument setView is marked restricted in AppCompat, which is why the method
        // carries @SuppressLint("RestrictedApi").
        dialogBuilder.setView(container, horizontalPadding, 0, horizontalPadding, 0);

        dialogBuilder.setPositiveButton(getString(R.string.stOK), (dialogInterface, i) -> {
            String typedPassword = input.getText().toString();
            if (typedPassword.isEmpty()) {
                ViewUtils.showToast(SetupActivity.this, getString(R.string.error_password_required), Toast.LENGTH_LONG);
                return;
            }
            // Only a successful check leads on to file selection; the second argument is passed as
            // null.
            if (SyncManager.getInstance(SetupActivity.this).checkAdminPassword(typedPassword, null)) {
                dialogInterface.dismiss();
                pickConfigFile();
                return;
            }
            SetupActivity.this.finish();
        });
        dialogBuilder.setNegativeButton(this.getString(R.string.stCancelar), null);
        AlertDialog finalDialog = dialogBuilder.create();
        // Flags and position are applied after create() so the dialog window exists, and before
        // show() so they are in place when it appears.
        applyFullscreenFlags(finalDialog);
        positionDialog(finalDialog);
        finalDialog.show();
    }
    /**
     * Handles only request code 0. It records the file's display name, reads the whole file as
     * text, and then chooses a path. With no enterprise in the session and no MODE 51 tag, the
     * text is saved to tempConfig.xml for the first sync. Otherwise it is loaded into the session
     * and the URI is stored. Any read or load failure is shown in a toast and written to both
     * logs. The activity then finishes, whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Only result code -1 reads a file; any other code skips straight to finish().
            if (resultCode == -1) {
                Uri selectedFileUri = data.getData();
                if (selectedFileUri != null) {
                    try {
                        try {
                            // Kept in its own try so that failing to save the file name does not
                            // stop the load.
                            SharedPreferences sharedPreferences = this.getSharedPreferences("app.config", 0);
                            String selectedFileName = AppUtils.getDisplayName(this, selectedFileUri);
                            if (selectedFileName != null && sharedPreferences != null) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                editor.putString("ConfigFileName", selectedFileName);
                                editor.putString("ConfigOrigin", "");
                                editor.apply();
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
                        // InputStreamReader without a charset decodes with the platform default.
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder total = new StringBuilder();
                        for (String line; (line = r.readLine()) != null; ) {
                            // Every line, including the last, gets CRLF appended, so "a\nb"
                            // becomes "a\r\nb\r\n".
                            total.append(line).append("\r\n");
                        }
                        r.close();

                        String localXmlConfig = total.toString();
                        // Upper-casing makes the tag match case-insensitive, so "<mode>51</mode>"
                        // also counts. When an enterprise is already set, the text is always
                        // loaded directly.
                        if (PosSession.getInstance(this).getEnterprise() == null && !localXmlConfig.toUpperCase().contains("<MODE>51</MODE>")) {
                            try {
                                byte[] buffer = localXmlConfig.getBytes();
                                // The file lands in the app's private files directory and replaces
                                // any earlier tempConfig.xml.
                                FileOutputStream fos = new FileOutputStream(new File(getFilesDir() + File.separator + "tempConfig.xml"));
                                fos.write(buffer);
                                fos.close();
                            } catch (Exception iOEx) {
                                iOEx.printStackTrace();
                            }
                            ViewUtils.showToast(this, getString(R.string.stConfigPdvLoadedWaitingForFirstSync), Toast.LENGTH_LONG);
                        } else {
                            PosSession instance = PosSession.getInstance(this);
                            // If loadConfig throws, control jumps to the outer catch, so the URI
                            // is not stored and no success toast appears.
                            instance.loadConfig(localXmlConfig);
                            try {
                                SharedPreferences sharedPreferences = this.getSharedPreferences("app.config", 0);
                                if (sharedPreferences != null) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("ConfigFile", selectedFileUri.toString());
                                    editor.putString("ConfigOrigin", "");
                                    editor.apply();
                                }
                            } catch (Exception iOEx) {
                                iOEx.printStackTrace();
                            }

                            ViewUtils.showToast(this, getString(R.string.stConfigPdvUpdated), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // The simplified message goes to the toast and the plain log, while the
                        // crash log gets the raw message and stack trace.
                        String errMessage = AppUtils.simplifyDbError(e.getMessage());
                        e.printStackTrace();
                        ViewUtils.showToast(this, getString(R.string.stConfigPdvError) + " " + errMessage, Toast.LENGTH_LONG);
                        LogFiles.writeCrashLog(this, "Initializations", e.getMessage(), e.getStackTrace());
                        LogFiles.writeLog(this, "Initializations", String.format("Error while updating PDVdroid configuration: %s.", errMessage));
                    }
                }
            }
            // Runs for every result under request code 0, including cancellation, so the setup
            // screen closes after any file-pick attempt.
            this.finish();
        }
        // super is called for every request code, including 0 after finish().
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so other screens can reach this instance as early as possible.
        currentActivity = this;
        boolean showLayout = true;
        preferences = getPreferences(MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(1024, 1024);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        String serviceName = "br.com.torvelio.pdvdroid.services.HardwareService";
        // The service is started only when no running service has this exact class name.
        if (!this.isServiceRunning(serviceName)) {
            this.startService(new Intent(this, HardwareService.class));
        }
        // Read before the orientation and keyboard checks below, and before any dialog helper
        // runs.
        this.config = PosSession.getInstance(this).getSettings();
        // With powerdown mode 1, the screen stays on while this activity is shown.
        if (config.getPowerdownMode() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Each of the four portrait layouts locks the screen to portrait; every other layout keeps
        // the default orientation.
        if (config.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_ORDERS_SWIPE.getCode()
                || config.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT.getCode()
                || config.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_SWIPE.getCode()
                || config.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_ORDERS_SWIPE.getCode()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (config.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode()
                || config.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {
            // Set for the same two landscape layouts in which configureSoftKeyboard suppresses the
            // soft keyboard.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // Each finish sits in its own try, so a failure closing one screen does not stop the
        // others from closing.
        try {
            if (MainActivity.currentActivity != null) {
                MainActivity.currentActivity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (PhoneLayoutActivity.activeInstance != null) {
                PhoneLayoutActivity.activeInstance.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (LandscapeLayoutActivity.currentActivity != null) {
                LandscapeLayoutActivity.currentActivity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (SelfCheckoutActivity.currentActivity != null) {
                SelfCheckoutActivity.currentActivity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (TefLayoutActivity.current != null) {
                TefLayoutActivity.current.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String syncAddParameter = "";
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when "Operation" is absent, so only an explicit LOAD_XML_CONFIG
            // code takes the password path.
            int actionCode = getIntent().getExtras().getInt("Operation");
            if (actionCode == PosConstants.ConfigAction.LOAD_XML_CONFIG.getCode()) {
                showPasswordDialog();
                // The content view is then never set, so the dialog and the later file chooser run
                // over an empty activity.
                showLayout = false;
            }
            // When extras exist without "Sync", getString returns null, replacing the empty
            // default passed to the adapter.
            syncAddParameter = getIntent().getExtras().getString("Sync");
        }
        if (showLayout) {
            setContentView(R.layout.activity_setup);
            tabLayout =  findViewById(R.id.tabLayout);
            viewPager = findViewById(R.id.viewPager);

            tabLayout.addTab(tabLayout.newTab().setText(R.string.stSync));
            tabLayout.addTab(tabLayout.newTab().setText("Layout XML"));
            tabLayout.addTab(tabLayout.newTab().setText("Hardware PDV"));
            tabLayout.addTab(tabLayout.newTab().setText("Info"));

            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            // The adapter receives the tab count (four), so tabs and pages line up by position.
            final ConditionalPagerAdapter adapter = new ConditionalPagerAdapter(this, this.getSupportFragmentManager(), tabLayout.getTabCount(),
                    syncAddParameter);
            viewPager.setAdapter(adapter);
            // This listener moves the tab indicator when the page is swiped, and the tab listener
            // below moves the page when a tab is tapped, keeping both in step.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            });
        }
    }

    /**
     * Back finishes this screen and every sale screen whose static handle is set, and the event is
     * still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            {
                this.finish();
                if (MainActivity.currentActivity != null) {
                    MainActivity.currentActivity.finish();
                }
                if (PhoneLayoutActivity.activeInstance != null) {
                    PhoneLayoutActivity.activeInstance.finish();
                }
                if (LandscapeLayoutActivity.currentActivity != null) {
                    LandscapeLayoutActivity.currentActivity.finish();
                }
                if (SelfCheckoutActivity.currentActivity != null) {
                    SelfCheckoutActivity.currentActivity.finish();
                }
                if (TefLayoutActivity.current != null) {
                    TefLayoutActivity.current.finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Zero animations make the switch to and from this screen instant.
        this.overridePendingTransition(0, 0);
    }
    @Override
    public void onResume() {
        super.onResume();
        this.overridePendingTransition(0, 0);
    }
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}

/*
 * Full-screen login screen that checks a user name and password against PosSession and closes
 * itself once authentication succeeds. onCreate reads the session settings to choose orientation,
 * screen-on and soft-keyboard behaviour, loads two logo images, and wires both the password
 * field's editor action and the login layout's click to attemptLogin. attemptLogin validates both
 * fields, calls authenticate, and maps known exception messages back onto the matching field.
 * configureSoftKeyboard has to run before a field gains focus, because it installs the listener
 * that shows or hides the keyboard. A back press finishes every other tracked screen and then the
 * whole task.
 */
package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.torvelio.pdvdroid.R;

import java.io.FileInputStream;

import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

public class LoginActivity extends AppCompatActivity {
    /**
     * Looked up in onCreate; attemptLogin assumes both are already set.
     */
    private EditText userField;
    private EditText passwordField;
    /**
     * Public static handle to the most recently created login screen, assigned at the start of
     * onCreate and not cleared anywhere in this class.
     */
    public static Activity activeInstance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Each other screen reachable through a static field is finished if set; any exception is
        // only logged, so finishAffinity and finish below still run and the task closes.
        try {
            if (MainActivity.currentActivity!=null){
                MainActivity.currentActivity.finish();
            }
            if (PhoneLayoutActivity.activeInstance!=null){
                PhoneLayoutActivity.activeInstance.finish();
            }
            if (SetupActivity.currentActivity!=null){
                SetupActivity.currentActivity.finish();
            }
            if (LandscapeLayoutActivity.currentActivity!=null){
                LandscapeLayoutActivity.currentActivity.finish();
            }
            if (SelfCheckoutActivity.currentActivity!=null){
                SelfCheckoutActivity.currentActivity.finish();
            }
            if (TefLayoutActivity.current!=null){
                TefLayoutActivity.current.finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        this.finishAffinity();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first, so the static handle points here even if a later step of onCreate
        // throws.
        activeInstance = this;

        // Window features must be requested before setContentView, which is why the title and
        // full-screen setup come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The cutout mode field exists only from API 28, so older devices skip letting content
        // extend into the short-edge cutout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        View v = getWindow().getDecorView();
        // Immersive sticky mode hides the status and navigation bars; onResume applies the same
        // flags again.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // A power-down mode of 1 in the settings keeps the screen on while this window is visible.
        if (PosSession.getInstance(this).getSettings().getPowerdownMode() == 1){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_login);

        ReceiptData server = PosSession.getInstance(this).getSettings();
        // Any of the four portrait layout codes locks the screen to portrait; every other layout
        // leaves the requested orientation unchanged.
        if (server.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_ORDERS_SWIPE.getCode()||
                server.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT.getCode()||
                server.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_SWIPE.getCode()||
                server.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_ORDERS_SWIPE.getCode())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // In the two landscape keyboard layouts the window is marked alt-focusable for input
        // methods, and configureSoftKeyboard also stops the fields from opening the soft keyboard
        // on focus.
        if(server.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode() ||
                server.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        userField = (EditText) findViewById(R.id.etUser);
        // Installed before userField.requestFocus at the end of onCreate, so the first focus
        // already goes through the configured listener.
        configureSoftKeyboard(userField);
        passwordField = (EditText) findViewById(R.id.etPassword);
        configureSoftKeyboard(passwordField);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Login is attempted for action id 100, for action 0 with no event or a key-down
                // event, for IME done, and for a key-down Enter or D-pad center; anything else
                // returns false so default handling applies.
                if (id == 100 ||
                        (id == 0 && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        id == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        ImageView logo = findViewById(R.id.ivMain);
        // The enterprise byte array is decoded as the main logo; a null or empty array leaves the
        // layout's image, and any exception is only logged.
        if (PosSession.getInstance(this).getEnterprise() != null) {
            try {
                final byte[] bytes = PosSession.getInstance(this).getEnterprise().getXmlData();
                if (bytes != null && bytes.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    logo.setImageBitmap(bitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        RelativeLayout login = findViewById(R.id.rlLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        ImageView ivSoftware = findViewById(R.id.ivSoftware);
        Bitmap logoBitmap = null;
        try{
            // The software logo comes from the app's private files; if the file is missing the
            // exception is logged and the layout's own image stays.
            FileInputStream inputStream = this.openFileInput("logo-black.png");
            logoBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(logoBitmap!=null){
            ivSoftware.setImageBitmap(logoBitmap);
        }

        // Focus goes to the user field last, after both focus listeners are installed.
        userField.requestFocus();
    }

    /**
     * Both fields are checked before returning, so each empty field gets its own error; when both
     * are empty focus ends on the password field because it is checked second.
     */
    private void attemptLogin() {
        EditText errorField = null;
        boolean cancel = false;

        String username = userField.getText().toString();
        String password = passwordField.getText().toString();

        if (username.isEmpty()) {
            userField.setError(getString(R.string.error_field_required));
            errorField = userField;
            cancel = true;
        }

        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.error_field_required));
            errorField = passwordField;
            cancel = true;
        }

        if (cancel) {
            errorField.requestFocus();
        } else {
            try {
                // Only a true result closes the screen, after a toast whose format is filled with
                // the session's user name and then enterprise name.
                if (PosSession.getInstance(this).authenticate(username, password)){
                    String text = getString(R.string.stLoginSuccess);
                    String user = PosSession.getInstance(this).getUserName();
                    String entName = PosSession.getInstance(this).getEnterpriseName();
                    text = String.format(text, user, entName);
                    ViewUtils.showToast(this, text, Toast.LENGTH_LONG);
                    finish();//user authenticated
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are routed by comparing the exception message with three string
                // resources: blocked or invalid user marks the user field, wrong password marks
                // the password field, any other message is only logged.
                String msg = e.getMessage();
                if (this.getString(R.string.error_user_blocked).equals(msg)) {
                    userField.setError(msg);
                } else if (this.getString(R.string.error_incorrect_password).equals(msg)) {
                    passwordField.setError(msg);
                } else if (this.getString(R.string.error_invalid_username).equals(msg)) {
                    userField.setError(msg);
                }
            }
        }
    }

    /**
     * Chooses soft-keyboard behaviour for one field from the layout mode and the SetKeyboardMode
     * entry in the main window function setting, starting from the KEYBOARD_ON code.
     */
    private void configureSoftKeyboard(EditText field){
        ReceiptData server = PosSession.getInstance(this).getSettings();

        int kMode = PosConstants.KeyboardMode.KEYBOARD_ON.getCode();

        if(server.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode() ||
                server.getLayout().getMode() == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()){
            field.setShowSoftInputOnFocus(false);
            return;
        }
        // The setting holds sections separated by semicolons, each a command and an optional value
        // separated by a comma; for example Foo,1;SetKeyboardMode,3 sets kMode to 3. Only the
        // first SetKeyboardMode section counts, an empty value keeps the default, and a
        // non-numeric value makes parseInt throw NumberFormatException out of this method.
        String config = server.getMainWindowFunction();
        if(config!=null && !config.isEmpty()) {
            String[] sections = config.split(";");
            for (String section : sections) {
                String[] params = section.split(",");
                String command = params[0];
                String value = "";
                if (params.length > 1) {
                    value = params[1];
                }
                if (command.equals("SetKeyboardMode")) {
                    if (!value.isEmpty()) {
                        kMode = Integer.parseInt(value);
                    }
                    break;
                }
            }
        }

        // In alphanumeric mode only non-numeric fields lose the soft keyboard; a plain number or
        // decimal number field falls through to the focus listener below.
        if (kMode == PosConstants.KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() &&
                field.getInputType() != InputType.TYPE_CLASS_NUMBER &&
                field.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            field.setShowSoftInputOnFocus(false);
        } else if (kMode == PosConstants.KeyboardMode.KEYBOARD_OFF.getCode()) {
            // Keyboard off suppresses the soft keyboard on focus for every field.
            field.setShowSoftInputOnFocus(false);
        } else {
            // Any other mode shows the keyboard when the field gains focus and hides it when focus
            // is lost; input method exceptions are only logged.
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // The show request is posted so it runs after the focus change has been
                        // handled, not inside the listener call.
                        field.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager imm = (InputMethodManager) (LoginActivity.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        try {
                            InputMethodManager imm = (InputMethodManager) (LoginActivity.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Reapplies the immersive flags from onCreate each time the screen returns to the
        // foreground, since these visibility flags can be cleared while it is away.
        super.onResume();
        try {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Runs a point-of-sale hardware settings screen. It inflates a preference XML, finds each
 * preference by key and wires printer, product printer, scale, pin pad with bank, RFID reader and
 * customer screen entries to selection dialogs. Shared state sits in fields: deviceConfig is the
 * device configuration object from PosSession and is replaced by every saveDevice result, while
 * one MAC address field per device seeds the preselected row of each address dialog. Picking an
 * address can save a reset row for that device, and for every device except the RFID reader it
 * starts a search at that address; the device dialogs later read the lists PosSession has found.
 * loadPreferences runs at creation and again each time the fragment becomes visible, rebuilding
 * summaries and listeners, and every dialog gets immersive full-screen flags before it is shown.
 */
package app.pos.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.grid.PreferenceAdapter;
import app.grid.PreferenceOption;
import app.grid.SimplePreferenceAdapter;
import app.grid.SimplePreferenceOption;
import app.screen.ScreenDeviceEntry;
import app.sync.BankEntry;
import app.sync.ColumnValue;
import app.sync.DialogHelper;
import app.sync.OrderExtras;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductPrinterSetting;
import app.sync.ReceiptData;
import app.sync.StringPair;
import app.sync.ViewUtils;
import app.sync.XmlValueReader;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import pinpad.PinpadDevice;
import printer.PrinterInfo;

import java.util.ArrayList;

public class HardwarePreferenceFragment extends PreferenceIndentFragment {

    //<editor-fold desc="Variables">
    private View rootView;
    /**
     * loadPreferences enables or disables these categories: the printer one is disabled when the
     * settings carry a non-empty POS printer IP address, and the product printer one when any
     * product printer host has an address or a non-zero number.
     */
    private PreferenceCategory printerCategory, productPrinterCategory;
    /**
     * MAC address destination entries. Each summary shows the matching address field, and a click
     * opens that device's address dialog. All of them except the screen device entry first pass
     * the Bluetooth check.
     */
    private Preference printerMacAddressPreference, productPrinterMacAddressPreference, balanceMacAddressPreference, pinPadMacAddressPreference, rfidReaderMacAddressPreference, screenDeviceMacAddressPreference;
    /**
     * Device picker entries. Their summaries are rebuilt from deviceConfig when preferences load
     * and after each save made from their dialogs.
     */
    private Preference printerPreference, productPrinterPreference, balanceCommunicationPreference, pinPadPreference, bankPreference, screenDevicePreference;
    /**
     * Its value is deviceConfig.getLevel as text, and its summary is the staProtocol entry at
     * level minus one. For example, level 2 shows the second array entry, and level 0 leaves the
     * summary as it was.
     */
    private ListPreference balanceProtocol;
    /**
     * Its value and summary come from deviceConfig.getFontName; a change only updates the summary,
     * and nothing is saved here.
     */
    private ListPreference rfidReader;

    /**
     * One address per device, read from deviceConfig in loadPreferences, with the device's own
     * address as fallback when the stored one is null or empty. Each address dialog compares the
     * pick with its field to decide whether the device row must be reset.
     */
    private String printerMacAddress, productPrinterMacAddress, balanceMacAddress, pinPadMacAddress, rfidReaderMacAddress, screenDeviceMacAddress;
    private ReceiptData terminalInfo;
    /**
     * Replaced by the return value of every saveDevice call, so later reads (getNote, getSubtitle,
     * getDepth and the rest) see the last saved state. The pin pad dialog also writes into it
     * directly before any save.
     */
    private OrderExtras deviceConfig;
    /**
     * Refreshed from getFoundPrinters each time a printer dialog opens. The OK handlers scan it by
     * name to find the connection type and model.
     */
    private ArrayList<PrinterInfo> printers;
    /**
     * Refreshed from getFoundPinpads when the pin pad dialog opens, then scanned by name on OK to
     * find type and address.
     */
    private ArrayList<PinpadDevice> pinPads;
    /**
     * Pairs of address and label: the device's own address labelled with Build.MODEL when known,
     * then the remote addresses. Dialog row positions index straight into it, so it is rebuilt
     * right before each address dialog is built.
     */
    private ArrayList<StringPair> macAddressEntries;
    /**
     * Bank accounts after the filter in loadPreferences; the bank dialog lists their descriptions
     * in this order.
     */
    private ArrayList<BankEntry> banks;
    /**
     * Refreshed from getScreenDevices when the screen device dialog opens, and searched by name on
     * OK to find the device address.
     */
    private ArrayList<ScreenDeviceEntry> screenDevices;
    /**
     * Description of the filtered bank whose id equals deviceConfig.getDepth, or empty when none
     * matches. It drives the preselected bank row and the bank summary.
     */
    private String selectedBank;
    //</editor-fold>

    //<editor-fold desc="Dialog Methods">
    private void showBalanceMacAddressDialog() {
        // Lets the user choose where the scale is attached. On OK it stores the chosen address; if
        // the address changed, it saves a scale row with an empty port and device -1, clears both
        // scale summaries and pushes the scale config. A scale search at the chosen address always
        // follows. The address list is reloaded first so the rows match the current known
        // addresses.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        // Stays -1 when no entry equals the stored address, for example when the stored remote
        // address is no longer reported. The dialog then opens with no row checked.
        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // The checked flag and selectedPosition use the same equality test, so the adapter's
            // initial state and the builder's checked item agree. The option keeps the order of
            // macAddressEntries.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(balanceMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(balanceMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        // Row clicks are ignored here; the choice is read from adapter.getSelectedPosition only
        // when OK is pressed.
        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter position maps back into macAddressEntries because the options were
                // added in the same order.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                balanceMacAddressPreference.setSummary(selectedMacAddress);

                // Save mac address destination
                boolean macAddressDestinationChanged = !selectedMacAddress.equals(balanceMacAddress);
                // Assigned only after the change flag was computed against the old address,
                // because the comparison needs the previous value.
                balanceMacAddress = macAddressEntries.get(selectedPosition).getFirst();

                if (macAddressDestinationChanged) {
                    // Moving the scale to another address empties ScaleCom and sets ScaleDevice to
                    // -1, so the port and protocol of the old address are not carried over to a
                    // different device.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", balanceMacAddress));
                    params.add(new ColumnValue("ScaleCom", ""));
                    params.add(new ColumnValue("ScaleDevice", "-1"));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ScaleDevices");

                    // Both summaries are cleared to match the reset row; they fill again once a
                    // port and protocol are chosen.
                    balanceCommunicationPreference.setSummary("");
                    balanceProtocol.setSummary("");

                    // The push comes after saveDevice, so it sends the row that was just reset.
                    PosSession.getInstance(requireContext()).sendScaleConfig();
                }

                // Runs even when the address is unchanged, so pressing OK always refreshes the
                // scale list that showScaleDialog reads.
                searchScales();

                dialog.dismiss();
            }
        });

        // A null listener means Cancel only closes the dialog: no field, summary or row changes.
        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        // The flags are applied after create and before show, so the dialog window exists and has
        // not yet appeared.
        applyFullscreen(dialog);

        dialog.show();
    }
    private void showPinPadMacAddressDialog() {
        // Same address picker for the pin pad. A changed address saves a pin pad row with empty
        // name and location and with Type and Bank set to -1, pushes the pin pad config right
        // away, and clears the bank and pin pad summaries. A pin pad search at the chosen address
        // always follows.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // Marks the row whose address equals pinPadMacAddress; when none matches,
            // selectedPosition stays -1 and no row is checked.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(pinPadMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(pinPadMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index into macAddressEntries, which was filled in the same order as the options.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                pinPadMacAddressPreference.setSummary(selectedMacAddress);

                // Save mac address destination
                boolean macAddressDestinationChanged = !selectedMacAddress.equals(pinPadMacAddress);
                // Updated after the comparison so the change flag still reflects the old address.
                pinPadMacAddress = selectedMacAddress;

                if (macAddressDestinationChanged) {
                    // The reset clears Name and Location and sets Type and Bank to -1. A device or
                    // bank chosen for the old address is therefore not reused for the new one.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", pinPadMacAddress));
                    params.add(new ColumnValue("Name", ""));
                    params.add(new ColumnValue("Type", "-1"));
                    params.add(new ColumnValue("Location", ""));
                    params.add(new ColumnValue("Bank", "-1"));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "PinPads");
                    // Called here with (false, false), while the device and bank dialogs call it
                    // with (false, true) after their saves.
                    PosSession.getInstance(requireContext()).sendPinPadConfig(false, false);

                    bankPreference.setSummary("");
                    pinPadPreference.setSummary("");
                }

                // Always runs, so pressing OK refreshes the found pin pads even when the address
                // did not change.
                searchPinPads();

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    private void showRfidReaderMacAddressDialog() {
        // Address picker for the RFID reader. Nothing is saved and no search runs: the choice only
        // updates the field and its summary, and loadPreferences reassigns the field from
        // deviceConfig.getColor on its next run.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // Same preselection rule as the other address dialogs: the row equal to
            // rfidReaderMacAddress is checked, or none.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(rfidReaderMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(rfidReaderMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index into macAddressEntries, built in the same order as the options.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                rfidReaderMacAddressPreference.setSummary(selectedMacAddress);

                // Save mac address destination
                boolean macAddressDestinationChanged = !selectedMacAddress.equals(rfidReaderMacAddress);
                // Set after the comparison so the flag compares against the previous address.
                rfidReaderMacAddress = selectedMacAddress;

                if (macAddressDestinationChanged) {
                    // A new address only blanks the reader summary; the rfidReader list value
                    // itself is left as it was.
                    rfidReader.setSummary("");
                }

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    private void showScreenDeviceMacAddressDialog() {
        // Address picker for the customer screen device. Nothing is saved here. A changed address
        // clears the screen device summary, and a screen device search at the chosen address
        // always runs.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // Checks the row whose address equals screenDeviceMacAddress; no match leaves the
            // dialog without a checked row.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(screenDeviceMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(screenDeviceMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index into macAddressEntries, built in the same order as the options.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                screenDeviceMacAddressPreference.setSummary(selectedMacAddress);

                // Save mac address destination
                boolean macAddressDestinationChanged = !selectedMacAddress.equals(screenDeviceMacAddress);
                // Updated after the comparison, so macAddressDestinationChanged reflects the old
                // value.
                screenDeviceMacAddress = selectedMacAddress;

                if (macAddressDestinationChanged) {
                    screenDevicePreference.setSummary("");
                }

                // Runs on every OK so the list read by showScreenDeviceDialog matches the chosen
                // address.
                searchScreenDevices();

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    private void showPrinterMacAddressDialog() {
        // Address picker for the receipt printer. A changed address saves a Printers row with
        // empty name and location and Type -1, clears the printer summary and pushes the printer
        // config. A printer search at the chosen address always follows.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // Preselects the row equal to printerMacAddress; with no match none is checked.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(printerMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(printerMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index into macAddressEntries, matching the option order.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                printerMacAddressPreference.setSummary(macAddressEntries.get(selectedPosition).getFirst()); // Mac address

                boolean macAddressDestinationChanged = !selectedMacAddress.equals(printerMacAddress);
                // Set only after the change flag was computed against the previous address.
                printerMacAddress = selectedMacAddress;

                if (macAddressDestinationChanged) {
                    // Resets name, type and location so a printer chosen for the old address is
                    // not kept for the new one.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", printerMacAddress));
                    params.add(new ColumnValue("Printer", ""));
                    params.add(new ColumnValue("Type", "-1"));
                    params.add(new ColumnValue("Location", ""));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "Printers");
                    printerPreference.setSummary("");

                    // Pushed after the save so it carries the reset row.
                    PosSession.getInstance(requireContext()).sendPrinterConfig();
                }

                // Always searches, so the next printer dialog lists devices found at the chosen
                // address.
                searchPrinters();

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    private void showProductPrinterMacAddressDialog() {
        // Address picker for the product printer, written to the ProductsPrinters table. A changed
        // address saves a reset row with empty name and location and Type -1, and clears the
        // summary; unlike the receipt printer, no config push follows. A search at the chosen
        // address always runs.
        loadMacAddresses();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle(getString(R.string.stMacAddress));
        ArrayList<PreferenceOption> preferenceOptions = new ArrayList<>();

        int selectedPosition = -1;

        for (int index = 0; index < macAddressEntries.size(); index ++) {
            // Preselects the row equal to productPrinterMacAddress; no match means no checked row.
            preferenceOptions.add(new PreferenceOption(macAddressEntries.get(index).getFirst(), macAddressEntries.get(index).getSecond(), macAddressEntries.get(index).getFirst().equals(productPrinterMacAddress)));

            if (macAddressEntries.get(index).getFirst().equals(productPrinterMacAddress))
                selectedPosition = index;
        }

        PreferenceAdapter adapter = new PreferenceAdapter(requireContext(), preferenceOptions);

        alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index into macAddressEntries, matching the option order.
                int selectedPosition = adapter.getSelectedPosition();
                String selectedMacAddress = macAddressEntries.get(selectedPosition).getFirst();
                productPrinterMacAddressPreference.setSummary(selectedMacAddress); // Mac address

                boolean macAddressDestinationChanged = !selectedMacAddress.equals(productPrinterMacAddress);
                // Updated after the comparison so the change flag reflects the old address.
                productPrinterMacAddress = selectedMacAddress;

                if (macAddressDestinationChanged) {
                    // Same reset fields as the receipt printer, but saved to the product printer
                    // table.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", productPrinterMacAddress));
                    params.add(new ColumnValue("Printer", ""));
                    params.add(new ColumnValue("Type", "-1"));
                    params.add(new ColumnValue("Location", ""));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ProductsPrinters");

                    productPrinterPreference.setSummary("");
                }

                // Searches with productPrinterMacAddress. The result lands in the same found
                // printer list that both printer dialogs read.
                searchProductPrinters();

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

        AlertDialog dialog = alertDialog.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    private void showPinPadDialog() {
        // Lists the found pin pads by name and preselects the one stored in deviceConfig.getNote.
        // On OK the name, type and address are written into deviceConfig; the row is saved and
        // pushed only once a bank is set, and the summary shows the name with a connection tag.
        pinPads = PosSession.getInstance(requireContext()).getFoundPinpads();

        // Checked after the list is read: without an enterprise in the session, the sync error is
        // shown and no list opens, even when pin pads were found.
        if (PosSession.getInstance(requireContext()).getEnterprise() == null) {
            showSyncDisabledError();
            return;
        }

        if (pinPads.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stPinPadTradeMarkModel));

            // The local array shadows the field of the same name, so the field is reached through
            // HardwarePreferenceFragment.this.
            String[] pinPads = new String[HardwarePreferenceFragment.this.pinPads.size()];

            for (int index = 0; index < HardwarePreferenceFragment.this.pinPads.size(); index++)
                pinPads[index] = HardwarePreferenceFragment.this.pinPads.get(index).getName();

            // The stored name selects the checked row; if it matches no found name, nothing is
            // checked.
            String selectedPinPad = deviceConfig.getNote();
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < pinPads.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(pinPads[index], pinPads[index].equals(selectedPinPad)));

                if (pinPads[index].equals(selectedPinPad))
                    selectedPosition = index;
            }

            // The adapter tracks the checked row; the OK handler reads it back as an index into
            // the name array.
            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalPinPads = pinPads;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index into finalPinPads, which has the same order as the found list.
                    int selectedPosition = adapter.getSelectedPosition();
                    String selectedPinPad = finalPinPads[selectedPosition];
                    deviceConfig.setNote(selectedPinPad);
                    // These defaults stay 0 and empty when no found device has the chosen name.
                    int selectedType = 0;
                    String pinPadAddress = "";

                    // The loop has no break, so with duplicate names the last match supplies the
                    // type and address.
                    for (PinpadDevice device : HardwarePreferenceFragment.this.pinPads) {
                        if (device.getName().equals(finalPinPads[selectedPosition])) {
                            selectedType = device.getType();
                            pinPadAddress = device.getAddress();
                        }
                    }

                    // Written to deviceConfig before any save. The summary below, and a later bank
                    // choice (which reads getNote, getCount and getPrefix back), see them even
                    // when no row is written yet.
                    deviceConfig.setCount(selectedType);
                    deviceConfig.setPrefix(pinPadAddress);

                    // The pin pad row is saved and pushed only once a bank id is set. Until then
                    // the name, type and location live only on the in-memory config, and the name
                    // and type show in the summary.
                    if (deviceConfig.getDepth() != 0) {
                        ArrayList<ColumnValue> params = new ArrayList<>();
                        params.add(new ColumnValue("MACDestination", pinPadMacAddress));
                        params.add(new ColumnValue("Name", selectedPinPad));
                        params.add(new ColumnValue("Type", String.valueOf(selectedType)));
                        params.add(new ColumnValue("Location", pinPadAddress));
                        deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "PinPads");

                        // Starts SplashScreenActivity with FLAG_ACTIVITY_NEW_TASK before the
                        // config push. When an instance is already current, a message goes to
                        // DialogHelper and setForceHide(false) is called.
                        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        if (SplashScreenActivity.currentActivity != null) {
                            DialogHelper.showMessage("showPinpadsPreference","SplashScreen hide", 2);
                            SplashScreenActivity.setForceHide(false);
                        }

                        PosSession.getInstance(requireContext()).sendPinPadConfig(false, true);
                    }

                    // The tag comes from the type stored with setCount. USB and BLUETOOTH keep
                    // their names, TCP shows as NETWORK, and any other code shows the bare name;
                    // for example, a device whose type equals the TCP code shows "Name [NETWORK]".
                    if (deviceConfig.getCount() == PosConstants.ConnectionType.USB.getCode())
                        pinPadPreference.setSummary(String.format("%s [USB]", deviceConfig.getNote()));
                    else if (deviceConfig.getCount() == PosConstants.ConnectionType.BLUETOOTH.getCode())
                        pinPadPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getNote()));
                    else if (deviceConfig.getCount() == PosConstants.ConnectionType.TCP.getCode())
                        pinPadPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getNote()));
                    else
                        pinPadPreference.setSummary(deviceConfig.getNote());

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            // Empty list: a message-only dialog opens, and both buttons just close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoPinpadFound));
            builder.setTitle(getString(R.string.stPinPadTradeMarkModel));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showBankDialog() {
        // Uses the banks filtered by the last loadPreferences run; the list is not reloaded here.
        // On OK the chosen bank id goes into deviceConfig, the full pin pad row is saved with that
        // bank, the splash is opened, the config is pushed and the summary shows the bank
        // description.
        if (banks.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stBank));

            // The local array shadows the banks field, which is reached through this.banks.
            String[] banks = new String[this.banks.size()];

            for (int index = 0; index < this.banks.size(); index++)
                banks[index] = this.banks.get(index).getDescription();

            // A row is checked when its description equals selectedBank; an empty selectedBank
            // checks none.
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < banks.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(banks[index], banks[index].equals(selectedBank)));

                if (banks[index].equals(selectedBank))
                    selectedPosition = index;
            }

            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalBanks = banks;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedPosition = adapter.getSelectedPosition();

                    // Finds the id of the first bank whose description matches, then stops; the id
                    // stays 0 when no description matches.
                    String selectedBank = finalBanks[selectedPosition];
                    int selectedNSUCode = 0;

                    for (BankEntry bank : HardwarePreferenceFragment.this.banks) {
                        if (bank.getDescription().equals(selectedBank)) {
                            selectedNSUCode = bank.getId();
                            break;
                        }
                    }

                    // Setting the id through setDepth is what later lets the pin pad dialog save
                    // its row, since that dialog writes only when getDepth is non-zero.
                    deviceConfig.setDepth(selectedNSUCode);

                    // Name, type and location are taken from deviceConfig as left by the pin pad
                    // dialog. A device picked before any bank is therefore saved together with the
                    // bank here.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", pinPadMacAddress));
                    params.add(new ColumnValue("Name", deviceConfig.getNote()));
                    params.add(new ColumnValue("Type", String.valueOf(deviceConfig.getCount())));
                    params.add(new ColumnValue("Location", deviceConfig.getPrefix()));
                    params.add(new ColumnValue("Bank", String.valueOf(selectedNSUCode)));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "PinPads");

                    // Same splash start and force-hide reset as the pin pad save, followed by a
                    // pin pad config push with (false, true).
                    Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (SplashScreenActivity.currentActivity != null) {
                        DialogHelper.showMessage("showBankPreference","SplashScreen hide", 2);
                        SplashScreenActivity.setForceHide(false);
                    }

                    PosSession.getInstance(requireContext()).sendPinPadConfig(false, true);

                    // Shows the chosen description. The selectedBank field is refreshed only when
                    // loadPreferences runs again.
                    bankPreference.setSummary(selectedBank);

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoBanksFound));
            builder.setTitle(getString(R.string.stBank));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showPrinterDialog() {
        // Lists found printers by name, preselecting deviceConfig.getSubtitle. On OK it saves a
        // Printers row with the chosen name, connection type and model, sets a tagged summary and
        // pushes the printer config.
        printers = PosSession.getInstance(requireContext()).getFoundPrinters();

        if (printers.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stPrinter));

            // The local array shadows the printers field, so the field is read through
            // HardwarePreferenceFragment.this.
            String[] printers = new String[HardwarePreferenceFragment.this.printers.size()];

            for (int index = 0; index < HardwarePreferenceFragment.this.printers.size(); index++)
                printers[index] = HardwarePreferenceFragment.this.printers.get(index).getName();

            // The stored name selects the checked row; a name not in the found list leaves none
            // checked.
            String selectedPrinter = deviceConfig.getSubtitle();
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < printers.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(printers[index], printers[index].equals(selectedPrinter)));

                if (printers[index].equals(selectedPrinter))
                    selectedPosition = index;
            }

            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalPrinters = printers;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index into finalPrinters, which follows the found list order.
                    int selectedPosition = adapter.getSelectedPosition();

                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", printerMacAddress));
                    params.add(new ColumnValue("Printer", finalPrinters[selectedPosition]));
                    // Defaults to 0 and an empty model when no found printer has the chosen name.
                    // With duplicate names, the last match wins because the loop does not break.
                    int selectedConnectionType = 0;
                    String selectedModel = "";
                    for (PrinterInfo printerInfo : HardwarePreferenceFragment.this.printers) {
                        if (printerInfo.getName().equals(finalPrinters[selectedPosition])) {
                            selectedConnectionType = printerInfo.getConnectionType();
                            selectedModel = printerInfo.getModel();
                        }
                    }
                    params.add(new ColumnValue("Type", String.valueOf(selectedConnectionType)));
                    params.add(new ColumnValue("Location", String.valueOf(selectedModel)));
                    // The returned config replaces deviceConfig, so the summary below reads the
                    // saved values.
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "Printers");

                    // selected printer connection type
                    if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.USB.getCode())
                        printerPreference.setSummary(String.format("%s [USB]", deviceConfig.getSubtitle()));
                    else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.BLUETOOTH.getCode())
                        printerPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getSubtitle()));
                    else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.TCP.getCode())
                        printerPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getSubtitle()));
                    else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.SHARED.getCode())
                        printerPreference.setSummary(String.format("%s [SHARED]", deviceConfig.getSubtitle()));
                    else
                        printerPreference.setSummary(deviceConfig.getSubtitle());

                    // The push comes after the save and the summary, so it sends the new row.
                    PosSession.getInstance(requireContext()).sendPrinterConfig();

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            // Empty list: a message-only dialog opens, and both buttons close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoPrintersFound));
            builder.setTitle(getString(R.string.stPrinter));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showProductPrinterDialog() {
        // Same flow as the receipt printer dialog, but the preselected name comes from getLabel,
        // the row goes to ProductsPrinters, the tag comes from getWidth, and no config is pushed
        // afterwards.
        printers = PosSession.getInstance(requireContext()).getFoundPrinters();

        if (printers.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stProductPrinter));

            // The local array shadows the printers field, which is read through
            // HardwarePreferenceFragment.this.
            String[] printers = new String[HardwarePreferenceFragment.this.printers.size()];

            for (int index = 0; index < HardwarePreferenceFragment.this.printers.size(); index++)
                printers[index] = HardwarePreferenceFragment.this.printers.get(index).getName();

            // A stored name missing from the found list leaves no row checked.
            String selectedProductPrinter = deviceConfig.getLabel();
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < printers.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(printers[index], printers[index].equals(selectedProductPrinter)));

                if (printers[index].equals(selectedProductPrinter))
                    selectedPosition = index;
            }

            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalProductPrinters = printers;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index into finalProductPrinters, in the same order as the found list.
                    int selectedPosition = adapter.getSelectedPosition();

                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", productPrinterMacAddress));
                    params.add(new ColumnValue("Printer", finalProductPrinters[selectedPosition]));
                    // Defaults to 0 and an empty model when no found printer matches; the last
                    // match wins if names repeat.
                    int selectedConnectionType = 0;
                    String selectedModel = "";
                    for (PrinterInfo printerInfo : HardwarePreferenceFragment.this.printers) {
                        if (printerInfo.getName().equals(finalProductPrinters[selectedPosition])) {
                            selectedConnectionType = printerInfo.getConnectionType();
                            selectedModel = printerInfo.getModel();
                        }
                    }
                    params.add(new ColumnValue("Type", String.valueOf(selectedConnectionType)));
                    params.add(new ColumnValue("Location", String.valueOf(selectedModel)));
                    // The result replaces deviceConfig, and getLabel and getWidth then give the
                    // saved name and connection type for the summary.
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ProductsPrinters");

                    // selected printer connection type
                    if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.USB.getCode())
                        productPrinterPreference.setSummary(String.format("%s [USB]", deviceConfig.getLabel()));
                    else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.BLUETOOTH.getCode())
                        productPrinterPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getLabel()));
                    else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.TCP.getCode())
                        productPrinterPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getLabel()));
                    else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.SHARED.getCode())
                        productPrinterPreference.setSummary(String.format("%s [SHARED]", deviceConfig.getLabel()));
                    else
                        productPrinterPreference.setSummary(deviceConfig.getLabel());

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            // Empty list: a message-only dialog titled stPrinter, as in the receipt printer case;
            // both buttons close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoPrintersFound));
            builder.setTitle(getString(R.string.stPrinter));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showScaleDialog() {
        // The scale dialog offers the scales found by PosSession as ports and preselects the one
        // equal to getRoute.
        ArrayList<String> groups = PosSession.getInstance(requireContext()).getFoundScales();

        if (groups.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stBalance));

            String[] scales = new String[groups.size()];

            // Copies the found ports into an array in list order, so row positions map straight
            // back to port strings.
            for (int index = 0; index < groups.size(); index++)
                scales[index] = groups.get(index);

            String selectedScale = deviceConfig.getRoute();
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < scales.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(scales[index], scales[index].equals(selectedScale)));

                if (scales[index].equals(selectedScale))
                    selectedPosition = index;
            }

            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalScales = scales;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index into finalScales, which keeps the found order.
                    int selectedPosition = adapter.getSelectedPosition();

                    // The protocol saved alongside the port is the current balanceProtocol value.
                    // The -1 written by an address change is replaced by whatever the list holds
                    // at this point.
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("MACDestination", balanceMacAddress));
                    params.add(new ColumnValue("ScaleCom", finalScales[selectedPosition]));
                    params.add(new ColumnValue("ScaleDevice", String.valueOf(balanceProtocol.getValue())));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ScaleDevices");

                    // Reads the port back from the returned config, not from the local array.
                    balanceCommunicationPreference.setSummary(deviceConfig.getRoute());

                    // Pushes the scale config after the save so it includes the new port.
                    PosSession.getInstance(requireContext()).sendScaleConfig();

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            // Empty list: a message-only dialog opens, and both buttons close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoScalesFound));
            builder.setTitle(getString(R.string.stBalance));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showScreenDeviceDialog() {
        // Lists screen devices by name, preselecting the one equal to deviceConfig.getIcon. On OK
        // it saves the chosen device's address under ScreenDevice, shows getIcon from the returned
        // config and pushes the screen config.
        screenDevices = PosSession.getInstance(requireContext()).getScreenDevices();

        if (screenDevices.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog.setTitle(getString(R.string.stScreenDevice));

            String[] devices = new String[screenDevices.size()];

            for (int index = 0; index < screenDevices.size(); index++)
                devices[index] = screenDevices.get(index).getName();

            // Stored value compared with device names; no match means no checked row.
            String selectedDevice = deviceConfig.getIcon();
            ArrayList<SimplePreferenceOption> preferenceOptions = new ArrayList<>();
            int selectedPosition = -1;

            for (int index = 0; index < devices.length; index ++) {
                preferenceOptions.add(new SimplePreferenceOption(devices[index], devices[index].equals(selectedDevice)));

                if (devices[index].equals(selectedDevice))
                    selectedPosition = index;
            }

            SimplePreferenceAdapter adapter = new SimplePreferenceAdapter(requireContext(), preferenceOptions);

            alertDialog.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            String[] finalDevices = devices;

            alertDialog.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index into finalDevices, which follows the screenDevices order.
                    int selectedPosition = adapter.getSelectedPosition();

                    ArrayList<ColumnValue> params = new ArrayList<>();
                    // Starts as the destination address and is replaced by the address of the last
                    // device whose name matches; with no match, the destination address itself is
                    // saved as ScreenDevice.
                    String selectedAidl = screenDeviceMacAddress;

                    for (ScreenDeviceEntry device : screenDevices) {
                        if (device.getName().equals(finalDevices[selectedPosition]))
                            selectedAidl = device.getAddress();
                    }

                    params.add(new ColumnValue("MACDestination", screenDeviceMacAddress));
                    params.add(new ColumnValue("ScreenDevice", selectedAidl));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ScreenDevices");

                    // The summary comes from the saved config, so it shows what getIcon returns
                    // after the write.
                    screenDevicePreference.setSummary(deviceConfig.getIcon());

                    // Sent after the save so it carries the new device.
                    PosSession.getInstance(requireContext()).sendScreenConfig();

                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.stCancelar), null);

            AlertDialog dialog = alertDialog.create();

            applyFullscreen(dialog);

            dialog.show();
        }
        else {
            // Empty list: a message-only dialog opens, and both buttons close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.stNoScreenDevicesFound));
            builder.setTitle(getString(R.string.stScreenDevice));

            builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.stCancelar), null);

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            applyFullscreen(dialog);

            dialog.show();
        }
    }
    private void showSyncDisabledError() {
        // Error dialog used when the session has no enterprise; both buttons only close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(getString(R.string.stSyncDisabledError));
        builder.setTitle(getString(R.string.stErro));

        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.stCancelar), null);

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        applyFullscreen(dialog);

        dialog.show();
    }
    //</editor-fold>

    //<editor-fold desc="Binder Methods">
    private void bindBankPreference () {
        // Each binder is null-guarded because findPreference gives null for a key missing from the
        // XML. The setter replaces any previous listener, so the repeated binding on each load
        // does not stack handlers.
        if (bankPreference != null) {
            bankPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click as handled.
                    showBankDialog();

                    return true;
                }
            });
        }
    }
    private void bindPinPadPreference() {
        // Guarded for a missing key; the listener set here replaces the one from the previous
        // load.
        if (pinPadPreference != null) {
            pinPadPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPinPadDialog();

                    return true;
                }
            });
        }
    }
    private void bindPrinterPreference() {
        // Called only when no POS printer IP address is configured, so a disabled printer category
        // keeps whatever listener it had before.
        if (printerPreference != null) {
            printerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPrinterDialog();

                    return true;
                }
            });
        }
    }
    private void bindProductPrinterPreference() {
        // Called only when no product printer host is configured.
        if (productPrinterPreference != null) {
            productPrinterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showProductPrinterDialog();

                    return true;
                }
            });
        }
    }
    private void bindBalancePreference() {
        // The communication entry opens the port list; the protocol is chosen through the separate
        // list preference.
        if (balanceCommunicationPreference != null) {
            balanceCommunicationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showScaleDialog();

                    return true;
                }
            });
        }
    }
    private void bindScreenDevicePreference() {
        // Replaces the previous click listener on each load.
        if (screenDevicePreference != null) {
            screenDevicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showScreenDeviceDialog();

                    return true;
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Search Methods">
    private void searchPinPads() {
        // Each search method shows a long toast, starts SplashScreenActivity in a new task, resets
        // force hide when a splash instance is already current, and then asks PosSession to search
        // at the given address with true as the second argument. The dialogs later read the
        // results through the getFound methods.
        ViewUtils.showToast(requireActivity(), getString(R.string.stGettingPinpadList), Toast.LENGTH_LONG);

        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Hardware SearchPinpads","SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }

        PosSession.getInstance(requireContext()).searchPinpads(pinPadMacAddress, true);
    }
    private void searchPrinters() {
        // Searches with printerMacAddress, so the address must be stored before this call.
        ViewUtils.showToast(requireActivity(), getString(R.string.stGettingPrinterList), Toast.LENGTH_LONG);

        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Hardware SearchPrinters","SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }

        PosSession.getInstance(requireContext()).searchPrinters(printerMacAddress, true);
    }
    private void searchProductPrinters() {
        // Feeds the same found printer list as searchPrinters, but searches at
        // productPrinterMacAddress.
        ViewUtils.showToast(requireActivity(), getString(R.string.stGettingPrinterList), Toast.LENGTH_LONG);

        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Hardware SearchPrinters","SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }

        PosSession.getInstance(requireContext()).searchPrinters(productPrinterMacAddress, true);
    }
    private void searchScales() {
        // Searches at balanceMacAddress; showScaleDialog later reads getFoundScales.
        ViewUtils.showToast(requireActivity(), getString(R.string.stGettingScaleList), Toast.LENGTH_LONG);

        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Hardware SearchScales","SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }

        PosSession.getInstance(requireContext()).searchScales(balanceMacAddress, true);
    }
    private void searchScreenDevices() {
        // Searches at screenDeviceMacAddress; showScreenDeviceDialog later reads getScreenDevices.
        ViewUtils.showToast(requireActivity(), getString(R.string.stGettingScreenDeviceList), Toast.LENGTH_LONG);

        Intent intent = new Intent(requireActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Hardware SearchScales","SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }

        PosSession.getInstance(requireContext()).searchScreenDevices(screenDeviceMacAddress, true);
    }
    private boolean isBluetoothEnabled() {
        // Get the default bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check for bluetooth support in the first place
        if (bluetoothAdapter == null) {
            // No adapter: a toast is shown and the method goes on to return true, so the caller
            // opens its dialog.
            ViewUtils.showToast(requireActivity(), getString(R.string.stDeviceDoesntSupportBluetooth), Toast.LENGTH_LONG);
        }
        else if (!bluetoothAdapter.isEnabled())
            return false;

        // Reached when there is no adapter or the adapter is enabled. Only a present but disabled
        // adapter returns false, which makes callers send an enable request instead.
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Load methods">
    private void loadMacAddresses() {
        // Rebuilds the address list: the device's own address, labelled with Build.MODEL, comes
        // first only when it is non-null and non-empty, and the remote addresses follow. Without
        // an own address the remote addresses start at row 0.
        String ownMacAddress = PosSession.getInstance(requireContext()).getMacAddress();

        macAddressEntries = new ArrayList<>();

        // Local MacAddress
        if (ownMacAddress != null && !ownMacAddress.isEmpty())
            macAddressEntries.add(new StringPair(ownMacAddress, Build.MODEL));

        macAddressEntries.addAll(PosSession.getInstance(requireContext()).getRemoteMacAddresses());
    }
    private void loadPreferences() {
        // loadDevices runs first; then settings and device config are read from the session and
        // every field, summary and listener is rebuilt. The method runs again each time the
        // fragment becomes visible.
        PosSession.getInstance(requireContext()).loadDevices();

        terminalInfo = PosSession.getInstance(requireContext()).getSettings();
        deviceConfig = PosSession.getInstance(requireContext()).getDeviceConfig();
        String ownMacAddress = PosSession.getInstance(requireContext()).getMacAddress();
        // A non-empty getPosPrinterIpAddress value disables the printer category and skips all of
        // its binding below.
        String loginType = PosSession.getInstance(requireContext()).getSettings().getPosPrinterIpAddress();

        ArrayList<ProductPrinterSetting> hosts = PosSession.getInstance(requireContext()).getSettings().getProductPrinters();

        // Built the same way as in loadMacAddresses, except that the remote addresses are appended
        // after the bank filter.
        macAddressEntries = new ArrayList<>();

        // Local MacAddress
        if (ownMacAddress != null && !ownMacAddress.isEmpty())
            macAddressEntries.add(new StringPair(ownMacAddress, Build.MODEL));

        // Bank information
        banks = PosSession.getInstance(requireContext()).getBankAccounts();

        // A bank is kept only when the TEFPAYGOAUTH and TEFPAYGOSERVER lookups for its code are
        // both non-null and non-empty.
        ArrayList<BankEntry> validBanks = new ArrayList<>();
        // Reset before the loop so a description from an earlier load does not survive when the
        // stored id no longer matches a kept bank.
        selectedBank = "";

        for (BankEntry bankEntry : banks) {
            String tefPayAuth = XmlValueReader.selectValue(requireContext(), "XML/TEFPAYGOAUTH", bankEntry.getCode());
            String tefPayServer = XmlValueReader.selectValue(requireContext(), "XML/TEFPAYGOSERVER", bankEntry.getCode());
            String tefStone = XmlValueReader.selectValue(requireContext(), "XML/TEFSTONECODE", bankEntry.getCode());
            String tefPagbank = XmlValueReader.selectValue(requireContext(), "XML/TEFPAGBANKCODE", bankEntry.getCode());

            if (tefPayAuth == null || tefPayAuth.isEmpty() || tefPayServer == null || tefPayServer.isEmpty())
                continue;

            validBanks.add(bankEntry);

            // Only kept banks can be selected, so an id that belongs to a filtered-out bank leaves
            // selectedBank empty.
            if (bankEntry.getId() == deviceConfig.getDepth())
                selectedBank = bankEntry.getDescription();
        }

        banks = validBanks;


        // Other known mac addresses
        macAddressEntries.addAll(PosSession.getInstance(requireContext()).getRemoteMacAddresses());

        // Each device's stored destination address comes from its own deviceConfig getter.
        printerMacAddress = deviceConfig.getTitle();
        productPrinterMacAddress = deviceConfig.getSuffix();
        balanceMacAddress = deviceConfig.getPath();
        pinPadMacAddress = deviceConfig.getKeyName();
        rfidReaderMacAddress = deviceConfig.getColor();
        screenDeviceMacAddress = deviceConfig.getTooltip();

        // A null or empty stored address falls back to ownMacAddress, which may itself be null
        // when the session has no own address.
        if (printerMacAddress == null || printerMacAddress.isEmpty()) {
            printerMacAddress = ownMacAddress;
        }
        if (productPrinterMacAddress == null || productPrinterMacAddress.isEmpty()) {
            productPrinterMacAddress = ownMacAddress;
        }
        if (balanceMacAddress == null || balanceMacAddress.isEmpty()) {
            balanceMacAddress = ownMacAddress;
        }
        if (pinPadMacAddress == null || pinPadMacAddress.isEmpty()) {
            pinPadMacAddress = ownMacAddress;
        }
        if (rfidReaderMacAddress == null || rfidReaderMacAddress.isEmpty()) {
            rfidReaderMacAddress = ownMacAddress;
        }
        if (screenDeviceMacAddress == null || screenDeviceMacAddress.isEmpty()) {
            screenDeviceMacAddress = ownMacAddress;
        }

        // Either disables the printer category, or enables it and binds its picker, address entry
        // and summary.
        if (loginType != null && !loginType.isEmpty()) {
            if (printerCategory != null)
                printerCategory.setEnabled(false);
        } else {
            if (printerCategory != null)
                printerCategory.setEnabled(true);

            bindPrinterPreference();

            if (printerMacAddressPreference != null) {
                printerMacAddressPreference.setSummary(printerMacAddress);
                printerMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // When Bluetooth is off, the enable request uses code 101, and
                        // onActivityResult reopens this address dialog for that code.
                        if (isBluetoothEnabled())
                            showPrinterMacAddressDialog();
                        else {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 101);
                        }

                        return true;
                    }
                });
            }

            // The summary is rebuilt only when a printer name is stored. getPosition picks the
            // tag: USB, BLUETOOTH, TCP shown as NETWORK, SHARED, or the bare name for any other
            // code.
            if (printerPreference != null && deviceConfig.getSubtitle() != null && !deviceConfig.getSubtitle().isEmpty()) {
                // selected printer connection type
                if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.USB.getCode())
                    printerPreference.setSummary(String.format("%s [USB]", deviceConfig.getSubtitle()));
                else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.BLUETOOTH.getCode())
                    printerPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getSubtitle()));
                else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.TCP.getCode())
                    printerPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getSubtitle()));
                else if (deviceConfig.getPosition() == PosConstants.SharedConnectionType.SHARED.getCode())
                    printerPreference.setSummary(String.format("%s [SHARED]", deviceConfig.getSubtitle()));
                else
                    printerPreference.setSummary(deviceConfig.getSubtitle());
            }
        }

        // Product printer settings are disabled when any host is configured
        boolean hostConfigured = false;

        // Any host entry with a non-empty host or a non-zero port disables the product printer
        // category. The first such entry is enough, so the loop stops there.
        for (ProductPrinterSetting host : hosts) {
            // A host counts when its address is non-empty or its number is non-zero; for example,
            // a host with an empty address and number 9100 still disables the category.
            if (!(host.getAddress() == null || host.getAddress().isEmpty()) || host.getNumber() != 0) {
                if (productPrinterCategory != null)
                    productPrinterCategory.setEnabled(false);

                hostConfigured = true;
                break;
            }
        }

        // The product printer entries are bound only when no host counted.
        if (!hostConfigured) {
            if (productPrinterCategory != null)
                productPrinterCategory.setEnabled(true);

            bindProductPrinterPreference();

            if (productPrinterMacAddressPreference != null) {
                productPrinterMacAddressPreference.setSummary(productPrinterMacAddress);
                productPrinterMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Enable request code 102 reopens the product printer address dialog in
                        // onActivityResult.
                        if (isBluetoothEnabled())
                            showProductPrinterMacAddressDialog();
                        else {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 102);
                        }

                        return true;
                    }
                });
            }

            // The tag comes from getWidth and uses the same SharedConnectionType codes as the
            // receipt printer.
            if (productPrinterPreference != null && deviceConfig.getLabel() != null && !deviceConfig.getLabel().isEmpty()) {
                // selected product printer connection type
                if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.USB.getCode())
                    productPrinterPreference.setSummary(String.format("%s [USB]", deviceConfig.getLabel()));
                else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.BLUETOOTH.getCode())
                    productPrinterPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getLabel()));
                else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.TCP.getCode())
                    productPrinterPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getLabel()));
                else if (deviceConfig.getWidth() == PosConstants.SharedConnectionType.SHARED.getCode())
                    productPrinterPreference.setSummary(String.format("%s [SHARED]", deviceConfig.getLabel()));
                else
                    productPrinterPreference.setSummary(deviceConfig.getLabel());
            }
        }

        // The scale, screen, pin pad and bank pickers are bound on every load, independent of the
        // printer conditions.
        bindBalancePreference();
        bindScreenDevicePreference();
        bindPinPadPreference();
        bindBankPreference();

        if (balanceMacAddressPreference != null) {
            balanceMacAddressPreference.setSummary(balanceMacAddress);
            balanceMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Enable request code 103 reopens the scale address dialog in
                    // onActivityResult.
                    if (isBluetoothEnabled())
                        showBalanceMacAddressDialog();
                    else {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 103);
                    }

                    return true;
                }
            });
        }

        if (balanceCommunicationPreference != null) {
            try {
                // Errors from these summary updates are printed and ignored so the rest of the
                // load still runs.
                balanceCommunicationPreference.setSummary(deviceConfig.getRoute());
            }
            catch (Exception error) {
                error.printStackTrace();
            }
        }

        if (balanceProtocol != null) {
            try {
                // Protocol level 0 leaves the summary unchanged. A level above the array length
                // throws, and the catch below absorbs it.
                balanceProtocol.setValue(String.valueOf(deviceConfig.getLevel()));
                String[] protocols = getResources().getStringArray(R.array.staProtocol);

                if (deviceConfig.getLevel() > 0)
                    balanceProtocol.setSummary(protocols[deviceConfig.getLevel() - 1]);
            }
            catch (Exception error) {
                error.printStackTrace();
            }

            // Saves only ScaleDevice with the new value, then reads the level back from the
            // returned config for the summary. Returning true lets the list keep the new value.
            balanceProtocol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ArrayList<ColumnValue> params = new ArrayList<>();
                    params.add(new ColumnValue("ScaleDevice", newValue.toString()));
                    deviceConfig = PosSession.getInstance(requireContext()).saveDevice(params, "ScaleDevices");

                    String[] protocols = getResources().getStringArray(R.array.staProtocol);

                    if (deviceConfig.getLevel() > 0)
                        balanceProtocol.setSummary(protocols[deviceConfig.getLevel() - 1]);

                    return true;
                }
            });
        }

        if (pinPadMacAddressPreference != null) {
            pinPadMacAddressPreference.setSummary(pinPadMacAddress);
            pinPadMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Enable request code 105 reopens the pin pad address dialog in
                    // onActivityResult.
                    if (isBluetoothEnabled())
                        showPinPadMacAddressDialog();
                    else {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 105);
                    }

                    return true;
                }
            });
        }

        // The screen device address entry opens its dialog directly, without the Bluetooth check.
        if (screenDeviceMacAddressPreference != null) {
            screenDeviceMacAddressPreference.setSummary(screenDeviceMacAddress);
            screenDeviceMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showScreenDeviceMacAddressDialog();

                    return true;
                }
            });
        }

        if (pinPadPreference != null) {
            try {
                // A null stored name leaves the summary unchanged. Otherwise the ConnectionType
                // code chooses the tag, with TCP shown as NETWORK.
                if (deviceConfig.getNote() != null) {
                    if (deviceConfig.getCount() == PosConstants.ConnectionType.USB.getCode())
                        pinPadPreference.setSummary(String.format("%s [USB]", deviceConfig.getNote()));
                    else if (deviceConfig.getCount() == PosConstants.ConnectionType.BLUETOOTH.getCode())
                        pinPadPreference.setSummary(String.format("%s [BLUETOOTH]", deviceConfig.getNote()));
                    else if (deviceConfig.getCount() == PosConstants.ConnectionType.TCP.getCode())
                        pinPadPreference.setSummary(String.format("%s [NETWORK]", deviceConfig.getNote()));
                    else
                        pinPadPreference.setSummary(deviceConfig.getNote());
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
        }

        if (bankPreference != null) {
            try {
                // Empty when no kept bank matches the stored id.
                bankPreference.setSummary(selectedBank);
            }
            catch (Exception error) {
                error.printStackTrace();
            }
        }

        if (rfidReaderMacAddressPreference != null) {
            rfidReaderMacAddressPreference.setSummary(rfidReaderMacAddress);
            rfidReaderMacAddressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Enable request code 106 reopens the RFID reader address dialog in
                    // onActivityResult.
                    if (isBluetoothEnabled())
                        showRfidReaderMacAddressDialog();
                    else {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 106);
                    }

                    return true;
                }
            });
        }

        if (rfidReader != null) {
            try {
                // Errors while setting the value are printed; the summary below is still set from
                // getFontName.
                rfidReader.setValue(deviceConfig.getFontName());
            }
            catch (Exception error) {
                error.printStackTrace();
            }

            rfidReader.setSummary(deviceConfig.getFontName());
            rfidReader.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the summary follows the new value; nothing is written to deviceConfig.
                    rfidReader.setSummary(newValue.toString());

                    return true;
                }
            });
        }

        if (screenDevicePreference != null) {
            try {
                // Shows the stored screen device value, the same value the screen device dialog
                // uses for preselection.
                screenDevicePreference.setSummary(deviceConfig.getIcon());
            }
            catch (Exception error) {
                error.printStackTrace();
            }

            screenDevicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true accepts the change after the summary is updated.
                    screenDevicePreference.setSummary(newValue.toString());

                    return true;
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Display Settings">
    private void applyFullscreen(AlertDialog dialog) {
        // Does nothing for a null dialog or a dialog with no window yet.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window == null)
                return;

            // From Android P (API 28), short-edges cutout mode lets the dialog window extend into
            // the display cutout area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }

            View decorView = window.getDecorView();
            // Hides the status and navigation bars and lays the content out behind them. The
            // sticky immersive flag lets a swipe show the bars briefly without clearing these
            // flags.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Fragment Events">
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key below must match one in the inflated XML; a missing key leaves its field null.
        setPreferencesFromResource(R.xml.preference_fragment_hardware_pdv, rootKey);

        printerCategory = findPreference("printerCategory");
        printerMacAddressPreference = findPreference("macAddressPrinter");
        printerPreference = findPreference("printer");

        productPrinterCategory = findPreference("productPrinterCategory");
        productPrinterMacAddressPreference = findPreference("macAddressProductPrinter");
        productPrinterPreference = findPreference("productPrinter");

        balanceMacAddressPreference = findPreference("macAddressBalance");
        balanceCommunicationPreference = findPreference("balanceCommunication");
        balanceProtocol = findPreference("balanceProtocol");

        pinPadMacAddressPreference = findPreference("macAddressPinPad");
        pinPadPreference = findPreference("pinPad");
        bankPreference = findPreference("bank");

        rfidReaderMacAddressPreference = findPreference("macAddressRfidReader");
        rfidReader = findPreference("rfidReader");

        screenDeviceMacAddressPreference = findPreference("macAddressScreenDevice");
        screenDevicePreference = findPreference("screenDevice");

        // Runs last, after every findPreference lookup, because loading binds listeners and
        // summaries to these fields.
        loadPreferences();
    }
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Reloads on becoming visible so that results saved elsewhere or found by a search show
        // up; hiding changes nothing.
        super.onVisibilityChanged(isVisible);

        if (isVisible) {
            loadPreferences();
        }
    }
    @Override
    public void setDivider(Drawable divider) {
        // Ignores the given divider and passes a ColorDrawable of 0, which is fully transparent.
        super.setDivider(new ColorDrawable(0));
    }
    @Override
    public void setDividerHeight(int height) {
        // Always passes 0, whatever height is requested.
        super.setDividerHeight(0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so onConfigurationChanged can change the padding later.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        int activityOrientation = getResources().getConfiguration().orientation;

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bar areas. Screens wider than 1080 px get side padding
        // of 64 in portrait and 115 otherwise; for example, a 1200 px wide landscape screen gets
        // 115 on each side, while one exactly 1080 px wide keeps its default padding.
        requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        if (metrics.widthPixels > 1080) {
            if (activityOrientation == Configuration.ORIENTATION_PORTRAIT)
                rootView.setPadding(64, 0, 64, 0);
            else
                rootView.setPadding(115, 0, 115, 0);
        }

        return rootView;
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics();
        // Same rule using the new orientation. When the width is 1080 px or less, nothing is
        // changed, so any earlier padding stays.
        requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        if (metrics.widthPixels > 1080) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                rootView.setPadding(64, 0, 64, 0);
            else
                rootView.setPadding(115, 0, 115, 0);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The codes match the Bluetooth enable requests in loadPreferences. resultCode is not
        // checked, so the matching address dialog opens whether or not the user turned Bluetooth
        // on; any other code does nothing.
        switch (requestCode) {
            case 101:
                showPrinterMacAddressDialog();
                break;
            case 102:
                showProductPrinterMacAddressDialog();
                break;
            case 103:
                showBalanceMacAddressDialog();
                break;
            case 105:
                showPinPadMacAddressDialog();
                break;
            case 106:
                showRfidReaderMacAddressDialog();
                break;
        }
    }
    @Override
    public void onDestroyView() {
        // Only defers to the superclass; the stored rootView reference is not cleared here.
        super.onDestroyView();
    }
    //</editor-fold>

}

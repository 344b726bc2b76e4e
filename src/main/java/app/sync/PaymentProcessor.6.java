package app.sync;
import android.content.Context;

import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PaymentProcessor {

    Context context;

    private DatabaseHelper database;

    private double amountChanged = 0;

    private String justification = "";

    /**
     * Registers a cash movement (supply or removal); a supply also fires the "Deposit" event
     *
     * @param strAmount      The amount to be added or removed
     * @param strMovementJust The justification for the movement
     * @param intIdPayment   The payment method ID
     * @param intCashRemoval Non-zero to remove the amount instead of adding it
     * @return Whether the movement was registered successfully
     * @throws Exception If an error occurs during the process
     */
    public boolean registerCashMovement(String strAmount, String strMovementJust, int intIdPayment, int intCashRemoval) throws Exception {

        // Reset values
        amountChanged = 0;
        // Both fields are cleared on every call and set again only by a supply, so after a removal
        // or a failed call they hold 0 and "".
        justification = "";

        if(!PosSession.getInstance(context).isLoaded()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.error_partner));
        int intIdEnterprise = PosSession.getInstance(context).getEnterpriseId();
        int intIdUser = PosSession.getInstance(context).getDecimalPlaces();
        String strEmail = PosSession.getInstance(context).getUserEmail();
        ArrayList<CashRecord> arlSerials = PosSession.getInstance(context).getSerials();
        int intIdCash = PosSession.getInstance(context).getState();

        // Both loops match on the same four fields, so a removal with no matching record finds
        // none in the supply loop either and ends at the final false without adding anything.
        if (intCashRemoval != 0) {

            // Checks the cash register
            for (CashRecord myCash : arlSerials) {

                // Only the first matching record is changed, because the method returns right
                // after handling it.
                if (myCash.getIdEnterprise() == intIdEnterprise && myCash.getIdUser() == intIdUser && myCash.getPayment() == intIdPayment && myCash.getCashId() == intIdCash) {

                    if(!myCash.isCashStatus()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));

                    ArrayList<ColumnValue> myColumns = new ArrayList<>();
                    // A non-numeric amount throws here, before the cash, removals or log rows are
                    // written.
                    double dbAmount = Double.parseDouble(strAmount);
                    double dbCash = myCash.getValue() - dbAmount;

                    // The balance never goes below zero
                    if (dbCash < 0) dbCash = 0;

                    // Updates the cash
                    myCash.setValue(dbCash);
                    myColumns.add(new ColumnValue("Value", String.valueOf(dbCash)));
                    database.updateById(myCash.getIdCash(), myColumns, "Cash", "IdCash", true);

                    // Updates the removals table
                    DateFormat formatLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date dateNow = new Date(System.currentTimeMillis());

                    ArrayList<ColumnValue> myColumns2 = new ArrayList<>();
                    myColumns2.add(new ColumnValue("'Value'", strAmount));
                    myColumns2.add(new ColumnValue("Justification", strMovementJust));
                    myColumns2.add(new ColumnValue("Date", formatLog.format(dateNow)));
                    myColumns2.add(new ColumnValue("IdUser", String.valueOf(intIdUser)));
                    myColumns2.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                    myColumns2.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                    myColumns2.add(new ColumnValue("IdCash", String.valueOf(myCash.getIdCash())));
                    database.insertGetSequence(myColumns2, "Removals", true);

                    // Add the activity log
                    ArrayList<ColumnValue> records = new ArrayList<>();
                    records.add(new ColumnValue("Date", formatLog.format(dateNow)));
                    records.add(new ColumnValue("Email", strEmail));
                    records.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                    records.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    // Removals are logged with a negative Total and supplies with a positive one,
                    // so the log's Total carries the direction of the movement.
                    records.add(new ColumnValue("Total", String.valueOf(-(dbAmount))));
                    records.add(new ColumnValue("Balance", String.valueOf(dbCash)));
                    records.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                    records.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.REMOVAL.getCode())));
                    database.insertGetSequence(records, "POSLogs", true);

                    // The settings limit sets the number of decimals. With a limit of 2, an amount
                    // of 12.5 is shown as "12.50".
                    String myLog = String.format(context.getApplicationContext().getResources().getString(R.string.RemovedCash), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", dbAmount));
                    LogFiles.logUserActivity(context, strEmail, myLog, 93, myCash.getIdCash());

                    return true;
                }
            }
        }

        // Checks the cash register (logic for supply)
        for (CashRecord myCash : arlSerials) {

            // If the record is closed, this throws instead of returning false. False is returned
            // only when no record matches.
            if (myCash.getIdEnterprise() == intIdEnterprise && myCash.getIdUser() == intIdUser && myCash.getPayment() == intIdPayment && myCash.getCashId() == intIdCash) {

                if(!myCash.isCashStatus()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));

                ArrayList<ColumnValue> myColumns = new ArrayList<>();
                double dbAmount = Double.parseDouble(strAmount);
                double dbCash = myCash.getValue() + dbAmount;

                // Add
                myCash.setValue(dbCash);
                myColumns.add(new ColumnValue("Value", String.valueOf(dbCash)));
                database.updateById(myCash.getIdCash(), myColumns, "Cash", "IdCash", true);

                // Updates the supplies table
                DateFormat formatLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date dateNow = new Date(System.currentTimeMillis());

                ArrayList<ColumnValue> myColumns2 = new ArrayList<>();
                myColumns2.add(new ColumnValue("'Value'", strAmount));
                myColumns2.add(new ColumnValue("Justification", strMovementJust));
                myColumns2.add(new ColumnValue("Date", formatLog.format(dateNow)));
                myColumns2.add(new ColumnValue("IdUser", String.valueOf(intIdUser)));
                myColumns2.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                myColumns2.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                myColumns2.add(new ColumnValue("IdCash", String.valueOf(myCash.getIdCash())));
                database.insertGetSequence(myColumns2, "Supplies", true);

                // Add the activity log
                ArrayList<ColumnValue> records = new ArrayList<>();
                records.add(new ColumnValue("Date", formatLog.format(dateNow)));
                records.add(new ColumnValue("Email", strEmail));
                records.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                records.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                records.add(new ColumnValue("Total", String.valueOf(dbAmount)));
                records.add(new ColumnValue("Balance", String.valueOf(dbCash)));
                records.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                records.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.SUPPLY.getCode())));
                database.insertGetSequence(records, "POSLogs", true);

                String myLog = String.format(context.getApplicationContext().getResources().getString(R.string.AddedCash), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", dbAmount));
                LogFiles.logUserActivity(context, strEmail, myLog, 93, myCash.getIdCash());

                // These are set before runEvent so the "Deposit" handler can read the
                // justification and the amount.
                justification = strMovementJust;
                amountChanged = dbAmount;

                runEvent("Deposit", 0, 0);
                return true;
            }
        }

        // No record matched the session's enterprise, user, cash id and this payment method, so
        // nothing was written.
        return false;
    }

}

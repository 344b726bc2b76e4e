/*
 * Schedules a one-shot wall-clock alarm from a YYMMDDHHMMSS string and calls idleProc on the
 * shared PGWebLibImpl when the broadcast arrives. The two-argument constructor must run first,
 * because it stores the library and builds the AlarmManager and PendingIntent that setAlarm uses.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    private final String TAG = "AlarmReceiver";
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Static so that instances the system creates through the no-argument constructor still reach
     * the library stored by the last two-argument construction.
     */
    private static PGWebLibImpl pgweb;


    // _procTime no formato YYMMDDHHMMSS
    private long getTime(String _procTime){

       // Starts from the current time, so milliseconds stay those of now; the year becomes 2000
       // plus YY.
       Calendar calendar = Calendar.getInstance();
       calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.MONTH,           (Integer.parseInt(_procTime.substring(2,4))-1));  // Calendar MONTH começa no zero, nao em 1 !

        calendar.set(Calendar.DAY_OF_MONTH,    Integer.parseInt(_procTime.substring(4,6)));
        calendar.set(Calendar.YEAR,            Integer.parseInt(_procTime.substring(0,2)) + 2000);

        calendar.set(Calendar.HOUR_OF_DAY,     Integer.parseInt(_procTime.substring(6,8)));
        calendar.set(Calendar.MINUTE,          Integer.parseInt(_procTime.substring(8,10)));
        calendar.set(Calendar.SECOND,          Integer.parseInt(_procTime.substring(10,12)));

        return calendar.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(pgweb != null)
        {
            Log.d(TAG, "onReceive: chamando idleProc");
            pgweb.idleProc();
        }
        else
        {
            Log.d(TAG, "onReceive: pgweb é nulo");

        }

    }

    public void setAlarm(String _procTime)
    {
        Log.d(TAG, "setAlarm: procTime "+_procTime);
        // RTC does not wake the device; reusing the same PendingIntent makes each call replace the
        // pending alarm.
        alarmManager.setExact(AlarmManager.RTC, getTime(_procTime), alarmIntent); // disparo único no alarme
    }

    public AlarmReceiver() {    }

    public AlarmReceiver(final PGWebLibImpl _pgweb, Context context) {
        pgweb = _pgweb;
        this.alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);        // create the object
        Intent intent = new Intent(context, AlarmReceiver.class);
        this.alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}

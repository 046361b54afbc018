/*
 * Decides when the updater service starts: at boot, on network or PPPoE events, and when its own
 * alarm fires. Events that don't start the service right away call sendUpdateBroadcast, which
 * reads the stored period and last update time and either starts the service or arms one wake-up
 * alarm aimed back at this receiver. That alarm intent has no action, so its delivery takes the
 * null branch and starts the service. updateLastTime records the time the schedule is counted
 * from.
 */
package com.telnevio.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Date;

public class bootCompletedReceiver extends BroadcastReceiver {
    private static String TAG="updateBootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences settings;
        boolean poweron_check;
        boolean retry_timer = true;

        settings = context.getSharedPreferences(SystemUpdateSetting.PREF_NAME, Context.MODE_PRIVATE);
        poweron_check = settings.getBoolean(SystemUpdateSetting.KEY_UPDATE_AFTER_POWERON, false);

        Log.d(TAG, "receive action : " + intent.getAction() + ", poweron_check " + poweron_check);
        
        // The alarm intent built in sendUpdateBroadcast carries no action and lands here; starting
        // the service takes the place of rescheduling.
        if( null == action ) {
            start_service(context);
            retry_timer = false;
        }
        else if( action.equals(Intent.ACTION_BOOT_COMPLETED) ){
            // With power-on checking off, boot only rearms the period alarm.
            if( poweron_check ) {
                start_service(context);
                retry_timer = false;
            }
        }
        else if( action.equals("android.net.pppoe.state_change") ){
            // Reschedules only when the state extra is 1; a missing extra counts as 0.
            retry_timer = intent.getIntExtra("state", 0) == 1 ? true : false;
        }
        else if( !isNetworkOK(context) ){
            retry_timer = false;
        }

        if( retry_timer ){
            sendUpdateBroadcast(context);
        }
    }	

    private boolean isNetworkOK(Context context) {
        ConnectivityManager connManager = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo info = connManager.getActiveNetworkInfo(); 
        return (info != null && info.isConnected()) ? true: false;
    }		

    static	private void  start_service(Context context){

        Intent newIntent=new Intent(context,SystemUpdateService.class);  
        context.startService(newIntent);

    }

    /**
     * Stores the time both as milliseconds, which sendUpdateBroadcast compares against, and as
     * Date text for display; commit writes synchronously.
     */
    public static void  updateLastTime(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(SystemUpdateSetting.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();  
        long now = System.currentTimeMillis();
        Date d = new Date(now);

        editor.putLong(SystemUpdateSetting.KEY_LAST_UPDATE, now);          
        editor.putString(SystemUpdateSetting.KEY_LAST_UPDATE_HUMAN, d.toString());          
        editor.commit(); 
    }

    /**
     * Cancels first so at most one alarm is pending: the same target component and request code 0
     * match the earlier PendingIntent.
     */
    public	static void sendUpdateBroadcast(Context ctx){
        SharedPreferences settings = ctx.getSharedPreferences(SystemUpdateSetting.PREF_NAME, Context.MODE_PRIVATE);
        String str = settings.getString(SystemUpdateSetting.KEY_UPDATE_PERIOD, SystemUpdateSetting.DEFAULT_UPDATE_PERIOD); 
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, bootCompletedReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        long last = settings.getLong(SystemUpdateSetting.KEY_LAST_UPDATE, 0); 
        long diff = SystemUpdateSetting.getPeriodLong(str);
        long now = System.currentTimeMillis();

        am.cancel(pendingIntent) ;

        if( diff == Long.MAX_VALUE ) {
            Log.d(TAG, "not auto update");
        }
        else {
            Log.d(TAG, "sendUpdateBroadcast : now " + now + ", last " + last + ", diff " + diff);
            // Starts at once if the clock is before the last update or the period has passed; with
            // no update recorded, last is 0, so any real period is already due. Example: last at T
            // with "1day" and now at T+3h arms the alarm for T+24h.
            if( (now < last) || (last + diff <= now) ) {
                start_service(ctx);
            }
            else {
                Log.d(TAG, "sendUpdateBroadcast start alarm timer now...");
                // last + diff is wall-clock time
                am.set(AlarmManager.RTC_WAKEUP, last + diff, pendingIntent); 
            }
        }
    }
}

/*
 * Shows the updater's settings screen from R.xml.setting and keeps three preferences in step with
 * it: the power-on update checkbox, the update period list and the server address field. Summaries
 * are filled from stored values at creation and refreshed on each change. A period change posts a
 * delayed message whose handler calls bootCompletedReceiver.sendUpdateBroadcast, so the update
 * alarm is rescheduled from the newly stored period. A text watcher on the address field rewrites
 * asterisks into dots as the user types.
 */
package com.telnevio.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import java.util.List;

public class SystemUpdateSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private final String TAG="SystemUpdateSetting";

    /**
     * Matches the file name Android gives this package's default preferences, so the receiver
     * reading this name sees what the settings screen writes through getDefaultSharedPreferences.
     */
    public static final String PREF_NAME    		=	"com.telnevio.updater_preferences";
    public static final String KEY_SERVER_ADDR	    =	"server_address";
    public static final String KEY_UPDATE_PERIOD    =	"update_period";
    public static final String KEY_UPDATE_AFTER_POWERON    =	"update_after_poweron";
    public static final String KEY_LAST_UPDATE    =	"last_update";
    public static final String KEY_LAST_UPDATE_HUMAN    =	"last_update_human";

    public static final String DEFAULT_UPDATE_PERIOD = "never";

    private CheckBoxPreference mUpdateAfterPoweronPref;
    private ListPreference     mUpdatePeriodPref;
    private EditTextPreference mServerAddrPref;

    private SharedPreferences mSP;

    private Context  mContext;

    public final int MSG_UPDATE_PERIOD  = 0;

    /**
     * Main-thread handler for the one message type; any other what value is ignored.
     */
    private Handler  mHandler  =  new Handler(){
        public void handleMessage(Message msg){

            switch(msg.what){
            case MSG_UPDATE_PERIOD:
                bootCompletedReceiver.sendUpdateBroadcast(mContext);
                break;
            default:
                break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "Create in...");
    		
        // Set before anything else because the handler passes it to sendUpdateBroadcast when a
        // period change fires.
        mContext = this;		
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
        initializePreference();
    }

    /**
     * Maps a period value to milliseconds; null, "never" and any unknown value give
     * Long.MAX_VALUE, which sendUpdateBroadcast reads as no automatic update.
     */
    public static long getPeriodLong(String value){

        long defv = Long.MAX_VALUE;
        // 86,400,000 ms; being a long, it keeps the 30-day product (2,592,000,000) from
        // overflowing int.
        long day_ms = 1000 * 60 * 60 * 24;

        if( null == value ){
        }
        else if( value.equals("1day") ){
            defv = day_ms;
        }
        else if( value.equals("1week") ){
            defv = day_ms * 7;
        }
        else if( value.equals("1month") ){
            defv = day_ms * 30;
        }
        return defv;

    }

    /**
     * Null and unknown values fall back to the none text, the same as "never".
     */
    public String getPeriodDescriptor(String value){

        String defStr = getString(R.string.none);

        if( null == value ){
        }
        else if( value.equals("never") ){
            defStr = getString(R.string.none);
        }
        else if( value.equals("1day") ){
            defStr = getString(R.string.one_day);
        }
        else if( value.equals("1week") ){
            defStr = getString(R.string.one_week);
        }
        else if( value.equals("1month") ){
            defStr = getString(R.string.one_month);
        }
        return defStr;
    }

    /**
     * Must run after addPreferencesFromResource, since findPreference only finds keys declared in
     * R.xml.setting, and the casts assume those preference types.
     */
    public void initializePreference() {
        mSP = PreferenceManager.getDefaultSharedPreferences(this);
        mUpdateAfterPoweronPref = (CheckBoxPreference) findPreference(KEY_UPDATE_AFTER_POWERON);
        mUpdateAfterPoweronPref.setOnPreferenceChangeListener(this);
        mUpdatePeriodPref = (ListPreference) findPreference(KEY_UPDATE_PERIOD);
        mUpdatePeriodPref.setOnPreferenceChangeListener(this);
        mServerAddrPref = (EditTextPreference) findPreference(KEY_SERVER_ADDR);
        mServerAddrPref.setOnPreferenceChangeListener(this);

        // Read straight from storage so the summaries show saved values; the period defaults to
        // "never" when nothing is stored.
        String server = mSP.getString(KEY_SERVER_ADDR, "");
        String period = mSP.getString(KEY_UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
        
        mServerAddrPref.setSummary(server);

        // Any '*' typed into the server address is replaced with '.'.
        mServerAddrPref.getEditText().addTextChangedListener(mWatcher);
        mUpdatePeriodPref.setSummary(getPeriodDescriptor(period));

    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {

        // Puts the cursor at the end of the current text; returning false keeps the default
        // handling, so the edit dialog still opens.
        if( (preference instanceof EditTextPreference) ){
            EditTextPreference p = (EditTextPreference)preference;
            p.getEditText().setSelection(p.getEditText().getText().length());			
        }
        return false;

    }


    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * Returning true lets every change be stored; only the address and period refresh a summary,
     * and the checkbox change is just logged.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        String key = preference.getKey();
        Log.d(TAG, "onPreferenceChange of "+key);

        if (mServerAddrPref == preference) {
            mServerAddrPref.setSummary( (String)newValue);
        }
        else if (mUpdatePeriodPref == preference) {
            mUpdatePeriodPref.setSummary( getPeriodDescriptor( (String)newValue) );
            // onPreferenceChange runs before the new value is saved, so the 500 ms delay lets
            // sendUpdateBroadcast read the new period instead of the old one.
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PERIOD, 500);
        }
        return true;
    }

    /**
     * afterTextChanged fixes only the first asterisk, but the replace re-enters this watcher, so
     * "a*b*c" becomes "a.b*c" and then "a.b.c", and the pass that finds none ends the recursion.
     */
    private TextWatcher mWatcher = new TextWatcher() {
            public	void  afterTextChanged(Editable s) {
                int idx = s.toString().indexOf("*");
                if( idx != -1 ){
                    s.replace(idx, idx+1, ".");
                }
            }
            public	void  beforeTextChanged(CharSequence s,int start,int count,int after){

            }
            public	void  onTextChanged(CharSequence s,int start,int before,int count) {

            }
        };


}

/*
 * Holds the parsed update description, a map from OEM id to that OEM's tag-to-text entries, and
 * answers questions about it using this device's system properties. Every lookup goes through
 * get_oem_info, which picks the entry for the OEM name property, and isInfoOK guards against a
 * missing map or entry. isDiffUpdate combines the force flag, the base version, the current
 * abbreviated version and the last recorded status to choose between a diff package and the full
 * file; get_server_update_file turns that choice into a file name, and setUpdateStatus records the
 * outcome for the next run.
 */
package com.telnevio.updater;

import android.os.SystemProperties;
import android.util.Log;

import java.util.HashMap;

public class updateInfo {

    private HashMap<String, HashMap<String, String>> mInfo = null;

    private final String TAG = "updateInfo";

    /**
     * Tag names looked up in an OEM's entry.
     */
    public final String FULL_FILE_NAME = "full_file";
    public final String FULL_FILE_SIZE = "full_size";
    public final String DIFF_FILE_PREF = "diff_file";
    public final String CHGL_FILE_PREF = "chgl_file";
    public final String FORCE_UPDATE   = "force";
    public final String BASE_VERSION   = "base-version";
    public final String ABBR_VERSION   = "abbr-version";
    public final String SHOW_VERSION   = "version";

    /**
     * System property names read for the current build and update server settings;
     * sys.update.status is also written.
     */
    public final String PROP_ABBR_VERSION  = "ro.abbr.version";
    public final String PROP_SHOW_VERSION  = "ro.project.version";
    public final String PROP_OEM_NAME      = "ro.oem.name";
    public final String PROP_OEM_MODEL     = "ro.oem.model";
    public final String PROP_SERVERIP      = "ro.update.serverip";
    public final String PROP_CONFFILE      = "ro.update.conffile";
    public final String PROP_PROTOCOL      = "ro.update.protocol";
    public final String PROP_STATUS        = "sys.update.status";

    public final String DEFAULT_OEM_NAME      = "telnevio";
    public final String DEFAULT_OEM_MODEL     = "svp3300";
    public final String DEFAULT_SERVERIP      = "192.168.99.19;192.168.40.25";
    public final String DEFAULT_CONFFILE      = "svp3300-update.xml";
    public final String DEFAULT_PROTOCOL      = "ftp";
    public final String DEFAULT_SHOW_VERSION  = "3.0.0.1";
    public final String DEFAULT_ABBR_VERSION  = "0";



    public updateInfo(){

        mInfo = null;

    }

    public String   get_curr_show_version(){
        return SystemProperties.get(PROP_SHOW_VERSION,DEFAULT_SHOW_VERSION);
    }

    public String   get_new_show_version(){

        String version = null;
        if( !isInfoOK() ){
            Log.d(TAG, "get_new_show_version but no info !");
        }
        else {
            HashMap<String, String> h = get_oem_info();
            version = h.get(SHOW_VERSION);
        }
        return version;
    }

    public String    get_curr_abbr_version(){
        return SystemProperties.get(PROP_ABBR_VERSION,DEFAULT_ABBR_VERSION);
    }


    public String    get_new_abbr_version(){
        String version = null;
        if( !isInfoOK() ){
            Log.d(TAG, "get_new_abbr_version but no info !");
        }
        else {
            HashMap<String, String> h = get_oem_info();
            version = h.get(ABBR_VERSION);
        }
        return version;
    }

    public String  get_base_abbr_version(){
        String version = null;
        if( !isInfoOK() ){
            Log.d(TAG, "get_base_abbr_version but no info !");
        }
        else {
            HashMap<String, String> h = get_oem_info();
            version = h.get(BASE_VERSION);
        }
        return version;
    }

    /**
     * Null or non-numeric text gives 0, so "abc" against "12" compares as 0 against 12.
     */
    public int str2int(String str) {
        int ret=0;
        try {
            ret = Integer.parseInt(str);
        }
        catch(NumberFormatException e){
        }
        return ret;
    }

    /**
     * True only when newver is numerically greater; equal or unparsable values give false.
     */
    public boolean version_cmp(String newver, String oldver) {
        return str2int(newver) > str2int(oldver);
    }

    public boolean isForceUpdate(){
        boolean result = false; 
        if( isInfoOK() ){
            HashMap<String, String> h = get_oem_info();
            String force = h.get(FORCE_UPDATE);
            if( force != null && force.equals("true")) {
                result = true;
            }
        }
        return result;
    }

    public void setInfo(HashMap<String, HashMap<String, String>> info){
        mInfo = info;
    }

    public HashMap<String, HashMap<String, String>> getInfo() { 
        return mInfo; 
    }

    public String  getNewestFullFileName(){
        return isInfoOK() ? get_oem_info().get(FULL_FILE_NAME) : null;
    }

    public String  getNewestFullFileSize() {
        return isInfoOK() ? get_oem_info().get(FULL_FILE_SIZE) : null;
    }

    /**
     * Writes "1" on failure and "0" on success, but only while isDiffUpdate is true at the time of
     * the call.
     */
    public void  setUpdateStatus(boolean success) {
        if( isDiffUpdate() ){
            SystemProperties.set(PROP_STATUS, success ? "0" : "1");
        }
    }

    /**
     * A missing property reads as "0", so a device with no recorded status counts as not failed.
     */
    public boolean isLastUpdateFailed(){
        String status = SystemProperties.get(PROP_STATUS, "0");
        return (status.equals("1")) ? true : false;
    }

    /**
     * A diff applies when info exists, force isn't "true", a base version is listed, the base
     * isn't newer than the current version and the last recorded status isn't "1". Example: base
     * "5" with current "7" allows a diff; base "8" with current "7" falls to the full file.
     */
    public boolean  isDiffUpdate(){
        boolean result = false;
        if( isInfoOK() && !isForceUpdate() ){
            String basever = get_base_abbr_version();
            if( basever != null && !version_cmp(basever, get_curr_abbr_version()) && !isLastUpdateFailed()){
                Log.d(TAG, "isDiffUpdate true");
                result = true;
            }
        }
        return result;
    }

    public String  get_diff_file_prefix(){
        return isInfoOK() ? get_oem_info().get(DIFF_FILE_PREF) : null;
    }

    /**
     * The diff name is prefix + new + "-" + current + ".zip", e.g. prefix "p", new "9", current
     * "7" gives "p9-7.zip"; any missing part falls back to the full file name, which may be null.
     */
    public String  get_server_update_file(){
        if(isDiffUpdate()) {
            String fprefix = get_diff_file_prefix();
            String newver = get_new_abbr_version();
            String oldver = get_curr_abbr_version();
            if( null != fprefix && null != newver && null != oldver) {
                return fprefix + newver +"-"+ oldver + ".zip";
            }
        }
        return getNewestFullFileName();
    }   

    /**
     * Builds model-version-name.zip from the two OEM properties.
     */
    public String  getFullFileNameFromVersion(String version){
        return get_oem_model() + "-" + version + "-" + get_oem_name() + ".zip";
    }

    public	String get_oem_name(){
        return SystemProperties.get(PROP_OEM_NAME,DEFAULT_OEM_NAME);
    }

    public	String get_oem_model(){
        return SystemProperties.get(PROP_OEM_MODEL,DEFAULT_OEM_MODEL);
    }

    /**
     * The default name comes from the hardware id, e.g. "abc" gives "abc-update.xml", else
     * DEFAULT_CONFFILE; the conffile property overrides both.
     */
    public	String get_conf_filename(){
        String hwid = SystemProperties.get("rw.hardware.id", null);
        String def = DEFAULT_CONFFILE;

        if( hwid != null && !hwid.equals("")) {
            def = hwid+"-update.xml";
        }

        Log.d(TAG, "default update file : " + def);

        return SystemProperties.get(PROP_CONFFILE,def);
    }   

    public String get_def_server_ip(){
        return SystemProperties.get(PROP_SERVERIP,DEFAULT_SERVERIP);
    }

    public String get_def_protocol() {
        return SystemProperties.get(PROP_PROTOCOL,DEFAULT_PROTOCOL);
    }

    public HashMap<String, String> get_oem_info() {
        return get_oem_info(null);
    }

    /**
     * Null picks the OEM name property as the key; returns null when no map is set or the key is
     * absent.
     */
    public HashMap<String, String> get_oem_info(String oem){
        String key = oem;

        if( key == null) {
            key = get_oem_name();
        }

        return (mInfo != null ? mInfo.get(key) : null);

    }

    public boolean   isInfoOK() {
        return (mInfo != null && get_oem_info() != null);
    }

}

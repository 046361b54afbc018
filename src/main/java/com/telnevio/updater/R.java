package com.telnevio.updater;

public final class R {
    public static final class array {
        public static final int update_period_entries=0x7f060000;
        public static final int update_period_entryvalues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int back_48=0x7f020000;
        public static final int file=0x7f020001;
        public static final int folder=0x7f020002;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class id {
        public static final int btnParent=0x7f080001;
        public static final int file_modify=0x7f080005;
        public static final int file_name=0x7f080004;
        public static final int files=0x7f080002;
        public static final int icon=0x7f080003;
        public static final int proBar=0x7f080006;
        public static final int tvpath=0x7f080000;
    }
    public static final class raw {
        public static final int config=0x7f050000;
    }
    public static final class string {
        public static final int bt_cancel=0x7f070011;
        public static final int bt_sure=0x7f070010;
        public static final int curr_version=0x7f07000d;
        public static final int dl_failed_lf=0x7f070006;
        public static final int dl_failed_rf=0x7f070005;
        public static final int download_message=0x7f07000c;
        public static final int download_title=0x7f07000b;
        public static final int hello=0x7f070000;
        public static final int last_version=0x7f07000e;
        public static final int load_local_path=0x7f070016;
        public static final int local_file_title=0x7f070014;
        public static final int local_no_file=0x7f070015;
        public static final int local_title=0x7f070012;
        public static final int none=0x7f070020;
        public static final int noneed_update=0x7f07000f;
        public static final int notify_content1=0x7f07001a;
        public static final int notify_content2=0x7f07001b;
        public static final int notify_title=0x7f070019;
        public static final int one_day=0x7f070021;
        public static final int one_month=0x7f070023;
        public static final int one_week=0x7f070022;
        public static final int remote_update=0x7f070013;
        public static final int restart_cancel=0x7f07000a;
        public static final int restart_manual=0x7f070009;
        public static final int restart_now=0x7f070008;
        public static final int tip_find_zip=0x7f070017;
        public static final int tip_no_file=0x7f070018;
        public static final int update_failed=0x7f070004;
        public static final int update_man_title=0x7f07001c;
        public static final int update_message=0x7f070003;
        public static final int update_name=0x7f070001;
        public static final int update_period_title=0x7f07001d;
        public static final int update_poweron_title=0x7f07001f;
        public static final int update_prompt=0x7f070007;
        public static final int update_server_title=0x7f07001e;
        public static final int update_title=0x7f070002;
    }
    public static final class xml {
        public static final int setting=0x7f040000;
    }
    public static final class layout {
        public static final int fileexplorer=0x7f030000;
        public static final int list_item=0x7f030001;
        public static final int main=0x7f030002;
    }
}

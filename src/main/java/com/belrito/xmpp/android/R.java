package com.belrito.xmpp.android;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020158;
    }
    public static final class string {
        public static final int app_name=0x7f07000c;
        public static final int default_actions_path=0x7f070000;
        public static final int default_basic_calllog_url=0x7f070004;
        public static final int default_device_url=0x7f070003;
        public static final int default_directories_url=0x7f070006;
        public static final int default_enhanced_calllog_url=0x7f070005;
        public static final int default_group_path=0x7f07000b;
        public static final int default_imrn_url=0x7f070008;
        public static final int default_newcall_url=0x7f070009;
        public static final int default_profile_url=0x7f070002;
        public static final int default_services_url=0x7f070007;
        public static final int default_user_path=0x7f07000a;
        public static final int default_xsi_version=0x7f070001;
    }
}

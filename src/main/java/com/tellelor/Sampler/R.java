package com.tellelor.Sampler;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int home=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int sampler_decide_arthursbd_kid=0x7f020003;
        public static final int sampler_decide_arthursbd_parent=0x7f020004;
        public static final int sampler_decide_arthurstt_kid=0x7f020005;
        public static final int sampler_decide_arthurstt_parent=0x7f020006;
        public static final int sampler_decide_dim=0x7f020007;
        public static final int sampler_decide_harry_kid=0x7f020008;
        public static final int sampler_decide_harry_parent=0x7f020009;
        public static final int sampler_decide_inafight_kid=0x7f02000a;
        public static final int sampler_decide_inafight_parent=0x7f02000b;
        public static final int sampler_decide_monster_kid=0x7f02000c;
        public static final int sampler_decide_monster_parent=0x7f02000d;
        public static final int sampler_decide_ruffsbone_kid=0x7f02000e;
        public static final int sampler_decide_ruffsbone_parent=0x7f02000f;
        public static final int sampler_decide_tortoise_kid=0x7f020010;
        public static final int sampler_decide_tortoise_parent=0x7f020011;
        public static final int splash=0x7f020012;
        public static final int tableft=0x7f020013;
        public static final int tabright=0x7f020014;
    }
    public static final class id {
        public static final int mainLayout=0x7f050000;
        public static final int splashView=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int prefs=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int eula=0x7f040001;
    }
}

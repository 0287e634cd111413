package com.evsatra.buddy;

/** R — mirrors the standard generated resource map for this module. Static
 *  constants point at resource IDs that AAPT would normally compute. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080002;
        public static int notification_listener_label = 0x7f08000e;
        public static int accessibility_label = 0x7f080000;
        public static int buddy_channel_name = 0x7f080004;
        public static int buddy_channel_description = 0x7f080003;
        public static int buddy_notification_title = 0x7f080006;
        public static int buddy_notification_text = 0x7f080005;
        public static int omni_accessibility_label = 0x7f080010;
        public static int omni_accessibility_description = 0x7f08000f;

        private string() {}
    }

    public static final class drawable {
        public static int ic_buddy_notification = 0x7f040001;
        public static int ic_buddy_launcher     = 0x7f040000;

        private drawable() {}
    }

    public static final class color {
        public static int omni_bg          = 0x7f020008;
        public static int omni_surface     = 0x7f02000c;
        public static int omni_surface_alt = 0x7f02000d;
        public static int omni_text        = 0x7f02000e;
        public static int omni_text_dim    = 0x7f02000f;
        public static int omni_accent      = 0x7f020006;
        public static int omni_accent_dim  = 0x7f020007;
        public static int omni_danger      = 0x7f02000b;
        public static int omni_bubble_buddy= 0x7f020009;
        public static int omni_bubble_user = 0x7f02000a;

        private color() {}
    }

    public static final class xml {
        public static int buddy_accessibility_config   = 0x7f0b0000;
        public static int omni_accessibility_config    = 0x7f0b0002;
        public static int network_security_config      = 0x7f0b0001;

        private xml() {}
    }

    public static final class style {
        public static int Theme_EvsatraBuddy = 0x7f090005;

        private style() {}
    }
}

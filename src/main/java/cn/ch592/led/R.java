package cn.ch592.led;

public final class R {
    private R() {
    }

    public static final class color {
        public static int kodalume_launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int belt_setting_brightness = 0x7f020000;
        public static int belt_setting_pulse = 0x7f020001;
        public static int belt_setting_time = 0x7f020002;
        public static int belt_setting_vibration = 0x7f020003;
        public static int belt_settings_background = 0x7f020004;
        public static int belt_settings_brightness_v124 = 0x7f020005;
        public static int belt_settings_pulse_v124 = 0x7f020006;
        public static int belt_settings_time_v124 = 0x7f020007;
        public static int belt_settings_vibration_v124 = 0x7f020008;
        public static int belt_time_plus = 0x7f020009;
        public static int belt_time_step_background = 0x7f02000a;
        public static int ic_bluetooth_connection = 0x7f02000b;
        public static int kodalume_action_active = 0x7f02000c;
        public static int kodalume_action_idle = 0x7f02000d;
        public static int kodalume_background = 0x7f02000e;
        public static int kodalume_brightness = 0x7f02000f;
        public static int kodalume_brightness_active = 0x7f020010;
        public static int kodalume_home_background = 0x7f020011;
        public static int kodalume_launcher_art = 0x7f020012;
        public static int kodalume_launcher_foreground = 0x7f020013;
        public static int kodalume_launcher_source = 0x7f020014;
        public static int kodalume_logo = 0x7f020015;
        public static int kodalume_pause_symbol = 0x7f020016;
        public static int kodalume_play_symbol = 0x7f020017;
        public static int kodalume_pulse = 0x7f020018;
        public static int kodalume_pulse_active = 0x7f020019;
        public static int kodalume_splash_mark = 0x7f02001a;
        public static int kodalume_time = 0x7f02001b;
        public static int kodalume_time_active = 0x7f02001c;
        public static int kodalume_vibration = 0x7f02001d;
        public static int kodalume_vibration_active = 0x7f02001e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int BaseAppTheme = 0x7f050001;
        public static int BaseLaunchTheme = 0x7f050002;
        public static int LaunchTheme = 0x7f050003;

        private style() {
        }
    }
}

package net.jalnevan.yong;

public final class R {
    public static final class styleable {
        public static final int[] KeyboardView = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
            0x7f01000d
        };
        public static final int KeyboardView_backgroundDimAmount = 12;
        public static final int KeyboardView_keyBackground = 1;
        public static final int KeyboardView_keyPreviewHeight = 7;
        public static final int KeyboardView_keyPreviewLayout = 5;
        public static final int KeyboardView_keyPreviewOffset = 6;
        public static final int KeyboardView_keyTextColor = 4;
        public static final int KeyboardView_keyTextSize = 2;
        public static final int[] KeyboardViewPreviewState = {
            0x7f010000
        };
        public static final int KeyboardView_keyboardViewStyle = 0;
        public static final int KeyboardViewPreviewState_state_long_pressable = 0;
        public static final int KeyboardView_labelTextSize = 3;
        public static final int KeyboardView_popupLayout = 9;
        public static final int KeyboardView_shadowColor = 10;
        public static final int KeyboardView_shadowRadius = 11;
        public static final int KeyboardView_verticalCorrection = 8;
    };
    public static final class xml {
        public static final int method = 0x7f040000;
        public static final int preference = 0x7f040001;
    }
    public static final class string {
        public static final int ime_name = 0x7f080000;
        public static final int ime_settings = 0x7f080001;
        public static final int ime_settings_base = 0x7f080002;
        public static final int ime_sync = 0x7f080003;
        public static final int ime_sync_enable = 0x7f080004;
        public static final int ime_update_url = 0x7f080005;
        public static final int qrcode = 0x7f080006;
        public static final int label_go_key = 0x7f080007;
        public static final int label_next_key = 0x7f080008;
        public static final int label_send_key = 0x7f080009;
    };
    public static final class layout {
        public static final int input = 0x7f030000;
        public static final int keyboard_key_preview = 0x7f030001;
        public static final int keyboard_popup_keyboard = 0x7f030002;
        public static final int qrcode_main = 0x7f030003;
        public static final int sync = 0x7f030004;
    };
    public static final class id {
        public static final int camera_view = 0x7f070003;
        public static final int closeButton = 0x7f070001;
        public static final int keyboard = 0x7f070002;
        public static final int keyboardView = 0x7f070000;
        public static final int sync_download = 0x7f070004;
        public static final int sync_pass = 0x7f070005;
        public static final int sync_status = 0x7f070006;
    };
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int btn_close = 0x7f020001;
        public static final int btn_keyboard_key = 0x7f020002;
        public static final int btn_keyboard_key2 = 0x7f020003;
        public static final int btn_keyboard_key_normal = 0x7f020004;
        public static final int btn_keyboard_key_normal2 = 0x7f020005;
        public static final int btn_keyboard_key_normal_off = 0x7f020006;
        public static final int btn_keyboard_key_normal_on = 0x7f020007;
        public static final int btn_keyboard_key_pressed = 0x7f020008;
        public static final int btn_keyboard_key_pressed2 = 0x7f020009;
        public static final int btn_keyboard_key_pressed_off = 0x7f02000a;
        public static final int btn_keyboard_key_pressed_on = 0x7f02000b;
        public static final int keyboard_key_feedback = 0x7f02000c;
        public static final int sym_keyboard_delete = 0x7f02000d;
        public static final int sym_keyboard_done = 0x7f02000e;
        public static final int sym_keyboard_return = 0x7f02000f;
        public static final int sym_keyboard_search = 0x7f020010;
        public static final int sym_keyboard_space = 0x7f020011;
    };
    public static final class dimen {
        public static final int candidate_font_height = 0x7f060001;
        public static final int candidate_vertical_padding = 0x7f060002;
        public static final int keyPreviewHeight = 0x7f060005;
        public static final int keyPreviewOffset = 0x7f060004;
        public static final int keyTextSize = 0x7f060006;
        public static final int key_height = 0x7f060000;
        public static final int labelTextSize = 0x7f060007;
        public static final int verticalCorrection = 0x7f060003;
    }
    public static final class color {
        public static final int candidate_background = 0x7f050003;
        public static final int candidate_normal = 0x7f050000;
        public static final int candidate_other = 0x7f050002;
        public static final int candidate_page = 0x7f050004;
        public static final int candidate_recommended = 0x7f050001;
        public static final int shadowColor = 0x7f050006;
        public static final int keyTextColor = 0x7f050005;
    }
    public static final class attr {
        public static final int backgroundDimAmount = 0x7f01000d;
        public static final int keyBackground = 2130771970;
        public static final int keyPreviewHeight = 2130771976;
        public static final int keyPreviewLayout = 2130771974;
        public static final int keyPreviewOffset = 2130771975;
        public static final int keyTextColor = 2130771973;
        public static final int keyTextSize = 2130771971;
        public static final int keyboardViewStyle = 2130771969;
        public static final int labelTextSize = 2130771972;
        public static final int popupLayout = 2130771978;
        public static final int shadowColor = 2130771979;
        public static final int shadowRadius = 2130771980;
        public static final int state_long_pressable = 2130771968;
        public static final int verticalCorrection = 2130771977;
    };
    public static final class style {
        public static final int KeyboardView = 0x7f090000;
    };
};

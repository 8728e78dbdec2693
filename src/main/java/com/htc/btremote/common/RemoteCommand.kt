/*
 * Defines each remote-to-projector command as a byte pair, category then action, and converts
 * between commands and the two bytes sent over the link. toBytes writes an entry as a two-element
 * array, and fromBytes matches the first two bytes of received data back to an entry, so the two
 * stay symmetric only while no two entries share a pair. Action numbers restart within each
 * category, so only the full pair identifies a command.
 */
package com.htc.btremote.common

/**
 * 遥控器 → 投影仪 的指令定义。
 * 每条指令由 [Category, Action] 字节对表示。
 */
enum class RemoteCommand(val category: Byte, val action: Byte) {
    // 区域 1：常用按键 (Category = 1)
    NAV_UP(1, 1),
    /**
     * Integer literals here are typed as Byte by the constructor, so every value must stay within
     * -128..127; a value such as 200 would not compile.
     */
    NAV_DOWN(1, 2),
    NAV_LEFT(1, 3),
    NAV_RIGHT(1, 4),
    NAV_OK(1, 5),
    /**
     * Action 21 breaks this category's 1–11 run; any new category-1 entry must avoid it, or
     * fromBytes would resolve that pair to whichever entry is declared first.
     */
    NAV_OK_LONG(1, 21),   // 长按 OK
    NAV_BACK(1, 6),
    NAV_HOME(1, 7),
    NAV_MENU(1, 8),
    SETTINGS(1, 9),
    APPS(1, 10),
    VOICE(1, 11),

    // 区域 2：音量 (Category = 2)
    VOL_UP(2, 1),
    VOL_DOWN(2, 2),
    VOL_MUTE(2, 3),

    // 区域 3：电源 (Category = 3)
    POWER(3, 1),
    SLEEP(3, 2),
    SHUTDOWN(3, 3),

    // 区域 4：功能按钮 (Category = 4)
    FOCUS_UP(4, 1),
    FOCUS_DOWN(4, 2),
    AUTO_FOCUS(4, 3),
    PRJ_MODE(4, 4),
    INPUT_SOURCE(4, 5),
    BRC_PAIR(4, 6),
    PRJ_RATIO(4, 7),
    ZOOM_IN(4, 8),
    ZOOM_OUT(4, 9),
    STRESS_TEST(4, 10),
    PIC_TEST(4, 11),
    FACTORY_RESET(4, 12),
    FACTORY_TEST(4, 13),
    CALIBRATION(4, 14),
    BT_SPEAKER(4, 15),
    KEYSTONE(4, 16),
    AIRPLAY(4, 17),
    MIRACAST(4, 18),
    PRJ_INFO(4, 19),
    CLR_DATA(4, 20),
    NETFLIX(4, 21),
    YOUTUBE(4, 22),
    DISNEY(4, 23),

    /**
     * These entries continue category 4 after SCREENCAST's neighbours, so new category-4 actions
     * must continue from 33.
     */
    PIC_WHITE(4, 24),
    PIC_BLACK(4, 25),
    PIC_CLEAR(4, 26),
    PIC_LIGHT(4, 27),

    KEYSTONE_INIT(4, 28),
    KEYSTONE_SWITCH(4, 29),
    SCREENCAST(4, 30),
    PRIME_VIDEO(4, 31),
    USB(4, 32),

    // ===== 区域 5：自定义按键 =====
    CUSTOMER1(5, 1),
    CUSTOMER2(5, 2),
    CUSTOMER3(5, 3),

    // 特殊键 (Category = 6)
    KEY_DEL(6, 1),
    KEY_ENTER(6, 2),
    KEY_SPACE(6, 3),
    KEY_TAB(6, 4),
    KEY_ESCAPE(6, 5),

    // 媒体键 (Category = 7)
    MEDIA_PLAY(7, 1),
    MEDIA_PAUSE(7, 2),
    MEDIA_STOP(7, 3),
    MEDIA_NEXT(7, 4),
    MEDIA_PREV(7, 5),
    MEDIA_PLAY_PAUSE(7, 6),
    MEDIA_REWIND(7, 7),
    MEDIA_FF(7, 8),

    // 应用快捷方式 (Category = 8)
    OPEN_MUSIC(8, 1),
    OPEN_VIDEO(8, 2),
    OPEN_BROWSER(8, 3),
    OPEN_FILE_MGR(8, 4),
    OPEN_GALLERY(8, 5),
    OPEN_CAMERA(8, 6),

    // 设置项 (Category = 9)
    SET_WIFI(9, 1),
    SET_BLUETOOTH(9, 2),
    SET_DISPLAY(9, 3),
    SET_SOUND(9, 4),
    SET_LANGUAGE(9, 5),
    SET_DATE(9, 6),
    SET_APP_MGR(9, 7),
    SET_STORAGE(9, 8),
    SET_NETWORK(9, 9),
    SET_SECURITY(9, 10),
    SET_ABOUT(9, 11),
    SET_ACCESSIBILITY(9, 12),

    // 投影控制 (Category = 10)
    PRJ_BRIGHTNESS(10, 1),
    PRJ_CONTRAST(10, 2),
    PRJ_COLOR_TEMP(10, 3),
    PRJ_SCREEN_FIT(10, 4),
    PRJ_3D(10, 5),

    // 高级设置 (Category = 11)
    OPEN_INPUT_METHOD(11, 1),
    OPEN_ACCOUNT(11, 2),
    OPEN_PRIVACY_TERMS(11, 3),
    OPEN_WALLPAPER(11, 4),
    OPEN_CLEAR_MEMORY(11, 5),
    OPEN_APP_FAVORITES(11, 6),
    OPEN_SOURCE(11, 7),
    OPEN_ESHARE(11, 8),
    OPEN_ALL_APPS(11, 9),
    OPEN_POWER_SETTINGS(11, 10),
    OPEN_AUDIO_MODE(11, 11),
    OPEN_KEYSTONE(11, 12),
    OPEN_DEVELOPER(11, 13),
    OPEN_HOTSPOT(11, 14),
    OPEN_LOCAL_UPDATE(11, 15),
    OPEN_ONLINE_UPDATE(11, 16),
    OPEN_OTHER_SETTINGS(11, 17),
    OPEN_WIFI_IP(11, 18),
    OPEN_DISPLAY_SETTINGS(11, 19),
    OPEN_APP_STORE(11, 20),
    OPEN_MAIN_SETTINGS(11, 21),
    TAKE_SCREENSHOT(11, 22),

    // 快捷开关 (Category = 12)
    TOGGLE_WIFI(12, 1),
    TOGGLE_BLUETOOTH(12, 2),
    TOGGLE_BUTTON_SOUND(12, 3),
    TOGGLE_AUTO_KEYSTONE(12, 4),
    TOGGLE_AUTO_FOCUS(12, 5),
    TOGGLE_AUTO_FOUR_CORNER(12, 6),
    TOGGLE_SCREEN_RECOGNITION(12, 7),
    TOGGLE_INTELLIGENT_OBSTACLE(12, 8),
    TOGGLE_AUTO_TIMEZONE(12, 9),
    TOGGLE_HDMI_CEC(12, 10),

    // ===== 区域 13：值调节指令 =====
    SET_BRIGHTNESS_PERCENT(13, 1),
    SET_VOLUME_PERCENT(13, 2),
    SET_COLOR_TEMP_MODE(13, 3),
    SET_SCREEN_RATIO(13, 4),
    SET_SLEEP_TIMER(13, 5),
    SET_BRIGHTNESS_MODE(13, 6),
    SET_PROJECT_MODE(13, 7),
    SET_DIGITAL_ZOOM(13, 8),
    SET_SCREEN_SAVER(13, 9),
    /**
     * The semicolon ends the entry list; it is required because members follow the entries.
     */
    ;

    /** 转换为发送给投影仪的 byte[] */
    fun toBytes(): ByteArray = byteArrayOf(category, action)

    /**
     * Only the decoding direction lives here, since it needs every entry rather than one instance.
     */
    companion object {
        /** 从收到的 byte[] 还原 */
        fun fromBytes(data: ByteArray): RemoteCommand? {
            // Arrays shorter than two bytes cannot hold a pair and return null; bytes after the
            // second are ignored.
            if (data.size < 2) return null
            // Linear scan in declaration order: for example, [4, 16] yields KEYSTONE, [4, 33]
            // matches nothing and yields null.
            return entries.firstOrNull {
                it.category == data[0] && it.action == data[1]
            }
        }
    }
}

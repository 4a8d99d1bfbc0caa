package com.tormevex.rtool.book.data;

import android.media.MediaPlayer;

import com.tormevex.rtool.common.dta.SuperDataMan;

/** Reader settings shared by the online and local readers (day/night, font size) and the one media player. */
public class SystemDataMan extends SuperDataMan {
    private static final String[] FONT_SIZES = {"16px", "20px", "24px", "28px"};
    private static SystemDataMan systemDataMan;
    private MediaPlayer mediaPlayer;

    public synchronized static SystemDataMan getSystemDataMan() {
        if (systemDataMan == null)
            systemDataMan = new SystemDataMan();
        return systemDataMan;
    }

    public int getDayNight() {
        return getPref("config_system_daynight", 0);
    }

    public void setDayNight(int dayNight) {
        savePref("config_system_daynight", dayNight);
    }

    public int getBookFontSize() {
        return getPref("config_system_fontsize", 1);
    }

    public void setBookFontSize(int size) {
        savePref("config_system_fontsize", size);
    }

    public String[] getBookFontSizeStr() {
        int size = getBookFontSize();
        return new String[]{FONT_SIZES[size >= 0 && size < FONT_SIZES.length ? size : 1]};
    }

    public synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        return mediaPlayer;
    }
}

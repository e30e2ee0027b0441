/*
 * Carries an event-bus message: the posting module's tag, a device code, an item code, and
 * optional string, long and map payloads. Item codes are plain ints, and several names share a
 * value, such as PLAY and RECORD (0) or OPEN and CAM (3). A receiver must therefore read the item
 * together with the device. Constructors without a long argument set lValue to 0, while the
 * no-argument constructor leaves it at -1.
 */
package com.evdator.videoAssist;

import java.util.Map;

public class Msg {
//=========

    public static final int RECORD = 0;
    public static final int PLAY = 0;
    public static final int START = 1;
    public static final int STOP = 2;
    public static final int CAM = 3;
    public static final int OPEN = 3;

    public static final int FRONT_CAM = 4;
    public static final int FROM = 4;

    public static final int BACK_CAM = 5;
    public static final int TO = 5;
    public static final int CG = 6;
    public static final int LOOP = 6;
    public static final int MIC = 7;
    public static final int CLOSE = 7;
    public static final int PGM = 8;
    public static final int DURATION = 8;
    public static final int MULTIVIEW = 9;
    public static final int POSITION = 9;
    public static final int LEVEL = 10;
    public static final int BLUETOOTH = 10;
    public static final int TAKE = 11;
    public static final int UI = 11;
    public static final int AUX1 = 12;
    public static final int NEXT = 12;
    public static final int TTS = 13;
    public static final int PREV = 13;
    public static final int KEY = 14;
    public static final int PAUSE = 15;
    public static final int ZOOM = 16;
    public static final int PREVIEW = 17;
    public static final int AWB = 18;
    public static final int AE = 19;
    public static final int NU = 20;
    public static final int ALPHA = 21;
    public static final int GRAB = 22;
    public static final int TAKE_VIDEO_MODE = 23;
    public static final int TAKE_AUDIO_MODE = 24;
    public static final int TAKE_AUDIO_LEVEL = 25;
    public static final int REFRESH = 26;
    public static final int MONITOR = 27;

    /**
     * MediaPlayerPlane2 maps slot index 0 to MP1 and index 1 to MP2.
     */
    public static final int MP1 = 1;
    public static final int MP2 = 2;

    /**
     * MediaPlayerPlane2 compares this tag with its own to skip messages it posted.
     */
    private String module = null;
    private int device = -1;
    private int item = -1;
    private String sValue = null;
    private long lValue = -1L;
    private Map<String, String> map = null;

    public Msg() {
    }


    /**
     * Stores the map reference as given, so later changes to that map are visible through
     * getMap().
     */
    public Msg(String module, int device, int item, String sValue, long lValue, Map<String, String> map) {
        this();

        this.module = module;
        this.device = device;
        this.item = item;
        this.sValue = sValue;
        this.lValue = lValue;
        this.map = map;
    } // Msg


    public Msg(String module, int device, int item, long lValue) {
        this();

        this.module = module;
        this.device = device;
        this.item = item;
        this.lValue = lValue;
    } // Msg


    /**
     * Used for commands with no payload, such as STOP or MONITOR, where lValue reads as 0.
     */
    public Msg(String module, int device, int item) {
        this();

        this.module = module;
        this.device = device;
        this.item = item;
        lValue = 0L;
    } // Msg


    public Msg(String module, int device, int item, String sValue) {
        this();

        this.module = module;
        this.device = device;
        this.item = item;
        this.sValue = sValue;
        lValue = 0L;
    } // Msg


    public Msg(String module, int device, int item, String sValue, long lValue) {
        this();

        this.module = module;
        this.device = device;
        this.item = item;
        this.sValue = sValue;
        this.lValue = lValue;
    } // Msg


    public int device() {
        return device;
    }

    public int item() {
        return item;
    }

    public long lValue() {
        return lValue;
    }

    public String sValue() {
        return sValue;
    }

    public String module() {
        return module;
    }

    public Map<String, String> getMap() {
        return map;
    }

} // Msg

/*
 * A plain mutable holder for one ad request's settings; every field is public and starts at its
 * Java default (null, 0 or false).
 */
package com.pokkt.sdk;

/**
 * The ad request settings that RequestMacros reads: the screen it is shown on, its size (0 means
 * "not set", the device's is used) and whether it fills the screen.
 */
public class AdConfig {
    public String screenId;
    public int sWidth;
    public int sHeight;
    public int igaType;
    public boolean isFullScreen;
}

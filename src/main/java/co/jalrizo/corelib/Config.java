/*
 * Serializable branding and provisioning values held by SharedSettings. ThemeColor converts the
 * themecolor string to a colour int and falls back to a resource colour.
 */
package co.jalrizo.corelib;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Branding and provisioning settings of the app.
 */
public class Config implements Serializable {
    /**
     * Java serialization checks this id when a saved Config is read back.
     */
    static final long serialVersionUID = 1L;

    public static final int BASIC = 1;
    public static final int ADVANCED = 2;
    public static final int PREMIUM = 3;

    public boolean sessioncloud;
    public boolean initialised;
    public String themecolor = "";
    public boolean useEncryption;
    public int preconfiguredType;
    public boolean externalProvisioning;
    public boolean useTunnel;
    public int brandedConfig;

    /**
     * The colour themecolor names, else R.color.brandtext.
     */
    public int ThemeColor() {
        try {
            // An empty string skips parsing; a value such as "#FF0000" parses, and an unparseable
            // one throws and is caught.
            if (!themecolor.equals("")) {
                return Color.parseColor(themecolor);
            }
        } catch (IllegalArgumentException e) {
        }
        // Needs NorveLixApp.onCreate to have run, since the context comes from it.
        return NorveLixApp.getContext().getResources().getColor(R.color.brandtext);
    }

    public int PreconfiguredType() {
        return preconfiguredType;
    }

    public int BrandedConfig() {
        return brandedConfig;
    }
}

/*
 * Fixes, for each print location, how the pickup and delivery buttons look: an optional logo, the
 * pickup label, the pickup button and text colors, the delivery color, and whether the store name
 * is shown. Every value is an Android resource id, with 0 as the logo when there is none.
 * PickupDeliveryBtnResolver picks the constant, callers read it through the getters, and
 * getNameOfLogo turns the logo into a fixed text name.
 */
package com.zenvatia.printicularandroid.settings;

import com.zenvatia.printicularandroid.R;

public enum  PickupDeliveryBtnSettings {
    /**
     * Arguments are logo, pickup label, pickup color, delivery color and show-store-name. The
     * constants with six arguments insert a pickup text color after the pickup color. DEFAULT and
     * the other constants with logo 0 have no drawable.
     */
    DEFAULT(0, R.string.local_pickup, R.color.colorPickUp, R.color.colorDeliveryBlue, false),
    WALGREENS(R.drawable.ic_logo_walgreens, R.string.print_to, R.color.colorWalgreens, R.color.colorDeliveryBlue, false),
    DUANE_READE(R.drawable.ic_logo_duane_reade, R.string.print_to, R.color.colorWalgreens, R.color.colorDeliveryBlue, false),
    CVS(R.drawable.ic_logo_cvs, R.string.print_to, R.color.colorWalgreens, R.color.colorDeliveryBlue, false),
    NAVARRO(R.drawable.ic_logo_navarro, R.string.print_to, R.color.colorNavarro, R.color.colorDeliveryBlue, false),
    BARTELL(R.drawable.ic_logo_bartell, R.string.print_to, R.color.colorBartell, R.color.colorDeliveryBlue, false),
    WALMART(R.drawable.ic_logo_walmart, R.string.available_at_walmart, R.color.colorWalmart, R.color.colorDeliveryBlue, false),
    SAMSCLUB(R.drawable.ic_logo_sams_club, R.string.print_to, R.color.colorSamsClub, R.color.colorDeliveryBlue, false),
    SUPER_FARMACIA(R.drawable.logo_pharmacy_guadalajara, R.string.print_to, R.color.colorImpresionesBlue, R.color.colorDeliveryPink, false),
    DEFAULT_NZ(0, R.string.local_pickup, R.color.colorWarehouseStationary, R.color.colorDeliveryPink, false),
    DEFAULT_GB(0, R.string.local_pickup, R.color.colorBoots, R.color.colorDeliveryBlue, false),
    WAREHOUSE(R.drawable.ic_logo_warehouse_stationary, R.string.print_to, R.color.colorWarehouseStationary, R.color.colorDeliveryPink, false),
    TIMPSON(R.drawable.ic_logo_max, R.string.print_to, R.color.colorBoots, R.color.colorDeliveryBlue, false),
    SNAPPY(R.drawable.ic_logo_snappy, R.string.print_to, R.color.colorSnappy, R.color.colorDeliveryBlue, false),
    /**
     * Only this constant and FUJIAFRICA pass true as the last argument, so they alone show the
     * store name on the button.
     */
    FUJIUK(0, R.string.print_to, R.color.colorBoots, R.color.colorDeliveryBlue, true),
    /**
     * This and the next constant use the six-argument constructor, so their pickup text color is
     * their own rather than material_light_white.
     */
    TEDS(R.drawable.ic_logo_teds_cameras, R.string.print_to, R.color.colorTeds, R.color.material_light_black, R.color.colorDeliveryBlue, false),

    FOTOFIRST(R.drawable.ic_logo_fotofirst, R.string.print_to, R.color.colorFotoFirstButtonBackground, R.color.colorFotoFirstAccent, R.color.colorDeliveryBlue, false),
    FUJIAFRICA(0, R.string.print_to, R.color.colorFujiBlack, R.color.colorFujiRed, true),

    KITAMURA(R.drawable.ic_logo_kitamura, R.string.print_to, R.color.colorKitamuraRed, R.color.colorDeliveryBlue, false),

    /**
     * These five share one pickup color and one delivery color and differ only by logo and label;
     * the resolver picks among them by the code-45 store-type check.
     */
    STAPLES(R.drawable.ic_logo_staples, R.string.send_to, R.color.colorPpnBlue, R.color.colorPpnPink, false),
    LOBLAWS(R.drawable.ic_logo_loblaws, R.string.send_to, R.color.colorPpnBlue, R.color.colorPpnPink, false),
    KIOSK(0, R.string.send_to_kiosk, R.color.colorPpnBlue, R.color.colorPpnPink, false),
    GETPIX(R.drawable.ic_logo_getpix, R.string.send_to, R.color.colorPpnBlue, R.color.colorPpnPink, false),
    FUJICA(R.drawable.ic_logo_fujifilm, R.string.send_to, R.color.colorPpnBlue, R.color.colorPpnPink, false),
    ;

    private final int mPickupStringRes;
    private final int mPickupColorRes;
    /**
     * Set by the six-argument constructor, or defaulted to material_light_white by the
     * five-argument one.
     */
    private final int mPickupTextColorRes;
    private final int mDeliveryColorRes;
    private final int mLogoRes;
    private final boolean mShowStoreName;

	/**
	 * Five-argument form: the pickup text color is always material_light_white.
	 */
	PickupDeliveryBtnSettings(int logo, int pickupText, int pickupColor, int deliveryColor, boolean showStoreName) {
        mPickupStringRes = pickupText;
        mPickupColorRes = pickupColor;
        mDeliveryColorRes = deliveryColor;
        mLogoRes = logo;
        mShowStoreName = showStoreName;
        mPickupTextColorRes = R.color.material_light_white;
    }

	/**
	 * Six-argument form, used where the pickup label needs its own text color.
	 */
	PickupDeliveryBtnSettings(int logo, int pickupText, int pickupColor, int pickupTextColor, int deliveryColor, boolean showStoreName) {
		mPickupStringRes = pickupText;
		mPickupColorRes = pickupColor;
		mPickupTextColorRes = pickupTextColor;
		mDeliveryColorRes = deliveryColor;
		mLogoRes = logo;
		mShowStoreName = showStoreName;
	}

	public int getPickupColorRes() {
        return mPickupColorRes;
    }

    public int getDeliveryColorRes() {
        return mDeliveryColorRes;
    }

    /**
     * Returns 0 for constants without a logo, such as DEFAULT and KIOSK.
     */
    public int getLogoRes() {
        return mLogoRes;
    }

    public int getPickupStringRes() {
        return mPickupStringRes;
    }

    public int getPickupTextColorRes() {
        return mPickupTextColorRes;
    }

    /**
     * True only for the two constants built with showStoreName true.
     */
    public boolean doesShowStoreName() {
        return mShowStoreName;
    }

    /**
     * Maps the logo drawable id to a fixed lowercase name. Twelve drawables are listed. Logo 0 and
     * any drawable not listed give no_logo; that includes six of the logos used above. For
     * example, KIOSK, whose logo is 0, gives no_logo.
     */
    public String getNameOfLogo() {
        switch (mLogoRes) {
            case R.drawable.ic_logo_bartell:
                return "bartell";
            case R.drawable.ic_logo_cvs:
                return "cvs";
            case R.drawable.ic_logo_duane_reade:
                return "duane_reade";
            case R.drawable.ic_logo_fotofirst:
                return "foto_first";
            case R.drawable.ic_logo_max:
                return "max_photo";
            case R.drawable.ic_logo_navarro:
                return "navarro";
            case R.drawable.ic_logo_sams_club:
                return "sams_club";
            case R.drawable.ic_logo_snappy:
                return "snappy";
            case R.drawable.ic_logo_teds_cameras:
                return "teds_cameras";
            case R.drawable.ic_logo_walgreens:
                return "walgreens";
            case R.drawable.ic_logo_walmart:
                return "walmart";
            case R.drawable.ic_logo_warehouse_stationary:
                return "warehouse_stationary";
            default:
                return "no_logo";
        }
    }
}

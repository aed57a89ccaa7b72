/*
 * Each constant bundles the resources one button needs. The label resource selects the wording:
 * delivery, print_to, local_pickup, send_to_kiosk or send_to. nameOfLogo turns logoRes into an
 * analytics name: a constant with a logo reports its lowercased name, so ABC_DEF would give
 * "abc_def", while a logoRes of 0 gives "no_logo".
 */
package com.zenvatia.printicularandroid.settings

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * Look of the pickup and delivery buttons per retailer: background and text colour, label and logo
 * (0 when there is none).
 */
enum class ButtonSettings(
    @ColorRes val colorRes: Int,
    @ColorRes val textColorRes: Int,
    @StringRes val stringRes: Int,
    @DrawableRes val logoRes: Int
) {
    /**
     * Both delivery entries use the delivery label on white text and have no logo, so each reports
     * "no_logo".
     */
    NZ_DELIVERY(R.color.colorDeliveryPink, R.color.material_light_white, R.string.delivery, 0),
    DEFAULT_DELIVERY(R.color.colorDeliveryBlue, R.color.material_light_white, R.string.delivery, 0),
    /**
     * The print_to entries pair a retailer colour with a logo. Several of them share the same
     * background colour resource and differ only in their logo.
     */
    WAREHOUSE(R.color.colorWarehouseStationary, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_warehouse_stationary),
    WALGREENS(R.color.colorWalgreens, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_walgreens),
    DUANE_READE(R.color.colorWalgreens, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_duane_reade),
    SAMSCLUB(R.color.colorSamsClub, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_sams_club),
    CVS(R.color.colorWalgreens, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_cvs),
    NAVARRO(R.color.colorNavarro, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_navarro),
    /**
     * This is one of three entries whose text is not white; it takes an accent colour resource as
     * its text colour.
     */
    FOTOFIRST(R.color.colorFotoFirstButtonBackground, R.color.colorFotoFirstAccent, R.string.print_to, R.drawable.ic_logo_fotofirst),
    /**
     * This entry has a print_to label but logoRes 0, so the button shows text only and reports
     * "no_logo".
     */
    FUJI_UK(R.color.colorBoots, R.color.material_light_white, R.string.print_to, 0),
    SUPER_FARMACIA(R.color.colorImpresionesBlue, R.color.material_light_white, R.string.print_to, R.drawable.logo_pharmacy_guadalajara),
    KITAMURA(R.color.colorKitamuraRed, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_kitamura),
    HENRYS_CA(R.color.colorPickUp, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_henrys),
    /**
     * This entry uses a black background with red text and has no logo.
     */
    FUJI_AFRICA(R.color.colorFujiBlack, R.color.colorFujiRed, R.string.print_to, 0),
    KINNEY_DRUGS(R.color.colorPickUp, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_kinney_drugs),
    BARTELL(R.color.colorBartell, R.color.material_light_white, R.string.print_to, R.drawable.ic_logo_bartell),
    /**
     * The two local-pickup entries have no logo and differ only in their background colour.
     */
    GB_PICKUP(R.color.colorBoots, R.color.material_light_white, R.string.local_pickup, 0),
    DEFAULT_PICKUP(R.color.colorPickUp, R.color.material_light_white, R.string.local_pickup, 0),
    /**
     * This is the one entry with black text, set on its own background colour.
     */
    TEDS(R.color.colorTeds, R.color.material_light_black, R.string.print_to, R.drawable.ic_logo_teds_cameras),
    /**
     * The kiosk entry uses its own label and has no logo.
     */
    KIOSK(R.color.colorPpnBlue, R.color.material_light_white, R.string.send_to_kiosk, 0),
    /**
     * The four send_to entries share the same background colour and white text, and each has its
     * own logo.
     */
    STAPLES(R.color.colorPpnBlue, R.color.material_light_white, R.string.send_to, R.drawable.ic_logo_staples),
    LOBLAWS(R.color.colorPpnBlue, R.color.material_light_white, R.string.send_to, R.drawable.ic_logo_loblaws),
    FUJI_CA(R.color.colorPpnBlue, R.color.material_light_white, R.string.send_to, R.drawable.ic_logo_fujifilm),
    GETPIX(R.color.colorPpnBlue, R.color.material_light_white, R.string.send_to, R.drawable.ic_logo_getpix);

    /**
     * The logo's name as reported to analytics; "no_logo" for buttons without one.
     */
    val nameOfLogo: String
        get() = if (logoRes == 0) "no_logo" else name.lowercase()
}

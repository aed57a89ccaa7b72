/*
 * Picks the pickup and delivery button look for the current print location and store, and lists
 * the countries where pickup is offered. getSettings maps a numeric location code straight to a
 * PickupDeliveryBtnSettings constant. For a few codes it hands the selected store to a helper that
 * chooses between constants by retailer id, store name or store type. Unknown codes fall back to a
 * default chosen by the current country from GeneralUtils.
 */
package com.zenvatia.printicularandroid.settings;

import android.content.Context;

import com.galvaren.printicularsdk.model.jsonapi.Store;
import com.zenvatia.printicularandroid.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class PickupDeliveryBtnResolver {
	public static PickupDeliveryBtnSettings getSettings(Context context,
			int locationCode,
			Store selectedStore) {

		PickupDeliveryBtnSettings settings;
		// Read up front because both code 7 and the fallback need the country code.
		CountrySettings countrySettings = GeneralUtils.getCurrentCountry(context);

		switch (locationCode) {
			case 18:
				settings = PickupDeliveryBtnSettings.BARTELL;
				break;
			case 1:
				settings = PickupDeliveryBtnSettings.WAREHOUSE;
				break;
			case 2:
				settings = getWalgreensSettings(selectedStore);
				break;
			case 7:
				settings = getKodakSettings(selectedStore, countrySettings.getCountryInfo().getCountryCode());
				break;
			case 13:
				settings = getIndependentsSettings(selectedStore);
				break;
			case 15:
				settings = getTimpsonSettings(selectedStore);
				break;
			case 14:
				settings = PickupDeliveryBtnSettings.FUJIUK;
				break;
			case 23:
				settings = PickupDeliveryBtnSettings.CVS;
				break;
			case 24:
				settings = PickupDeliveryBtnSettings.FOTOFIRST;
				break;
			case 19:
				settings = PickupDeliveryBtnSettings.WALMART;
				break;
			case 26:
				settings = PickupDeliveryBtnSettings.FUJIAFRICA;
				break;
			case 34:
				settings = PickupDeliveryBtnSettings.KITAMURA;
				break;
			case 71:
				settings = PickupDeliveryBtnSettings.SUPER_FARMACIA;
				break;
			case 45:
				settings = getGetPixSettings(selectedStore);
				break;
			case 20:
				settings = PickupDeliveryBtnSettings.SAMSCLUB;
				break;

			default:
				// Handle different default settings for different countries.
				if ("GB".equalsIgnoreCase(countrySettings.getCountryInfo().getCountryCode())) {
					settings = PickupDeliveryBtnSettings.DEFAULT_GB;
				} else if ("NZ".equalsIgnoreCase(countrySettings.getCountryInfo().getCountryCode())) {
					settings = PickupDeliveryBtnSettings.DEFAULT_NZ;
				} else {
					settings = PickupDeliveryBtnSettings.DEFAULT;
				}
				break;
		}
		return settings;
	}
	
	/**
	 * Keeps the CountrySettings whose print service offers pickup, in enum declaration order.
	 * Returns an empty list if none do.
	 */
	public static List<CountrySettings> getPickupCountries() {
		List<CountrySettings> pickupCountries = new ArrayList<>();
		for (CountrySettings countrySettings : CountrySettings.values()) {
			if (countrySettings.getPrintServiceSettings().isPickupAvailable()) {
				pickupCountries.add(countrySettings);
			}
		}
		
		return pickupCountries;
	}
	
	/**
	 * Resolves each country's display string in the order given, so index i of the result names
	 * countries.get(i).
	 */
	public static List<String> getCountryNames(Context context, List<CountrySettings> countries) {
		List<String> countryNames = new ArrayList<>();
		for (CountrySettings settings : countries) {
			countryNames.add(context.getString(settings.getCountryInfo().getCountryStringId()));
		}
		return countryNames;
	}

	/**
	 * A store whose retailer id equals a fixed id exactly gets its own constant. A null store or
	 * any other id gets the code's usual constant.
	 */
	private static PickupDeliveryBtnSettings getWalgreensSettings(Store store) {
		if (store != null && "DR".equals(store.getRetailerId())) {
			return PickupDeliveryBtnSettings.DUANE_READE;
		}
		return PickupDeliveryBtnSettings.WALGREENS;
	}

	/**
	 * Outside the US this code always gives DEFAULT. In the US, a store name containing a fixed
	 * uppercase text (case-sensitive) selects its own constant. Every other store, or no store,
	 * gets the same constant that code 23 maps to.
	 */
	private static PickupDeliveryBtnSettings getKodakSettings(Store store, String countryCode) {
		if ("US".equalsIgnoreCase(countryCode)) {
			if (store != null && store.getName() != null && store.getName().contains("NAVARRO")) {
				return PickupDeliveryBtnSettings.NAVARRO;
			} else {
				return PickupDeliveryBtnSettings.CVS;
			}
		}
		return PickupDeliveryBtnSettings.DEFAULT;
	}

	/**
	 * Same pattern as the code-2 helper, with its own exact retailer id.
	 */
	private static PickupDeliveryBtnSettings getTimpsonSettings(Store store) {
		if (store != null && "snappy".equals(store.getRetailerId())) {
			return PickupDeliveryBtnSettings.SNAPPY;
		}
		return PickupDeliveryBtnSettings.TIMPSON;
	}

	/**
	 * Unlike the code-45 helper, this match is case-sensitive: the store type must contain the
	 * uppercase text, otherwise the result is DEFAULT.
	 */
	private static PickupDeliveryBtnSettings getIndependentsSettings(Store store) {
		boolean isTeds = store != null && store.getStoreType() != null && store.getStoreType().contains("TEDS");
		return isTeds ? PickupDeliveryBtnSettings.TEDS : PickupDeliveryBtnSettings.DEFAULT;
	}

	/**
	 * Lower-cases the store type and tests four substrings in order, so the first match wins. A
	 * null store, a null type or no match all give KIOSK.
	 */
	private static PickupDeliveryBtnSettings getGetPixSettings(Store store) {
		if (store != null && store.getStoreType() != null) {
			if (store.getStoreType().toLowerCase().contains("staples")) {
				return PickupDeliveryBtnSettings.STAPLES;
			} else if (store.getStoreType().toLowerCase().contains("loblaws")) {
				return PickupDeliveryBtnSettings.LOBLAWS;
			} else if (store.getStoreType().toLowerCase().contains("fujifilmca")) {
				return PickupDeliveryBtnSettings.FUJICA;
			} else if (store.getStoreType().toLowerCase().contains("getpixca")) {
				return PickupDeliveryBtnSettings.GETPIX;
			} else {
				return PickupDeliveryBtnSettings.KIOSK;
			}
		}
		return PickupDeliveryBtnSettings.KIOSK;
	}
}

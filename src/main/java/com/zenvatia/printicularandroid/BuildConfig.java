package com.zenvatia.printicularandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galvaren.photoprintsplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "photoprintsplusGoogleAppsflyer";
  public static final int VERSION_CODE = 2247;
  public static final String VERSION_NAME = "20.10.0";
  // Fields from default config.
  public static final String CLIENT_NAME = "PhotoPrintsPlus" + " - Android";
  public static final String CLIENT_NAME_SUFFIX = "";
  public static final String PRINTICULAR_CLIENT_NAME = CLIENT_NAME + CLIENT_NAME_SUFFIX;
  public static final String TAG_STANDARD = "null",
      TAG_TEMPLATE_CARD = "template-card",
      TAG_PHOTO_POSTER = "photo-poster",
      TAG_ART_PRINT = "art-print",
      TAG_MUGS = "photo-mugs",
      TAG_COASTERS = "coasters",
      TAG_PHOTO_BOOK = "photo-book",
      TAG_INGRAM = "ingram";
  // service ids
  public static final int WALGREENS_ID = 2,
      WAREHOUSE_ID = 1,
      WAREHOUSE_DELIVERY_ID = 4,
      KODAK_ID = 7,
      NVI_ID = 9,
      MILFORD_ID = 10,
      INDEPNDENTS_ID = 13,
      FUJI_UK_P2R_ID = 14,
      FUJI_US_DELIVERY_ID = 21,
      FUJI_CVS_ID = 23,
      FUJI_CANADA_DELIVERY_ID = 38,
      FUJI_EU_DELIVERY_ID = 5,
      FUJI_MX_DELIVERY_ID = 65,
      FUJI_AFRICA = 26,
      FUJI_AFRICA_DELIVERY_ID = 29,
      SAMSCLUB_ID = 20,
      KITAMURA_ID = 34,
      DISTRICT_PHOTO_DELIVERY_ID = 35,
      BARTELL = 18,
      FOTO_FIRST = 24,
      FOTO_FIRST_ZA_DELIVERY = 39,
      TEDS_DELIVERY_ID = 42,
      EDIBLE_PRINTS_US_DELIVERY = 37,
      EDIBLE_PRINTS_UK_DELIVERY = 49,
      EDIBLE_PRINTS_CA_DELIVERY = 56,
      EDIBLE_PRINTS_NZ_DELIVERY = 41,
      PMI_DELIVERY_TEDS = 40,
      JVNZ_NZ_DELIVERY_ID = 57,
      JVNZ_AU_DELIVERY_ID = 67,
      GETPIX_ID = 45,
      HENRYS_CA_ID = 68,
      KINNEY_DRUGS = 70,
      KODAK_MX_ID = 59,
      AG_PHOTO_ID = 11,
      THUMBNAIL_COUNT_PER_ROW = (int) 3;
  public static final boolean SHOW_PRICES_ON_CHOOSE_SIZE_SCREEN = false;
  // categories
  public static final int CATEGORY_PRINT = 1, CATEGORY_CANVAS = 2, CATEGORY_POSTER = 5, CATEGORY_WALLET = 9,
      CATEGORY_FLOATING_FRAME = 18,CATEGORY_MOUNTED_PRINT = 15, CATEGORY_DRINKWARE = 22, CATEGORY_STICKER = 23, CATEGORY_VOUCHER = 24,
      CATEGORY_WALL_DECOR = 27, CATEGORY_STAR_COOKIES = 42, CATEGORY_HEART_COOKIES = 43,
      CATEGORY_SQUARE_COOKIES = 44, CATEGORY_CIRCLE_COOKIES = 26, CATEGORY_RECTANGLE_COOKIES = 45,
      CATEGORY_PHOTO_BLOCKS = 51, CATEGORY_STEIN = 47, CATEGORY_INSTAX = 50, CATEGORY_GIFT = 36, CATEGORY_BARBIE = 56,
      CATEGORY_HOT_WHEELS = 57, CATEGORY_MAGNETS_AND_MORE = 55, CATEGORY_TOWEL = 64,
      CATEGORY_BED_AND_BATH = 58, CATEGORY_NBA = 59,
      CATEGORY_PHOTO_BOOKS = 69,
      CATEGORY_KEEPSAKES = 60,
      CATEGORY_COASTER = 70, CATEGORY_WATER_BOTTLE = 83, CATEGORY_ZOMBIE = 88, CATEGORY_AI_TRANSFORM = 89,
      CATEGORY_TMOBILE = 86, CATEGORY_MAGNET_PHOTO_STRIP = 91;

  // SPECIAL categories
  public static final int SPECIAL_CATEGORY_CARD = 3, SPECIAL_CATEGORY_MAGNET = 10, SPECIAL_CATEGORY_PANEL = 11,
      SPECIAL_CATEGORY_ORNAMENT = 19, SPECIAL_CATEGORY_CALENDAR = 20, SPECIAL_CATEGORY_PUZZLE = 25;


  // product category
  public static final String PRODUCT_CATEGORY_PRINT = "print", PRODUCT_CATEGORY_CANVAS = "canvas",
      PRODUCT_CATEGORY_POSTER = "poster",
      PRODUCT_CATEGORY_WALLET = "wallet",
      PRODUCT_CATEGORY_MOUNTED_PRINT= "mounted print",
      PRODUCT_CATEGORY_FLOATING_FRAME = "floating frame",
      PRODUCT_CATEGORY_PHOTO_MUG = "drinkware",
      PRODUCT_CATEGORY_COASTER = "coasters",
      PRODUCT_CATEGORY_WATER_BOTTLE = "waterbottle",
      PRODUCT_CATEGORY_GLASS_STEIN = "drinkware-glass-stein", PRODUCT_CATEGORY_WALL_DECOR = "wall decor",
      PRODUCT_CATEGORY_RETRO_PRINT = "instax-style-print",
      PRODUCT_CATEGORY_PHOTO_BOOK = "photo-book",
      PRODUCT_CATEGORY_CARD = "card",
      PRODUCT_CATEGORY_MAGNET = "magnet",
      PRODUCT_CATEGORY_PANEL = "panel",
      PRODUCT_CATEGORY_PUZZLE = "puzzle",
      PRODUCT_CATEGORY_WALL_ART = "art print",
      PRODUCT_CATEGORY_CALENDAR = "calendar",
      PRODUCT_CATEGORY_BARBIE = "barbie",
      PRODUCT_CATEGORY_HOT_WHEELS = "hot-wheels",
      PRODUCT_CATEGORY_TOWEL = "towel",
      PRODUCT_CATEGORY_NBA = "nba",
      PRODUCT_CATEGORY_KEEPSAKE= "Keepsakes",
      PRODUCT_CATEGORY_ORNAMENT = "ornament",
      PRODUCT_CATEGORY_ZOMBIE = "zombie",
      PRODUCT_CATEGORY_AI_TRANSFORM = "AI Transform",
      PRODUCT_CATEGORY_TMOBILE = "t-mobile";

  public static final String ART_PRINTS_GROUP_TYPE = "art-prints";
  public static final String ART_PRINTS_COOKIES_GROUP_TYPE = "art-prints-cookies";

  public static final String DESIGNER_PRINTS_PREFIX = "designer_";
  public static final String EDIBLE_PRINTS_PREFIX = "edible_";

  public static final String FLAVOR_app = "photoprintsplus";
  public static final String FLAVOR_market = "google";
  public static final String FLAVOR_appsflyer = "appsflyer";

  public static final Boolean ENABLE_CVS_LIFTING = false;
  public static final String APPSFLYER_KEY = "YOUR_APPSFLYER_KEY";
  public static final String PRINTICULAR_CLIENT_KEY = "YOUR_PRINTICULAR_CLIENT_KEY";
  public static final boolean ENABLE_USER_ACCOUNT = true;
  public static final String STRIPE_KEY = "";
  public static final String STRIPE_NZ_DELIVERY_KEY = "";

  public static final int UPSElL_PRINT = 1849, UPSElL_PRINT_PANEL = 1831;

  public static final boolean DEBUG = false;
  public static final boolean STAGING = false;
  public static final boolean AMAZON_BUILD = false;

  public static final String PRODUCT_TAG = "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform";
}

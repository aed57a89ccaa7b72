package com.zenvatia.printicularandroid.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * The product categories the app offers. [id] is the category's own id, [categoryIds] the backend
 * product category ids it covers, [categoryNames] the names it goes by in the backend's product
 * lists, template categories and push messages. [categoryFlow] is the screen flow it starts and
 * [productListFlow] the product-list flow it belongs to, if any.
 */
enum class CategoryListItem(
    val id: Int,
    val categoryIds: List<Int>,
    val categoryNames: List<String>,
    @StringRes val nameResId: Int,
    @DrawableRes val imageResId: Int,
    val categoryFlow: CategoryFlow = CategoryFlow.DEFAULT,
    val productListFlow: String? = null,
    val adLandingPageInfo: AdLandingPageInfo? = null
) {
    PHOTO_PRINTS(1, listOf(1, 9, 15, 18), listOf("Photo Prints", "Photo Print", "print"), R.string.product_category_photo_prints, R.drawable.img_category_photo_prints),
    PHOTO_BOOKS(69, listOf(69), listOf("Photo Books", "Photo Book", "photo-book"), R.string.product_category_photo_books, R.drawable.img_category_photo_books, CategoryFlow.PHOTO_BOOKS, ProductListFlow.PHOTO_BOOKS.flow),
    CANVAS(2, listOf(2), listOf("Canvas", "Canvases", "canvas"), R.string.product_category_canvas, R.drawable.img_category_canvas, CategoryFlow.AD_LANDING_PROMO,
        adLandingPageInfo = AdLandingPageInfo(R.string.ad_landing_quality_info, R.string.ad_landing_paper_size_info_canvas, R.drawable.adlanding_banner_canvas)),
    POSTERS(5, listOf(5), listOf("Posters", "Poster", "poster"), R.string.product_category_poster, R.drawable.img_category_posters, CategoryFlow.AD_LANDING_PROMO,
        adLandingPageInfo = AdLandingPageInfo(R.string.ad_landing_quality_info, R.string.ad_landing_paper_size_info_posters, R.drawable.adlanding_banner_posters)),
    PRINT_PANELS(11, listOf(11), listOf("Print Panels", "Print Panel", "panel"), R.string.product_category_print_panel, R.drawable.img_category_print_panels),
    WALL_ARTS(101, listOf(1, 2, 5), listOf("Wall Art", "Wall Arts", "art print"), R.string.product_category_wall_art, R.drawable.img_category_wall_art),
    CARDS(3, listOf(3), listOf("Cards", "Card", "card"), R.string.product_category_card, R.drawable.img_category_cards, CategoryFlow.PRODUCT_FIRST),
    COASTERS(70, listOf(70), listOf("Coasters", "Coaster", "coasters"), R.string.product_category_coaster, R.drawable.img_category_coasters),
    PHOTO_MUGS(22, listOf(22, 47), listOf("Photo Mugs", "Photo Mug", "drinkware"), R.string.product_category_mugs, R.drawable.img_category_mugs),
    MAGNETS(10, listOf(10, 55, 91), listOf("Magnets", "Magnet", "magnet"), R.string.product_category_magnets, R.drawable.img_category_magnets),
    PUZZLE(25, listOf(25), listOf("Puzzles", "Puzzle", "puzzle"), R.string.product_category_puzzle, R.drawable.img_category_puzzle),
    RETRO_PRINTS(50, listOf(50), listOf("Instax-Style", "Instax-style", "instax-style-print"), R.string.product_category_retro_prints, R.drawable.img_category_retro_prints),
    BARBIE(56, listOf(56), listOf("Barbie", "barbie"), R.string.product_category_barbie, R.drawable.img_category_barbie, CategoryFlow.PRODUCT_FIRST, ProductListFlow.LICENSING_PRODUCTS.flow),
    HOT_WHEELS(57, listOf(57), listOf("Hot Wheels", "hot-wheels"), R.string.product_category_hot_wheels, R.drawable.img_category_hot_wheels, CategoryFlow.PRODUCT_FIRST, ProductListFlow.LICENSING_PRODUCTS.flow),
    NBA(59, listOf(59), listOf("NBA", "nba"), R.string.product_category_nba, R.drawable.img_category_nba, CategoryFlow.PRODUCT_FIRST, ProductListFlow.LICENSING_PRODUCTS.flow),
    WALL_DECOR(27, listOf(27), listOf("Wall Decor", "Wall Decors", "wall decor"), R.string.product_category_wall_decor, R.drawable.img_category_wall_decor),
    KEEPSAKES(60, listOf(60), listOf("Keepsakes", "Keepsake"), R.string.product_category_keepsakes, R.drawable.img_category_keepsakes),
    ORNAMENT(19, listOf(19), listOf("Ornaments", "Ornament", "ornament"), R.string.product_category_bamboo_ornaments, R.drawable.img_category_ornaments),
    AI_PRINTS(89, listOf(89), listOf("AI Transform", "ai-transform"), R.string.product_category_ai_prints, R.drawable.img_category_ai_prints, CategoryFlow.PRODUCT_PROMO);

    companion object {
        /**
         * The item with this category id (a backend product category id as text), else the first
         * item covering it; null for a null or unknown id.
         */
        fun getCategoryListItem(categoryId: String?): CategoryListItem? {
            val id = categoryId?.toIntOrNull() ?: return null
            return entries.firstOrNull { it.id == id } ?: entries.firstOrNull { it.categoryIds.contains(id) }
        }

        /**
         * The item known by this name (case ignored). When several are, the one of the given
         * product-list flow wins.
         */
        fun getCategoryListItem(categoryName: String?, productListFlow: String?): CategoryListItem? {
            val matches = entries.filter { item -> item.categoryNames.any { it.equals(categoryName, true) } }
            return matches.firstOrNull { it.productListFlow == productListFlow } ?: matches.firstOrNull()
        }
    }
}

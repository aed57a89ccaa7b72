/*
 * Decides which product templates (designs) can be offered for a product and tracks which one is
 * selected. Candidates come from the repository, with a null entry in front for the categories
 * that allow no design. A non-null template is kept only when one of its categories matches the
 * product's subcategory and one of its variants has a first page matching the product's aspect
 * ratio. setSelectedProduct stores the product, rebuilds the list, picks a position and tells the
 * action listener the new and previous designs. bindView reports the same pair when a row is
 * clicked. selectedTemplatePosition indexes validTemplates and is read through getOrNull, so a
 * stale or -1 position yields no design instead of an exception.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DesignListPresenter(
    private val photo: Photo?,
    private val selectedTemplate: ProductTemplate?,
    private val isDesignerPrint: Boolean,
    private val categoryId: Int,
    private val repository: TemplateRepository,
    private val actionListener: DesignActionListeners.ActionListener?
) : EditTemplatesContract.DesignListPresenter {

    private var product: IProduct? = null
    /**
     * May start with one null entry, which stands for the empty design.
     */
    private var validTemplates: List<ProductTemplate?> = emptyList()
    private var selectedTemplatePosition: Int = 0
    private var useGridLayout = false

    init {
        validTemplates = getValidTemplates(isDesignerPrint, repository.templates)
        // Gives -1 when selectedTemplate is not in the list, and getSelectedDesign then returns
        // null.
        selectedTemplatePosition = validTemplates.indexOf(selectedTemplate)
    }

    override fun getSelectedDesign(): ProductTemplate? {
        return validTemplates.getOrNull(selectedTemplatePosition)
    }

    override fun setSelectedProduct(
        product: IProduct,
        selectedDesign: ProductTemplate?
    ): Boolean {
        this.product = product

        validTemplates = getValidTemplates(isDesignerPrint, repository.templates)
        validTemplates = filterTemplates(validTemplates)
        // Moves the position to selectedDesign's index when it is in the rebuilt list, so
        // previousDesign below equals selectedDesign in that case; otherwise the old position is
        // kept.
        validTemplates.forEachIndexed { index, productTemplate ->
            if (productTemplate == selectedDesign) {
                selectedTemplatePosition = index
            }
        }

        val previousDesign = validTemplates.getOrNull(selectedTemplatePosition)

        // With no design given, categories that have the empty entry select index 1, the first
        // real template, when one exists: [null, A, B] selects A, while [null] stays at 0.
        selectedTemplatePosition = when {
            selectedDesign != null -> validTemplates.indexOf(selectedDesign)
            validTemplates.size > 1 && hasEmptyDefaultTemplate() -> 1
            else -> 0
        }

        val newDesign = validTemplates.getOrNull(selectedTemplatePosition)

        if(selectedDesign == null){
            actionListener?.onDesignSelected(
                validTemplates.getOrNull(selectedTemplatePosition),
                previousDesign,
                product
            )
        } else {
            actionListener?.onDesignSelected(
                newDesign,
                previousDesign,
                product
            )
        }

        // Because && binds before ||, this is false only for an empty list or a list holding just
        // the null entry.
        return validTemplates.size > 1 || validTemplates.size == 1 && validTemplates.getOrNull(0) != null
    }

    override fun bindView(holder: EditTemplatesContract.DesignItemView, position: Int, isLoading: Boolean) {
        // While loading, rows are placeholders with no click handler, and the template list is not
        // read.
        if (isLoading) {
            holder.setSelected(false)
            holder.setLoadingViewSize()
            holder.setLoadingImage()
            return
        }

        val isSelected = position == selectedTemplatePosition
        val template = validTemplates[position]
        val sizeCalculator = ImageSizeCalculator()
        holder.setViewSize(
            template,
            product,
            sizeCalculator.isPortrait(photo)
        )
        holder.setSelected(isSelected)
        holder.setOnClickListener {
            holder.setSelected(true)
            // previousDesign is read before the position is overwritten; this holder marks itself
            // selected, but this code does not clear the other rows.
            val previousDesign = validTemplates.getOrNull(selectedTemplatePosition)
            actionListener?.onDesignSelected(template, previousDesign, product)
            selectedTemplatePosition = position
        }

        val url = template?.thumbnail?.url

        val imageUrl: String
        val isLocalImage: Boolean
        // Rows without a thumbnail, including the null empty-design entry, show the user's photo
        // as a local image instead.
        if (url != null) {
            imageUrl = template?.thumbnail?.url ?: " "
            isLocalImage = false
        } else {
            imageUrl = photo?.uri?.toString().orEmpty()
            isLocalImage = true
        }

        holder.setImage(imageUrl, isLocalImage)
    }

    override fun getItemCount(isLoading: Boolean): Int {
        if (isLoading) {
            // Shows eight placeholder rows while loading.
            return 8
        }
        return validTemplates.size
    }

    override val currentValidTemplates: List<ProductTemplate?>
        get() = validTemplates

    override fun getValidTemplates(
        isDesignerPrint: Boolean,
        templates: List<ProductTemplate?>
    ): List<ProductTemplate?> {
        val combinedList = mutableListOf<ProductTemplate?>()
        if (hasEmptyDefaultTemplate()) {
            combinedList.add(null)
        }
        // Designer prints get no repository templates, which leaves at most the null entry.
        combinedList.addAll(if (isDesignerPrint) emptyList() else templates)
        return filterTemplates(combinedList)
    }

    // categories whose list starts with an empty (no design) entry
    private fun hasEmptyDefaultTemplate() =
        categoryId == 3 || categoryId == 69

    override fun updateValidTemplates() {
        validTemplates = getValidTemplates(isDesignerPrint, repository.templates)
        // ensure the first item from the templates is selected
        if (selectedTemplatePosition == 0 && validTemplates.size > 1 && hasEmptyDefaultTemplate()) {
            selectedTemplatePosition = 1
        }
    }

    /**
     * Replaces the list as given, without filtering it or adjusting the selected position.
     */
    override fun setValidTemplates(templates: List<ProductTemplate?>) {
        validTemplates = templates
    }

    override fun canPage(): Boolean = actionListener != null

    override fun isGridLayout(): Boolean = useGridLayout

    override fun setIsGridLayout(isGridLayout: Boolean) {
        this.useGridLayout = isGridLayout
    }

    private fun filterTemplates(productTemplateList: List<ProductTemplate?>): MutableList<ProductTemplate?> {
        val resultList = mutableListOf<ProductTemplate?>()
        productTemplateList.forEach { template ->
            if (template != null) {
                val productWidth = product?.getPixelWidth(true) ?: 0
                val productHeight = product?.getPixelHeight(true) ?: 0
                val maxDimension = max(productWidth, productHeight)
                val minDimension = min(productWidth, productHeight)

                val ratio = product?.productMetaData?.ratioOverride
                // The target ratio is long side over short side. Photo books use their cover size;
                // otherwise a "w:h" ratioOverride takes precedence over the pixel size, so "3:2"
                // gives 3 / 2 = 1.5.
                val ratioNumber: Double = if (product != null && product?.isPhotoBookProduct() == true) {
                    val photoBookMetaData = product?.productMetaData?.photoBookMetaData
                    val ratioNumerator = max(
                        photoBookMetaData?.cover?.width ?: 0.0,
                        photoBookMetaData?.cover?.height ?: 0.0
                    )
                    val ratioDenominator = min(
                        photoBookMetaData?.cover?.width ?: 0.0,
                        photoBookMetaData?.cover?.height ?: 0.0
                    )
                    ratioNumerator / ratioDenominator
                } else if (ratio == null) {
                    maxDimension / minDimension.toDouble()
                } else {
                    val ratioParts: List<String> = ratio.split(":")
                    val first = ratioParts[0].toDouble()
                    val second = ratioParts[1].toDouble()
                    max(first, second) / min(first, second)
                }
                // When the product has no subcategory, any category qualifies; otherwise one of
                // the template's categories must carry that id.
                val validCategory =
                    template.categories?.firstOrNull { category ->
                        val subcategoryId = product?.productMetaData?.subcategoryId
                        subcategoryId == null || category.category?.id == subcategoryId
                    } ?: return@forEach

                // the variant's first page must have a raster and match the product's aspect ratio
                val validVariant =
                    template.variants?.firstOrNull { variant ->
                        val rasterUrl = variant.pages?.firstOrNull()?.rasterUrl
                        // A first page of 1200x1800 gives 1.5 and matches a 1.5 target, because
                        // differences under 0.01 count as equal.
                        !rasterUrl.isNullOrEmpty()
                            && getPageRatio(variant)?.let { abs(it - ratioNumber) < 0.01 } == true
                    } ?: return@forEach

            }
            resultList.add(template)
        }
        return resultList
    }

    /**
     * Divides the long side of the first page by its short side, so portrait and landscape pages
     * compare alike; returns null when the variant has no pages.
     */
    private fun getPageRatio(variant: ProductTemplateVariant): Double? {
        val page = variant.pages?.firstOrNull() ?: return null

        return max(
            page.width?.toDouble() ?: 0.0,
            page.height?.toDouble() ?: 0.0
        ) / min(
            page.width?.toDouble() ?: 0.0,
            page.height?.toDouble() ?: 0.0
        )
    }
}

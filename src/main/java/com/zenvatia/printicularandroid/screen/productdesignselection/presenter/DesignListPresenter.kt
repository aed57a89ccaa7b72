/*
 * Supplies a design-picker list with its rows: it holds the templates to show, filtered against
 * the chosen product, and the index of the selected row. The list is rebuilt only in
 * setSelectedProduct, which compares each template's page ratio with the product's pixel ratio.
 * bindDesignView and getItemCount read that list, and clicks move the selection and report it to
 * the listener. getDesignsPaged swaps in newly paged source templates for the next rebuild.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.presenter

import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.screen.productdesignselection.DesignActionListener
import com.zenvatia.printicularandroid.screen.productdesignselection.ProductDesignSelectionContract
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import kotlin.math.max
import kotlin.math.min

class DesignListPresenter(
  private val printServiceId: Int,
  private val photo: Photo?,
  private val isDesignerPrint: Boolean,
  private val categoryId: Int,
  private var templates: List<ProductTemplate?>,
  private val repository: TemplateRepository,
  private val designActionListener: DesignActionListener?
) : ProductDesignSelectionContract.DesignListPresenter {

  private var product: IProduct? = null
  private var selectedTemplatePosition: Int = 0
  /**
   * Built before any product is set, so filterTemplates sees a ratio of 0.0 and keeps only null
   * entries until setSelectedProduct rebuilds the list.
   */
  private var validTemplates: List<ProductTemplate?> = getValidTemplates(isDesignerPrint, templates)

  override fun bindDesignView(holder: ProductDesignSelectionContract.DesignView, position: Int, loading: Boolean) {
    if (loading || photo == null) {
      holder.setSelected(false)
      holder.setLoadingViewSize()
      holder.setLoadingThumbnail()
    } else {
      val selected = position == selectedTemplatePosition
      val template = validTemplates[position]

      ImageSizeCalculator().apply {
        // The third argument is true only for photos that are neither landscape nor square.
        holder.setViewSize(template, product, !this.isLandscapePhoto(photo) && !this.isSquarePhoto(photo))
      }

      holder.setSelected(selected)
      holder.setThumbnail(template, photo)
      holder.setOnClickListener {
        // Captured before overwriting, so the listener gets the row that was selected until now.
        // This holder marks itself selected, and no other row is cleared here.
        val previousSelectedPosition = selectedTemplatePosition
        selectedTemplatePosition = position
        holder.setSelected(true)
        designActionListener?.onDesignSelection(template, previousSelectedPosition)
      }
    }
  }

  override fun getItemCount(isLoading: Boolean): Int {
    return if (isLoading || photo == null) {
      // number of placeholder items shown while loading
      8
    } else {
      validTemplates.size
    }
  }

  override fun setSelectedProduct(product: IProduct, selectedDesign: ProductTemplate?): Boolean {
    this.product = product
    this.selectedTemplatePosition = 0

    // getValidTemplates already filters with the new product; the outer pass uses the same product
    // and keeps the same entries.
    validTemplates = filterTemplates(getValidTemplates(isDesignerPrint, templates))

    // If several entries match, the last one wins. A null selectedDesign matches the null "no
    // design" entry.
    validTemplates.forEachIndexed { i, productTemplate ->
      if (productTemplate == selectedDesign) {
        selectedTemplatePosition = i
      }
    }

    // Reports whether anything real can be picked: [null] alone gives false, and [null, t] gives
    // true.
    return (validTemplates.size > 1) || (validTemplates.size == 1 && validTemplates.getOrNull(0) != null)
  }

  override fun getSelectedDesign(): ProductTemplate? {
    return validTemplates.getOrNull(selectedTemplatePosition)
  }

  override val currentValidTemplates: List<ProductTemplate?>
    get() = validTemplates

  override fun getValidTemplates(isDesignerPrint: Boolean, templates: List<ProductTemplate?>): List<ProductTemplate?> {
    val justNoTemplate = mutableListOf<ProductTemplate?>()
    // these categories offer a "no design" entry, represented by null
    if (categoryId == 3 || categoryId == 22 || categoryId == 47) {
      justNoTemplate.add(null)
    }

    val validTemplatesBeforeFiltering = if (isDesignerPrint) {
      emptyList<ProductTemplate?>()
    } else {
      val orientation = product?.getProductMetaData()?.orientationOverride

      // A template is kept when any variant's first page fits the override.
      if (orientation != null) {
        templates.filter {
          it?.variants?.firstOrNull { variant ->
            variant.pages?.firstOrNull()?.let { page ->

                val width = page.width ?: 0L
                val height = page.height ?: 0L

                // Square pages, and pages missing both sizes (0 and 0), count as landscape.
                // Portrait needs a strictly taller page.
                if(orientation == ProductMetaData.OrientationOverride.LANDSCAPE) {
                  width >= height
                } else {
                  height > width
                }
              } ?: false
          } != null
        }
      } else {
        templates
      }
    }

    // The null entry stays first, and filterTemplates passes nulls through untouched.
    justNoTemplate.addAll(validTemplatesBeforeFiltering)

    return filterTemplates(justNoTemplate)
  }

  override fun setValidTemplates(templates: List<ProductTemplate?>) {
    // Replaces the list without filtering, and the selected index is not adjusted to it.
    this.validTemplates = templates
  }

  override fun canPage(): Boolean {
    // Paged results reach the screen only through the listener, so paging needs one.
    return designActionListener != null
  }

  override suspend fun getDesignsPaged() {
    repository.page(categoryId,
            null,
            null,
            false,
            { templates ->
              this.templates = templates
              designActionListener?.onPageComplete(templates)
            },
            { error ->
              error?.printStackTrace()
            },
            {
              designActionListener?.onLastPageLoaded()
            })
  }

  private fun filterTemplates(productTemplateList: List<ProductTemplate?>): List<ProductTemplate?> {
    return productTemplateList.filter {
      if (it != null) {
        val productMaxSide = max(product?.getPixelWidth(false)?.toDouble()
                ?: 0.0, product?.getPixelHeight(false)?.toDouble() ?: 0.0)
        val productMinSide = min(product?.getPixelWidth(false)?.toDouble()
                ?: 0.0, product?.getPixelHeight()?.toDouble() ?: 0.0)

        // For example, a 1800x1200 product gives 1800 / 1200 = 1.5. A missing side gives 0.0.
        val productRatio = if (productMaxSide == 0.0 || productMinSide == 0.0) {
          0.0
        } else {
          productMaxSide / productMinSide
        }
        // A template needs at least one category. When the product has a subcategoryId, one of
        // those categories must match it; otherwise any category will do.
        it.categories?.firstOrNull { template ->
          val categoryId = product?.getProductMetaData()?.subcategoryId
          categoryId == null || template.category?.id == categoryId
        } ?: return@filter false

        // A variant qualifies with a raster URL on its first page and a ratio within 0.01 of the
        // product's. Against 1.5, a 600x400 page (1.5) is kept and an 800x800 page (1.0) is
        // dropped. A variant with no page is rejected.
        it.variants?.firstOrNull { variant ->
          (!variant.pages?.firstOrNull()?.rasterUrl.isNullOrEmpty()) && Math.abs((getPageRatio(variant)
                  ?: return@firstOrNull false) - productRatio) < 0.01
        } ?: return@filter false

      }
      true
    }
  }

  private fun getPageRatio(variant: ProductTemplateVariant): Double? {
    val page: ProductTemplatePage = variant.pages?.firstOrNull() ?: return null

    val maxSide = max(page.width?.toDouble() ?: 0.0, page.height?.toDouble() ?: 0.0)
    val minSide = min(page.width?.toDouble() ?: 0.0, page.height?.toDouble() ?: 0.0)

    // The ratio ignores orientation. A zero side yields infinity or NaN, which never falls within
    // 0.01 of any ratio.
    return maxSide / minSide
  }
}

/*
 * Keeps the state of one ordered product between screens: the product and quantity, the chosen
 * photos, and the results of cropping and rendering, such as the cropped thumbnail, the primary
 * and component images, the SVG data and the page configurations. The crop matrices live as float
 * arrays and are turned into Matrix objects only on each get and set, through toMatrix and
 * toValues. The photos, images and primary images lists are final, so callers change them in
 * place. Component images and SVG file locations are replaced by their setters, so the list a
 * caller passes in becomes the line item's own.
 */
package com.zenvatia.printicularandroid.model.v2;

import android.graphics.Matrix;

import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.ComponentImage;
import com.zenvatia.printicularandroid.model.PrimaryImage;
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One product ordered in a cart item: how many, the photos it is made from, the images rendered
 * for it (primary images, component images) and the uploaded images that go into the order.
 * While a render runs for it, renderingWorkId holds the id of that work.
 */
public class V2LineItem implements Serializable {

    /**
     * Generated once per instance, so two line items for the same product still have different
     * ids; it is never taken from the product.
     */
    private final String id = UUID.randomUUID().toString();
    private IProduct product;
    /**
     * A new line item counts one copy until setQuantity changes it; no bound is checked here.
     */
    private int quantity = 1;
    /**
     * The same list is handed out by getPhotos and is cleared and refilled in place, for example
     * by setPhotos in V2OrderItem, so references to it stay valid.
     */
    private final List<Photo> photos = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();
    private final List<PrimaryImage> primaryImages = new ArrayList<>();
    /**
     * Not final: setComponentImages stores the caller's list itself, so later changes to that list
     * show up here.
     */
    private List<ComponentImage> componentImages = new ArrayList<>();
    private List<String> svgFileLocations = new ArrayList<>();
    /**
     * Null until set. getPageConfigurations returns it as it is, while
     * getTemplatePageConfigurations turns null into an empty list.
     */
    private List<TemplatePageConfiguration> pageConfigurations;
    private ProductTemplate productTemplate;
    private Photo croppedPhotoThumbnail;
    private String renderingWorkId;
    private String designerPrintTemplateId;
    private String productTemplateVariantId;
    private boolean vertical;
    /**
     * The nine values of a 3x3 Matrix, or null when no crop is set. getMatrix builds a new Matrix
     * from them on each call, so changing a returned Matrix has no effect until it is set back.
     */
    private float[] matrixValues;
    private float[] autoCropThumbnailMatrixValues;
    private Boolean isAreasOfInterestCroppedOut;
    private String svg;

    public V2LineItem(IProduct product) {
        this.product = product;
    }

    public String getId() {
        return id;
    }

    public IProduct getProduct() {
        return product;
    }

    public void setProduct(IProduct product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void addPhoto(Photo photo) {
        photos.add(photo);
    }

    public void removeAllPhotos() {
        photos.clear();
    }

    /**
     * The images uploaded for this line item, as they go into the order.
     */
    public List<Image> getImages() {
        return images;
    }

    public void addImage(Image image) {
        images.add(image);
    }

    public void clearImages() {
        images.clear();
    }

    public List<PrimaryImage> getPrimaryImages() {
        return primaryImages;
    }

    /**
     * Replaces the primary images with the given ones.
     */
    public void setPrimaryImages(List<? extends PrimaryImage> primaryImages) {
        // The list is cleared and refilled rather than replaced, so a list obtained earlier from
        // getPrimaryImages sees the new images.
        this.primaryImages.clear();
        this.primaryImages.addAll(primaryImages);
    }

    public List<ComponentImage> getComponentImages() {
        return componentImages;
    }

    public void setComponentImages(List<ComponentImage> componentImages) {
        this.componentImages = componentImages;
    }

    public List<String> getSvgFileLocations() {
        return svgFileLocations;
    }

    public void setSvgFileLocations(List<String> svgFileLocations) {
        this.svgFileLocations = svgFileLocations;
    }

    public List<TemplatePageConfiguration> getPageConfigurations() {
        return pageConfigurations;
    }

    public void setPageConfigurations(List<TemplatePageConfiguration> pageConfigurations) {
        this.pageConfigurations = pageConfigurations;
    }

    /**
     * The page configurations to render; empty while none are set.
     */
    public List<TemplatePageConfiguration> getTemplatePageConfigurations() {
        return pageConfigurations != null ? pageConfigurations : Collections.emptyList();
    }

    public ProductTemplate getProductTemplate() {
        return productTemplate;
    }

    public void setProductTemplate(ProductTemplate productTemplate) {
        this.productTemplate = productTemplate;
    }

    public Photo getCroppedPhotoThumbnail() {
        return croppedPhotoThumbnail;
    }

    public void setCroppedPhotoThumbnail(Photo croppedPhotoThumbnail) {
        this.croppedPhotoThumbnail = croppedPhotoThumbnail;
    }

    public boolean isCroppedPhotoReady() {
        // Ready means only that a thumbnail has been set; nothing else is checked.
        return croppedPhotoThumbnail != null;
    }

    /**
     * The crop the user set for the photo; kept as its values so the line item can be saved.
     */
    public Matrix getMatrix() {
        return toMatrix(matrixValues);
    }

    public void setMatrix(Matrix matrix) {
        matrixValues = toValues(matrix);
    }

    public Matrix getAutoCropThumbnailMatrix() {
        return toMatrix(autoCropThumbnailMatrixValues);
    }

    /**
     * Null clears the automatic crop.
     */
    public void setAutoCropThumbnailMatrix(float[] values) {
        // The array is stored as given, not copied, so later writes to it change the stored crop.
        autoCropThumbnailMatrixValues = values;
    }

    /**
     * Null while the photo has not been checked for cropped-out faces.
     */
    public Boolean getIsAreasOfInterestCroppedOut() {
        return isAreasOfInterestCroppedOut;
    }

    public void setIsAreasOfInterestCroppedOut(Boolean isAreasOfInterestCroppedOut) {
        this.isAreasOfInterestCroppedOut = isAreasOfInterestCroppedOut;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    private static Matrix toMatrix(float[] values) {
        if (values == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // setValues reads the same nine-value layout that getValues writes in toValues, so a
        // matrix that is set and then got comes back with equal values.
        matrix.setValues(values);
        return matrix;
    }

    private static float[] toValues(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        // A Matrix holds nine values, so the array is sized to take everything getValues writes.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    public String getRenderingWorkId() {
        return renderingWorkId;
    }

    public void setRenderingWorkId(String renderingWorkId) {
        this.renderingWorkId = renderingWorkId;
    }

    public String getDesignerPrintTemplateId() {
        return designerPrintTemplateId;
    }

    public void setDesignerPrintTemplateId(String designerPrintTemplateId) {
        this.designerPrintTemplateId = designerPrintTemplateId;
    }

    public String getProductTemplateVariantId() {
        return productTemplateVariantId;
    }

    public void setProductTemplateVariantId(String productTemplateVariantId) {
        this.productTemplateVariantId = productTemplateVariantId;
    }

    /**
     * Read as both vertical and isVertical.
     */
    public boolean getVertical() {
        return vertical;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}

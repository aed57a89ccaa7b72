/*
 * Holds the state of one order in progress and is read and changed by the app's screens while the
 * order is built. Most members store a value as given. getClientPrintService and
 * getPrintServiceSettings fall back on the selected region, and then on the client, when nothing
 * was set explicitly. The cart list and the two template maps are final and handed out live, so
 * callers change them in place. resetAndKeepPhotos rebuilds the cart as photo-only items and
 * clears all region-derived state. The class implements Serializable, so every field's runtime
 * type must be serializable or writing the order fails.
 */
package com.zenvatia.printicularandroid.model;

import com.galvaren.printicularsdk.model.jsonapi.V2Address;
import com.galvaren.printicularsdk.model.jsonapi.base.IClient;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionProductList;
import com.galvaren.printicularsdk.model.jsonapi.base.IColor;
import com.galvaren.printicularsdk.model.jsonapi.base.IFont;
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.galvaren.printicularsdk.model.jsonapi.base.IStore;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType;
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem;
import com.zenvatia.printicularandroid.model.v2.V2LineItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings;
import com.zenvatia.printicularandroid.settings.PrintServiceSettings;
import com.zenvatia.printicularandroid.util.ProductUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order being built: the client and region it is placed with, the chosen print service and
 * store, the cart items, and what the backend sent for it (content, templates, transforms). One
 * instance is kept by the application and saved to a file between runs.
 */
public class PrinticularOrder implements Serializable {

    /**
     * Null until set and after resetAndKeepPhotos; getClientPrintService searches this client's
     * print services as its last fallback.
     */
    private IClient client;
    /**
     * getClientPrintService and getPrintServiceSettings both derive their fallback values from
     * this region, so changing it changes what they return.
     */
    private IClientRegion selectedRegion;
    /**
     * An explicit override: when non-null, getClientPrintService returns it without any lookup.
     */
    private IClientPrintService clientPrintService;
    private IPrintService printService;
    private IStore store;
    private V2Address address;
    /**
     * Only the two-argument setStore writes this; the one-argument setStore leaves it as it was.
     */
    private boolean nearestStore;
    /**
     * When null, getPrintServiceSettings builds a value from the selected region on every call
     * instead of returning this.
     */
    private IPrintServiceSettings printServiceSettings;
    private PaymentConfiguration paymentConfig;
    private String paymentMethodId;
    private String retailerCurrency;
    /**
     * Exposed under two getter names, isReOrder and getReOrder, which both return this one field.
     */
    private boolean reOrderFlag;
    private String reOrderCountry;
    /**
     * The setter and resetAndKeepPhotos replace this collection rather than clearing it, so a
     * collection a caller obtained earlier keeps its old contents.
     */
    private Collection<Integer> availableSpecialCategoryIds = new ArrayList<>();
    /**
     * Final and returned live by getV2OrderItems, so cart changes are made directly on this list.
     */
    private final List<V2OrderItem> v2OrderItems = new ArrayList<>();
    private Content content;
    private List<Content> confirmationContent;
    private String promoId;
    private boolean hasLoadedPromo;
    private boolean shouldShowPromoDialog;
    private ProductGroup productGroup;
    private IProduct selectedProduct;
    private List<IClientRegionProductList> clientRegionProductLists;
    private List<ProductTemplate> cardProductTemplates;
    /**
     * Final and returned live; resetAndKeepPhotos clears it in place.
     */
    private final Map<String, ProductTemplate> defaultProductTemplates = new HashMap<>();
    /**
     * addLicensedProductTemplates puts under a key, so a second call with the same key replaces
     * the earlier list.
     */
    private final Map<String, List<ProductTemplate>> licensedProductTemplates = new HashMap<>();
    private List<ImageTransformType> availableImageTransforms;
    /**
     * Starts empty rather than null; resetAndKeepPhotos replaces it with a new empty list, and
     * templateTextColors below gets the same treatment.
     */
    private List<IFont> templateFonts = new ArrayList<>();
    private List<IColor> templateTextColors = new ArrayList<>();
    private String minimumTextSize;

    public IClient getClient() {
        return client;
    }

    public void setClient(IClient client) {
        this.client = client;
    }

    public IClientRegion getSelectedRegion() {
        return selectedRegion;
    }

    public void setSelectedRegion(IClientRegion selectedRegion) {
        this.selectedRegion = selectedRegion;
    }

    /**
     * The client's settings for the chosen print service (payment, terms): the one set, else the
     * selected region's entry for the print service, else the client's.
     */
    public IClientPrintService getClientPrintService() {
        // Returns the explicit value, which may be null, when one is set. It does the same when
        // there is no print service id to match, because the lookups below compare ids.
        if (clientPrintService != null || printService == null || printService.getId() == null) {
            return clientPrintService;
        }
        // Region entries are checked before the client's, and the first id match wins. For
        // example, with print service id "7" and region entries for "3" and "7", the "7" entry's
        // client print service is returned.
        if (selectedRegion != null && selectedRegion.getClientRegionPrintServices() != null) {
            for (IClientRegionPrintService regionPrintService : selectedRegion.getClientRegionPrintServices()) {
                if (regionPrintService.getPrintService() != null
                        && printService.getId().equals(regionPrintService.getPrintService().getId())) {
                    return regionPrintService.getClientPrintService();
                }
            }
        }
        // Reached only when the region has no matching entry or no region is selected.
        if (client != null && client.getClientPrintServices() != null) {
            for (IClientPrintService candidate : client.getClientPrintServices()) {
                if (candidate.getPrintService() != null && printService.getId().equals(candidate.getPrintService().getId())) {
                    return candidate;
                }
            }
        }
        // Null when neither the region nor the client lists the chosen print service.
        return null;
    }

    public void setClientPrintService(IClientPrintService clientPrintService) {
        this.clientPrintService = clientPrintService;
    }

    public IPrintService getPrintService() {
        return printService;
    }

    public void setPrintService(IPrintService printService) {
        this.printService = printService;
    }

    public IStore getStore() {
        return store;
    }

    public void setStore(IStore store) {
        this.store = store;
    }

    /**
     * Sets the store and whether it was picked as the nearest one rather than by the user.
     */
    public void setStore(IStore store, boolean isNearestStore) {
        this.store = store;
        this.nearestStore = isNearestStore;
    }

    public boolean isNearestStore() {
        return nearestStore;
    }

    /**
     * The delivery address; null for pickup orders and until entered.
     */
    public V2Address getAddress() {
        return address;
    }

    public void setAddress(V2Address address) {
        this.address = address;
    }

    /**
     * The settings set for the order, else the ones the selected region gives (pickup and delivery
     * offered, single retailer, default print services); null without either.
     */
    public IPrintServiceSettings getPrintServiceSettings() {
        // A value set explicitly wins; with no region there is nothing to derive from, so the
        // field, possibly null, is returned.
        if (printServiceSettings != null || selectedRegion == null) {
            return printServiceSettings;
        }
        // The derived settings are not stored in the field, so each call builds a fresh object
        // from the region's current values.
        return new PrintServiceSettings(selectedRegion.isPickupAvailable(), selectedRegion.isSingleRetailer(),
                printServiceIdOf(selectedRegion.getDefaultPickupPrintService()), selectedRegion.isDeliveryAvailable(),
                printServiceIdOf(selectedRegion.getDefaultDeliveryPrintService()));
    }

    /**
     * Print service ids are strings, while the settings take Integer ids; null stands for no
     * default service.
     */
    private static Integer printServiceIdOf(IClientRegionPrintService regionPrintService) {
        if (regionPrintService == null || regionPrintService.getPrintService() == null || regionPrintService.getPrintService().getId() == null) {
            return null;
        }
        // For example, "12" becomes 12. A non-numeric id gives null instead of an exception that
        // would break getPrintServiceSettings.
        try {
            return Integer.valueOf(regionPrintService.getPrintService().getId());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setPrintServiceSettings(IPrintServiceSettings printServiceSettings) {
        this.printServiceSettings = printServiceSettings;
    }

    public PaymentConfiguration getPaymentConfig() {
        return paymentConfig;
    }

    public void setPaymentConfig(PaymentConfiguration paymentConfig) {
        this.paymentConfig = paymentConfig;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getRetailerCurrency() {
        return retailerCurrency;
    }

    public void setRetailerCurrency(String retailerCurrency) {
        this.retailerCurrency = retailerCurrency;
    }

    /**
     * Read as both reOrder and isReOrder.
     */
    public boolean isReOrder() {
        return reOrderFlag;
    }

    public boolean getReOrder() {
        return reOrderFlag;
    }

    public void setReOrder(boolean reOrder) {
        this.reOrderFlag = reOrder;
    }

    public String getReOrderCountry() {
        return reOrderCountry;
    }

    public void setReOrderCountry(String reOrderCountry) {
        this.reOrderCountry = reOrderCountry;
    }

    /**
     * Special product categories that a store near the customer offers.
     */
    public Collection<Integer> getAvailableSpecialCategoryIds() {
        return availableSpecialCategoryIds;
    }

    public void setAvailableSpecialCategoryIds(Collection<Integer> availableSpecialCategoryIds) {
        this.availableSpecialCategoryIds = availableSpecialCategoryIds;
    }

    public List<V2OrderItem> getV2OrderItems() {
        return v2OrderItems;
    }

    /**
     * The line items of every cart item, in cart order.
     */
    public List<V2LineItem> getAllV2LineItems() {
        // Builds a new flat list on each call. For example, cart items with 2 and 1 line items
        // give 3 entries, the first item's first.
        List<V2LineItem> lineItems = new ArrayList<>();
        for (V2OrderItem orderItem : v2OrderItems) {
            lineItems.addAll(orderItem.getLineItems());
        }
        return lineItems;
    }

    /**
     * The distinct product codes of the products in the cart.
     */
    public List<String> getV2ProductCodeList() {
        // Skips line items with no product or no code and keeps first-seen order, so codes A, B, A
        // give [A, B].
        List<String> productCodes = new ArrayList<>();
        for (V2LineItem lineItem : getAllV2LineItems()) {
            IProduct product = lineItem.getProduct();
            if (product != null && product.getProductCode() != null && !productCodes.contains(product.getProductCode())) {
                productCodes.add(product.getProductCode());
            }
        }
        return productCodes;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public List<Content> getConfirmationContent() {
        return confirmationContent;
    }

    public void setConfirmationContent(List<Content> confirmationContent) {
        this.confirmationContent = confirmationContent;
    }

    public String getPromoId() {
        return promoId;
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }

    public boolean getHasLoadedPromo() {
        return hasLoadedPromo;
    }

    public void setHasLoadedPromo(boolean hasLoadedPromo) {
        this.hasLoadedPromo = hasLoadedPromo;
    }

    public boolean getShouldShowPromoDialog() {
        return shouldShowPromoDialog;
    }

    public void setShouldShowPromoDialog(boolean shouldShowPromoDialog) {
        this.shouldShowPromoDialog = shouldShowPromoDialog;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public IProduct getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(IProduct selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public List<IClientRegionProductList> getClientRegionProductLists() {
        return clientRegionProductLists;
    }

    public void setClientRegionProductLists(List<IClientRegionProductList> clientRegionProductLists) {
        this.clientRegionProductLists = clientRegionProductLists;
    }

    public List<ProductTemplate> getCardProductTemplates() {
        return cardProductTemplates;
    }

    public void setCardProductTemplates(List<ProductTemplate> cardProductTemplates) {
        this.cardProductTemplates = cardProductTemplates;
    }

    public Map<String, ProductTemplate> getDefaultProductTemplates() {
        return defaultProductTemplates;
    }

    public Map<String, List<ProductTemplate>> getLicensedProductTemplates() {
        return licensedProductTemplates;
    }

    public void addLicensedProductTemplates(String key, List<ProductTemplate> productTemplates) {
        licensedProductTemplates.put(key, productTemplates);
    }

    public List<ImageTransformType> getAvailableImageTransforms() {
        return availableImageTransforms;
    }

    public void setAvailableImageTransforms(List<ImageTransformType> availableImageTransforms) {
        this.availableImageTransforms = availableImageTransforms;
    }

    public List<IFont> getTemplateFonts() {
        return templateFonts;
    }

    public void setTemplateFonts(List<IFont> templateFonts) {
        this.templateFonts = templateFonts;
    }

    public List<IColor> getTemplateTextColors() {
        return templateTextColors;
    }

    public void setTemplateTextColors(List<IColor> templateTextColors) {
        this.templateTextColors = templateTextColors;
    }

    public String getMinimumTextSize() {
        return minimumTextSize;
    }

    public void setMinimumTextSize(String minimumTextSize) {
        this.minimumTextSize = minimumTextSize;
    }

    /**
     * Whether the cart holds products of special categories (sold only where a store offers them).
     */
    public boolean doesIncludeSpecialProducts() {
        // Returns on the first special product; an empty cart gives false. Line items without a
        // product count toward neither this method nor doesIncludeStandardProducts, while a mixed
        // cart makes both true.
        for (V2LineItem lineItem : getAllV2LineItems()) {
            if (lineItem.getProduct() != null && ProductUtils.Companion.isSpecialCategoryProduct(lineItem.getProduct())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the cart holds products of the other, standard categories.
     */
    public boolean doesIncludeStandardProducts() {
        for (V2LineItem lineItem : getAllV2LineItems()) {
            if (lineItem.getProduct() != null && !ProductUtils.Companion.isSpecialCategoryProduct(lineItem.getProduct())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the order over for another client region (a new country): the chosen photos stay in
     * the cart, each as a photo item without products, and everything that came from the old
     * region's client, print service and store is dropped.
     */
    public void resetAndKeepPhotos() {
        // A photo-first item contributes its original photo; any other item contributes the photos
        // of each of its line items.
        List<Photo> photos = new ArrayList<>();
        for (V2OrderItem orderItem : v2OrderItems) {
            if (orderItem instanceof PhotoFirstOrderItem) {
                photos.add(((PhotoFirstOrderItem) orderItem).getOriginalPhoto());
            } else {
                for (V2LineItem lineItem : orderItem.getLineItems()) {
                    photos.addAll(lineItem.getPhotos());
                }
            }
        }
        // Cleared before re-adding so that containsPhoto only sees the new photo items while
        // duplicates are filtered.
        v2OrderItems.clear();
        // Null photos and photos equal to one already added are dropped, and order is kept. For
        // example, P1, P2, P1, null give items for P1 and P2.
        for (Photo photo : photos) {
            if (photo != null && !containsPhoto(photo)) {
                v2OrderItems.add(new PhotoFirstOrderItem(photo));
            }
        }
        // Everything tied to the old region is dropped. The promo id and flags, content,
        // confirmation content and the re-order flag and country are left as they are.
        client = null;
        selectedRegion = null;
        clientPrintService = null;
        printService = null;
        store = null;
        nearestStore = false;
        // A new collection rather than a clear, so a collection a caller obtained earlier is not
        // emptied.
        availableSpecialCategoryIds = new ArrayList<>();
        address = null;
        printServiceSettings = null;
        paymentConfig = null;
        paymentMethodId = null;
        retailerCurrency = null;
        clientRegionProductLists = null;
        cardProductTemplates = null;
        // These maps are final, so they are emptied in place; callers holding them see them empty.
        defaultProductTemplates.clear();
        licensedProductTemplates.clear();
        availableImageTransforms = null;
        templateFonts = new ArrayList<>();
        templateTextColors = new ArrayList<>();
        minimumTextSize = null;
        selectedProduct = null;
        productGroup = null;
    }

    /**
     * Casts every cart item to PhotoFirstOrderItem. This holds only because it is called during
     * the rebuild in resetAndKeepPhotos, after the list was cleared and only photo items were
     * added.
     */
    private boolean containsPhoto(Photo photo) {
        for (V2OrderItem orderItem : v2OrderItems) {
            // Matching uses Photo.equals, so two different instances that are equal count as the
            // same photo.
            if (photo.equals(((PhotoFirstOrderItem) orderItem).getOriginalPhoto())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The print service's name, or "" when none is chosen.
     */
    public String getCurrentPrintServiceNameOrEmpty() {
        // Never returns null; "" both when no print service is chosen and when the chosen one has
        // no name.
        return printService != null && printService.getName() != null ? printService.getName() : "";
    }
}

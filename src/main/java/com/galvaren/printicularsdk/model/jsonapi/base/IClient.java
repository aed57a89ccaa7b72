package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface IClient {
    String getId();

    String getName();

    String getMinimumFontSize();

    List<IClientPrintService> getClientPrintServices();

    List<IClientProduct> getClientProducts();

    List<IClientRegion> getClientRegions();

    /**
     * The region the backend selected for the requested country, if any.
     */
    IClientRegion getDefaultRegion();

    /**
     * The print services linked through the client print services.
     */
    List<IPrintService> getPrintServices();

    List<IColor> getTemplateColors();

    List<IFont> getTemplateFonts();

    String getDeepLinkRegister();

    String getDeepLinkReset();

    String getPrivacyPolicyUrl();

    String getStoreLink();

    String getSupportEmail();

    String getSupportUrl();

    String getTermsAndConditionsUrl();

    /**
     * The storage bucket photos are uploaded to.
     */
    String getUploadBucket();
}

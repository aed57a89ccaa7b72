/*
 * Pairs a client print service with its print service inside a region.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IClientRegionPrintService {
    IClientPrintService getClientPrintService();

    IPrintService getPrintService();
}

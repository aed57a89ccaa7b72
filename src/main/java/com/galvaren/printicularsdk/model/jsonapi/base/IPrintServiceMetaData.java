package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Meta data of a print service. V2 print services carry none.
 */
public interface IPrintServiceMetaData {
}

/*
 * Marker type that carries no data; it only satisfies IProductListRowMetaData.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowMetaData
import java.io.Serializable

class V2ProductListRowMetaData: Serializable, IProductListRowMetaData

package com.galvaren.printicularsdk.model.jsonapi

import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowProductMetaData
import java.io.Serializable

/**
 * Declares no fields, so no metaData keys are kept on this object.
 */
class V2ProductListRowProductMetaData: Serializable, IProductListRowProductMetaData

/*
 * Models a "ClientRegionPrintService" resource that links a client region both to a client print
 * service and directly to a print service. Apart from id it is read-only. V2ClientRegion calls
 * getPrintService on each entry to decide pickup and delivery availability.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import java.io.Serializable

@Type("ClientRegionPrintService")
internal class V2ClientRegionPrintService : Serializable, IClientRegionPrintService {
    @Id
    var id: String? = null

    @Relationship("clientPrintService")
    private var clientPrintService: V2ClientPrintService? = null

    @Relationship("printService")
    private var printService: V2PrintService? = null

    override fun getClientPrintService(): IClientPrintService? {
        return clientPrintService
    }

    override fun getPrintService(): IPrintService? {
        return printService
    }
}

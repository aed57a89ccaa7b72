/*
 * Runs the SDK's REST calls against an in-process HTTP server on the loopback address. Each test
 * sets the reply that the server will send, makes one SDK call and then checks both the parsed
 * result and the request that was recorded. setUp must start the server and set
 * `printicular.backend` before the SDK is initialized and built, so that its calls reach this
 * port. The server sees the original API host as the first path segment of each request URI.
 */
package com.galvaren.printicularsdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.galvaren.printicularsdk.sdk.Sdk
import com.galvaren.printicularsdk.sdk.SdkInitializer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The SDK's REST calls through the Cronet stand-in (JavaCronetProvider, found by CronetEngine.Builder)
 * to a loopback server; `printicular.backend` points the SDK's https hosts at it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrinticularSdkRestTest {

    /**
     * One recorded request, with the headers and body copied out of the exchange before it is
     * closed.
     */
    private class Request(val method: String, val uri: String, val headers: Map<String, List<String>>, val body: String)

    /**
     * The handler runs on the server's own thread while the assertions read from the test thread,
     * so the list has to be safe for concurrent use.
     */
    private val requests = CopyOnWriteArrayList<Request>()
    /**
     * The status and body of the next reply; a null body means the response has no body at all. It
     * is volatile because the server thread reads it.
     */
    @Volatile private var reply: Pair<Int, String?> = 200 to null
    private lateinit var server: HttpServer
    private lateinit var prefs: SharedPreferences
    private lateinit var sdk: PrinticularSDK

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests.add(Request(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders,
                String(exchange.requestBody.readAllBytes())))
            // The reply is read once per exchange, so a test can change it between two calls, as
            // the error test does.
            val (status, body) = reply
            if (body == null) {
                // A length of -1 tells the server that no body follows the headers.
                exchange.sendResponseHeaders(status, -1)
            } else {
                val bytes = body.toByteArray()
                // JSON:API content type, matching what the SDK sends in its own requests.
                exchange.responseHeaders.add("Content-Type", "application/vnd.api+json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            // Closing ends the exchange; without it the client would wait for more of the
            // response.
            exchange.close()
        }
        server.start()
        // The scheme is plain http because the loopback server has no TLS.
        System.setProperty("printicular.backend", "http://127.0.0.1:${server.address.port}")

        val context = RuntimeEnvironment.getApplication()
        prefs = context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        // The client key, app name and version given here come back in the request headers, as
        // checked in the POST test.
        Sdk.initialize(SdkInitializer(prefs, context, "prints", "20.10.0", "YOUR_PRINTICULAR_CLIENT_KEY", false, false, false))
        // PrinticularSDK keeps its instance in a static: start from a fresh one built from this client data.
        PrinticularSDK::class.java.getDeclaredField("sPrinticularSDK").apply { isAccessible = true }.set(null, null)
        sdk = PrinticularSDK.shared(prefs)
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server at once, and clearing the property keeps other test
        // classes from inheriting this port.
        server.stop(0)
        System.clearProperty("printicular.backend")
    }

    @Test
    fun clientDocumentParsesIntoRegionsPrintServicesAndPricedProducts() {
        reply = 200 to javaClass.getResource("/sdk/client.json")!!.readText()

        // The fixture is a whole client document, yet exactly one GET to the client endpoint is
        // expected.
        val client = runBlocking { sdk.getClientRegions() }!!

        assertEquals("GET /api.printicular.com/api/2.0/client", requests.single().let { "${it.method} ${it.uri}" })
        val region = client.clientRegions!!.single()
        assertEquals("us", region.slug)
        // The fixture gives no known user flow, so it parses to UNKNOWN.
        assertEquals(UserFlowType.UNKNOWN, region.userFlow)
        val printService = region.clientRegionPrintServices!!.single().printService!!
        assertEquals(FulfillmentType.PICKUP, printService.fulfillmentType)
        // Only the default region's print service 2 gets the product whose printServiceId is 2.
        val product = printService.products!!.single()
        assertEquals("4x6", product.productCode)
        // A delta of 0.0 means the parsed price must equal 0.39 exactly.
        assertEquals(0.39, product.prices!!.single().total!!, 0.0)
        assertEquals("photo-uploads", client.uploadBucket)
    }

    @Test
    fun errorBodyBecomesSdkErrorAndOnly503With999901IsMaintenance() {
        // Maintenance needs both status 503 and error code 999901 in the body.
        reply = 503 to """{"errors":[{"code":"999901","status":"503","title":"Maintenance","detail":"Back soon"}]}"""
        val maintenance = sdkError { sdk.getVersionBlacklist() }
        assertEquals(listOf("503", "999901", "Maintenance", "Back soon"),
            listOf(maintenance.status, maintenance.code, maintenance.errorTitle, maintenance.msg))
        assertTrue(maintenance.isInMaintenanceMode())

        // With no body there is no error code to read, so the assertions below expect the status
        // to be copied into the code as well and maintenance mode to stay off.
        reply = 503 to null
        val unavailable = sdkError { sdk.getVersionBlacklist() }
        assertEquals("503" to "503", unavailable.status to unavailable.code)
        assertFalse(unavailable.isInMaintenanceMode())
    }

    @Test
    fun storesComeBackNearestFirstWithDistanceInMiles() {
        // The stores are served out of order (New York first), so the assertions test sorting done
        // by the SDK.
        reply = 200 to """{"data":[
            {"type":"Store","id":"ny","attributes":{"name":"New York","latitude":40.7128,"longitude":-74.0060}},
            {"type":"Store","id":"near","attributes":{"name":"Pike St","latitude":47.6150,"longitude":-122.3400}},
            {"type":"Store","id":"pdx","attributes":{"name":"Portland","latitude":45.5152,"longitude":-122.6784}}]}"""
        val printService = V2PrintService().apply { id = "2" }

        val stores = runBlocking { sdk.getV2Stores(47.6062, -122.3321, printService, null, listOf("4x6")) }

        assertEquals(listOf("Pike St", "Portland", "New York"), stores.map { it.name })
        // Rounds to two decimals: a distance of 0.7123 miles gives round(71.23) = 71, which is
        // 0.71.
        assertEquals(listOf(0.71, 145.41, 2401.95), stores.map { Math.round(it.distance!! * 100) / 100.0 })
        // The brackets and comma in the filter parameters arrive URL-encoded as %5B, %5D and %2C.
        assertEquals("/api.printicular.com/api/2.0/stores?filter%5Blocation%5D=47.6062%2C-122.3321" +
            "&filter%5BprintService%5D=2&filter%5BproductCodes%5D=4x6", requests.single().uri)
    }

    @Test
    fun photoUploadKeyAndChecksumComeFromTheFileMd5AndSize() {
        // The storage answers 204 with no body, which the upload must accept as success.
        reply = 204 to null
        // The bucket name is read from the preferences and appears in both the upload host and the
        // external URL.
        prefs.edit().putString(PrinticularSDK.S3_BUCKET, "photo-uploads").commit()
        val file = File(Files.createTempDirectory("upload").toFile(), "photo.jpg").apply { writeText("hello") }
        val photo = TestPhoto(file)

        // blockingGet waits for the upload chain on this thread, so the callback's results are not
        // needed.
        val images = sdk.beginPhotoUploadProcess(prefs, listOf(photo), NoOpUploadCallback).blockingGet()

        // md5("hello") = 5d41402abc4b2a76b9719d911017c592
        val key = "${sdk.deviceId}/XUFAKrxLKna5cZ2REBfFkg-5.jpg"
        // The key is the device id, then the checksum without its padding, then the file size (5
        // bytes for "hello"), then the extension.
        val image = images.single()
        assertEquals(key, image.key)
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", image.checksum)
        assertEquals("https://photo-uploads.s3.amazonaws.com/$key", image.externalUrl)
        val upload = requests.single()
        // The upload goes to the accelerated host, while the external URL above uses the plain
        // host.
        assertEquals("POST /photo-uploads.s3-accelerate.amazonaws.com", "${upload.method} ${upload.uri}")
        // The body is multipart form data: each field's value follows a blank line after its name,
        // and the file bytes are followed by the next boundary.
        assertTrue(upload.body.contains("name=\"key\"\r\n\r\n$key\r\n"))
        assertTrue(upload.body.contains("name=\"content-md5\"\r\n\r\nXUFAKrxLKna5cZ2REBfFkg==\r\n"))
        assertTrue(upload.body.contains("\r\n\r\nhello\r\n--Boundary"))
    }

    @Test
    fun postRoundTripCarriesMethodHeadersBodyAndReadsTheAnswer() {
        // The reply uses a 201 status, so created is accepted alongside 200.
        reply = 201 to """{"data":{"type":"PushNotificationToken","id":"t1","attributes":{"fcmToken":"fcm-1","deviceId":"d1"}}}"""

        val token = runBlocking { sdk.registerPushNotification("fcm-1") }!!

        assertEquals("fcm-1", token.fcmToken)
        val request = requests.single()
        assertEquals("POST /api.printicular.com/api/2.0/push-notification-tokens", "${request.method} ${request.uri}")
        assertEquals(listOf("YOUR_PRINTICULAR_CLIENT_KEY"), request.headers["X-Client-Key"])
        assertEquals(listOf(sdk.deviceId), request.headers["X-Device-Id"])
        assertEquals(listOf("prints/20.10.0"), request.headers["User-Agent"])
        // The request body is sent as JSON:API, the same type the server sends back.
        assertEquals(listOf("application/vnd.api+json"), request.headers["Content-Type"])
        val body = ObjectMapper().readTree(request.body)["data"]
        // The request resource type differs from the PushNotificationToken type of the reply.
        assertEquals("PushNotificationTokenRegister", body["type"].asText())
        assertEquals("fcm-1", body["attributes"]["fcmToken"].asText())
        assertEquals(sdk.deviceId, body["attributes"]["deviceId"].asText())
    }

    /**
     * Returns the SDK error thrown by the call; any other exception propagates and fails the test.
     */
    private fun sdkError(call: suspend () -> Any?): PrinticularSdkError {
        try {
            runBlocking { call() }
        } catch (e: PrinticularSdkError) {
            return e
        }
        // fail always throws, but Kotlin sees a Java void call, so the throw after it is what lets
        // the function compile without a return value.
        fail("no PrinticularSdkError thrown")
        throw AssertionError()
    }

    /**
     * An uploadable with a fixed id and size whose local file counts as ready at once, so the
     * upload reads the file straight from fileLocation.
     */
    private class TestPhoto(file: File) : Uploadable {
        override val id = "photo-1"
        override var sortOrder = 0
        override val fileLocation: String = file.path
        override val isLocalImage = true
        override val isRemoteImage = false
        override var checksum: String? = null
        override var fileNameChecksum: String? = null
        override var isUploaded = false
        override var pixelWidth = 4
        override var pixelHeight = 6
        override val sourceType = SourceTypeEnum.LOCAL
        override val mimeType = "image/jpeg"
        override fun isLocalFileReady() = true
    }

    /**
     * Ignores all callbacks; the tests read the upload result from blockingGet.
     */
    private object NoOpUploadCallback : PrinticularUploadCallback<List<Image>> {
        override fun onProgress(progress: Double?, photoId: String, currentObject: Any) {}
        override fun onImageFailure(throwable: Throwable) {}
        override fun onSuccess(result: List<Image>) {}
        override fun onFailure(error: PrinticularSdkError) {}
    }
}

// Stand-in for the app's REST server, which cannot be had here.
// A small in-memory server on the JDK's built-in HTTP server that answers the same
// endpoints as the real one (sites list + /api/...), seeded from the classpath
// resource /server/seed.json (stubs/server/seed.json). Seed times are offsets in
// seconds from start()/reset(); all times served are absolute epoch seconds.
package server

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class Site(val display_name: String, val base_url: String)

data class Location(
    val id: Int, val title: String?, val streetAddress1: String?, val streetAddress2: String?,
    val cityAddress: String?, val stateAddress: String?, val postalCode: String?,
    val checkInRadius: Int, val latitude: Double, val longitude: Double,
)

data class MeterPeriod(
    val meterPeriodId: Int, val periodId: Int, val meterId: Int, val daysTotal: Int,
    val startDate: Long, val endDate: Long, val paceEndDate: Long, val daysFromStart: Int, val requirement: Int,
)

data class Event(
    val eventId: Int, val eventName: String, val eventDescription: String?, val eventUrl: String?,
    val eventStart: Long, val eventEnd: Long, val location: Location, val minAttendance: Int?,
    val privateFlag: Boolean, val selfCheckin: Boolean, val beaconSelfCheckin: Boolean, val binaryCheckin: Boolean,
    val contactFirstName: String?, val contactLastName: String?, val contactEmail: String?, val contactPhoneNumber: String?,
    val meterPeriod: MeterPeriod, val eventSeriesId: Int?,
    val proctorIds: List<Int>, // never sent out
) {
    fun isRunning(now: Long) = now in eventStart..eventEnd
    val meterId get() = meterPeriod.meterId
}

data class CheckinInfo(
    val id: Int, val name: String, val requiredCheckins: Int, var currentCheckinCount: Int,
    val pace: Number, val onProbation: Boolean, // Number: served as written in the seed
)

data class User(
    val userId: Int, val customerId: Int, val username: String, val firstName: String?, val middleName: String?,
    val lastName: String?, val nickname: String?, val proctor: Boolean, val checkinInfo: List<CheckinInfo>,
    val rsvpEventIds: MutableList<Int>,
    var token: String, // never sent out
)

data class Meter(
    val meterId: Int, val meterName: String, var meterLogoUrl: String?, val meterPrimaryColor: String,
    val meterSecondaryColor: String, val paceBehindColor: String, val paceAheadColor: String,
)

data class Beacon(val beaconId: Int, val customerId: Int, val eventId: Int, val major: Int, val minor: Int, val expiration: Long)

/** A check-in as stored; served with the full event and user embedded. */
data class CheckinRecord(
    val id: Int, val userId: Int, val eventId: Int, val checkInType: String,
    var checkOutType: String?, val checkinTime: Long, var checkoutTime: Long?,
)

class ApiException(val status: Int, message: String) : RuntimeException(message)

object AltimeterServer {
    const val PORT = 8089
    const val BASE_URL = "http://localhost:$PORT/"
    const val API_URL = "${BASE_URL}api/"

    private val TIME_FIELDS = setOf("eventStart", "eventEnd", "checkinTime", "checkoutTime", "expiration", "startDate", "endDate", "paceEndDate")
    private val HIDDEN_FIELDS = setOf("token", "proctorIds")

    private val gson: Gson = GsonBuilder().serializeNulls()
        .addSerializationExclusionStrategy(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes) = f.name in HIDDEN_FIELDS
            override fun shouldSkipClass(clazz: Class<*>) = false
        }).create()

    private val lock = Any()
    private var servers: List<HttpServer> = emptyList()
    private var executor: ExecutorService? = null

    // ---- in-memory state (guarded by lock) ----
    private var sites = listOf<Site>()
    private lateinit var customer: JsonObject
    private val meters = linkedMapOf<Int, Meter>()
    private val users = linkedMapOf<Int, User>()
    private val events = linkedMapOf<Int, Event>()
    private val checkins = linkedMapOf<Int, CheckinRecord>()
    private val beacons = linkedMapOf<Int, Beacon>()
    private var nextCheckinId = 1
    private var nextBeaconId = 1

    private fun now() = System.currentTimeMillis() / 1000

    fun start(): Unit = synchronized(lock) {
        if (servers.isNotEmpty()) { reset(); return }
        reset()
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "altimeter-server").apply { isDaemon = true } }
        val started = mutableListOf<HttpServer>()
        for (host in listOf("127.0.0.1", "::1")) {
            try {
                val s = create(InetSocketAddress(InetAddress.getByName(host), PORT))
                s.createContext("/") { ex -> handle(ex) }
                s.executor = pool
                s.start()
                started += s
            } catch (e: Exception) {
                if (host == "127.0.0.1") { pool.shutdownNow(); throw e } // IPv6 loopback is optional
            }
        }
        servers = started
        executor = pool
    }

    /** Waits while another run (another JVM of the tests) holds the port, up to ten minutes. */
    private fun create(address: InetSocketAddress): HttpServer {
        val end = System.currentTimeMillis() + 600_000
        while (true) {
            try { return HttpServer.create(address, 50) } catch (e: java.net.BindException) {
                if (address.address.hostAddress != "127.0.0.1" || System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    fun stop(): Unit = synchronized(lock) {
        servers.forEach { it.stop(0) }
        servers = emptyList()
        executor?.shutdownNow()
        executor = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("AltimeterServer listening on $BASE_URL (API root $API_URL)")
        Thread.currentThread().join()
    }

    /** Re-seeds all state from the seed file, with times relative to now. */
    fun reset(): Unit = synchronized(lock) {
        val now = now()
        val seed = shiftTimes(JsonParser.parseString(readSeed()), now).asJsonObject
        sites = seed["sites"].asJsonArray.map { gson.fromJson(it, Site::class.java) }
        customer = seed["customer"].asJsonObject
        meters.clear(); users.clear(); events.clear(); checkins.clear(); beacons.clear()
        for (m in seed["meters"].asJsonArray) gson.fromJson(m, Meter::class.java)
            .also { it.meterLogoUrl = "${BASE_URL}logos/${it.meterId}.png"; meters[it.meterId] = it }
        val periods = seed["meterPeriods"].asJsonArray.map { it.asJsonObject }.associateBy { it["meterPeriodId"].asInt }
        for (p in periods.values) {
            val start = p["startDate"].asLong
            p.addProperty("daysTotal", (p["endDate"].asLong - start) / 86400)
            p.addProperty("daysFromStart", (now - start) / 86400)
        }
        for (u in seed["users"].asJsonArray) gson.fromJson(u, User::class.java).also { users[it.userId] = it }
        for (e in seed["events"].asJsonArray.map { it.asJsonObject }) {
            e.add("meterPeriod", periods[e.remove("meterPeriodId").asInt])
            if (!e.has("proctorIds")) e.add("proctorIds", JsonArray())
            gson.fromJson(e, Event::class.java).also { events[it.eventId] = it }
        }
        for (c in seed["checkins"].asJsonArray) gson.fromJson(c, CheckinRecord::class.java).also { checkins[it.id] = it }
        for (b in seed["beacons"].asJsonArray) gson.fromJson(b, Beacon::class.java).also { beacons[it.beaconId] = it }
        nextCheckinId = (checkins.keys.maxOrNull() ?: 0) + 1
        nextBeaconId = (beacons.keys.maxOrNull() ?: 0) + 1
    }

    // ---- test-facing accessors ----
    /** The stored check-ins of [username], oldest first. */
    fun checkinsOf(username: String): List<CheckinRecord> = synchronized(lock) {
        val u = userByName(username)
        checkins.values.filter { it.userId == u.userId }.sortedBy { it.checkinTime }.map { it.copy() }
    }

    /** Changes a user's token, e.g. so that the app's stored token gets a 401. */
    fun setToken(username: String, token: String): Unit = synchronized(lock) { userByName(username).token = token }


    /** Ends an event now, as its end time would. */
    fun endEvent(eventId: Int): Unit = synchronized(lock) { events[eventId] = events.getValue(eventId).copy(eventEnd = now() - 1) }

    /** Runs [block] while the API holds back its answers, as a slow network would. */
    fun <T> holdingAnswers(block: () -> T): T = synchronized(lock, block)

    /** The user's RSVP'd event ids. */
    fun rsvpEventIds(username: String): List<Int> = synchronized(lock) { userByName(username).rsvpEventIds.toList() }

    // ---- seed helpers ----
    private fun readSeed(): String {
        AltimeterServer::class.java.getResourceAsStream("/server/seed.json")?.use { return it.readBytes().decodeToString() }
        error("seed resource /server/seed.json not found")
    }

    /** Adds [now] to every numeric time field, recursively. */
    private fun shiftTimes(el: JsonElement, now: Long): JsonElement {
        when {
            el.isJsonArray -> el.asJsonArray.forEach { shiftTimes(it, now) }
            el.isJsonObject -> for ((k, v) in el.asJsonObject.entrySet()) {
                if (k in TIME_FIELDS && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) el.asJsonObject.addProperty(k, now + v.asLong)
                else shiftTimes(v, now)
            }
        }
        return el
    }

    // ---- HTTP plumbing ----
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            val query = parseQuery(ex.requestURI.rawQuery)
            when {
                ex.requestMethod == "GET" && path == "/sites.json" -> send(ex, 200, synchronized(lock) { gson.toJson(sites) })
                ex.requestMethod == "GET" && path.startsWith("/logos/") && path.endsWith(".png") -> {
                    val id = path.removePrefix("/logos/").removeSuffix(".png").toIntOrNull()
                    val color = synchronized(lock) { meters[id]?.meterPrimaryColor } ?: throw ApiException(404, "No logo $path")
                    send(ex, 200, logoPng(color), "image/png")
                }
                path.startsWith("/api/") -> {
                    val body = ex.requestBody.readBytes().decodeToString()
                    val segs = path.removePrefix("/api/").split('/').filter { it.isNotEmpty() }
                    val result = synchronized(lock) {
                        authenticate(query)
                        route(ex.requestMethod, segs, query, body)
                    }
                    send(ex, 200, gson.toJson(result))
                }
                else -> throw ApiException(404, "No handler for ${ex.requestMethod} $path")
            }
        } catch (e: Exception) {
            val status = when (e) { is ApiException -> e.status; is JsonSyntaxException, is IllegalStateException, is NumberFormatException, is UnsupportedOperationException -> 400; else -> 500 }
            val err = JsonObject().apply {
                addProperty("status", status)
                addProperty("error", reason(status))
                addProperty("exception", e.javaClass.name)
                addProperty("message", e.message ?: "")
                addProperty("path", path)
            }
            try { send(ex, status, gson.toJson(err)) } catch (_: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String) = send(ex, status, body.toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun reason(status: Int) = when (status) {
        400 -> "Bad Request"; 401 -> "Unauthorized"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
        else -> "Internal Server Error"
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun logoPng(hex: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = hex.toInt(16)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- API ----
    private fun authenticate(q: Map<String, String>) {
        val user = users.values.firstOrNull { it.username == q["request_username"] }
        if (user == null || q["token"] == null || user.token != q["token"]) throw ApiException(401, "Invalid token or request_username")
    }

    private fun route(method: String, s: List<String>, q: Map<String, String>, body: String): Any {
        fun on(m: String, pattern: String): Boolean {
            val p = pattern.split('/')
            return m == method && p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        }
        val now = now()
        return when {
            on("GET", "user/*") -> userByName(s[1])
            on("GET", "user/*/meters") -> userById(s[1]).checkinInfo.map { it.id }
            on("GET", "event") -> events.values.toList()
            on("GET", "event/checkinableevents/*") -> {
                userById(s[2])
                val lat = q["latitude"]?.toDoubleOrNull() ?: throw ApiException(400, "latitude is required")
                val lng = q["longitude"]?.toDoubleOrNull() ?: throw ApiException(400, "longitude is required")
                val meterId = q["meter_id"]?.toIntOrNull()
                events.values.filter { (meterId == null || it.meterId == meterId) && it.isRunning(now) && within(it, lat, lng) }
            }
            on("GET", "event/*") -> eventById(s[1])
            on("GET", "customer") -> customer
            on("GET", "meter/*") -> meters[intId(s[1])] ?: throw ApiException(404, "No meter ${s[1]}")
            on("POST", "rsvp/user/*") -> {
                val user = userByName(s[2])
                val req = parseBody(body)
                val eventId = eventById(req.int("eventId").toString()).eventId
                if (eventId !in user.rsvpEventIds) user.rsvpEventIds += eventId
                req
            }
            on("DELETE", "rsvp/user/*/event/*") -> {
                val user = userByName(s[2])
                user.rsvpEventIds.remove(intId(s[4]))
                user.rsvpEventIds.map { JsonObject().apply { addProperty("userId", user.userId); addProperty("eventId", it) } }
            }
            on("GET", "checkin/user/*") -> {
                val user = userByName(s[2])
                checkins.values.filter { it.userId == user.userId }.sortedBy { it.checkinTime }.map(::checkinJson)
            }
            on("GET", "checkin/user/*/current") -> {
                val user = userById(s[2])
                val meterId = q["meterId"]?.takeIf { it.isNotEmpty() }?.let(::intId)
                val withBinary = q["binaryCheckin"] == "true"
                checkins.values.filter { c ->
                    val e = events.getValue(c.eventId)
                    c.userId == user.userId && c.checkOutType == null &&
                        (meterId == null || e.meterId == meterId) && (withBinary || !e.binaryCheckin)
                }.sortedBy { it.checkinTime }.map(::checkinJson)
            }
            on("GET", "checkin/event/*") -> {
                val event = eventById(s[2])
                checkins.values.filter { it.eventId == event.eventId }.sortedBy { it.checkinTime }.map(::checkinJson)
            }
            on("GET", "checkin/*") -> checkinJson(checkinById(s[1]))
            on("POST", "checkin") -> checkinJson(checkIn(parseBody(body), now))
            on("POST", "checkin/*/out") -> {
                val c = checkinById(s[1])
                if (c.checkOutType != null) throw ApiException(400, "Check-in ${c.id} is already checked out")
                val type = q["checkoutType"]?.takeIf { it.isNotEmpty() } ?: throw ApiException(400, "checkoutType is required")
                c.checkOutType = type
                c.checkoutTime = now
                checkinJson(c)
            }
            on("GET", "beacons/major/*/minor/*") -> {
                val major = intId(s[2]); val minor = intId(s[4])
                val b = beacons.values.firstOrNull { it.major == major && it.minor == minor && it.expiration > now }
                    ?: throw ApiException(404, "No live beacon $major/$minor")
                JsonObject().apply { add("beacon", gson.toJsonTree(b)); add("event", gson.toJsonTree(events.getValue(b.eventId))) }
            }
            on("POST", "beacons/event/*") -> {
                val event = eventById(s[2])
                if (!event.isRunning(now)) throw ApiException(400, "Event ${event.eventId} is not running")
                val live = beacons.values.filter { it.expiration > now }.map { it.major to it.minor }.toSet()
                var pair: Pair<Int, Int>
                do { pair = (1..65535).random() to (1..65535).random() } while (pair in live)
                Beacon(nextBeaconId++, customer["id"].asInt, event.eventId, pair.first, pair.second, now + 60)
                    .also { beacons[it.beaconId] = it }
            }
            on("GET", "proctor/user/*/events/active") -> {
                val user = userById(s[2])
                val checkinOnly = q["checkinOnly"]?.let { it == "true" } ?: true
                events.values.filter { user.userId in it.proctorIds && it.eventEnd >= now && (!checkinOnly || it.eventStart <= now) }
            }
            else -> throw ApiException(404, "No handler for $method /api/${s.joinToString("/")}")
        }
    }

    private fun checkIn(req: JsonObject, now: Long): CheckinRecord {
        val user = userById(req.int("userId").toString())
        val event = eventById(req.int("eventId").toString())
        val type = req["checkinType"]?.takeIf { !it.isJsonNull }?.asString ?: throw ApiException(400, "checkinType is required")
        when (type) {
            "GPS" -> {
                if (!event.selfCheckin) throw ApiException(400, "Event ${event.eventId} does not allow self check-in")
                if (!event.isRunning(now)) throw ApiException(400, "Event ${event.eventId} is not running")
                val lat = req.double("latitude"); val lng = req.double("longitude")
                if (!within(event, lat, lng)) throw ApiException(400, "Location is outside the check-in radius of event ${event.eventId}")
            }
            "BEACON" -> {
                if (!event.beaconSelfCheckin) throw ApiException(400, "Event ${event.eventId} does not allow beacon check-in")
                val major = req.int("major"); val minor = req.int("minor")
                beacons.values.firstOrNull { it.major == major && it.minor == minor && it.eventId == event.eventId && it.expiration > now }
                    ?: throw ApiException(400, "No live beacon $major/$minor for event ${event.eventId}")
            }
            else -> throw ApiException(400, "Unknown checkinType $type")
        }
        val c = CheckinRecord(nextCheckinId++, user.userId, event.eventId, type, null, req.long("checkinTime"), null)
        checkins[c.id] = c
        user.checkinInfo.firstOrNull { it.id == event.meterId }?.let { it.currentCheckinCount++ }
        return c
    }

    private fun checkinJson(c: CheckinRecord) = JsonObject().apply {
        addProperty("id", c.id)
        addProperty("checkInType", c.checkInType)
        addProperty("checkOutType", c.checkOutType)
        addProperty("checkinTime", c.checkinTime)
        addProperty("checkoutTime", c.checkoutTime)
        add("event", gson.toJsonTree(events.getValue(c.eventId)))
        add("user", gson.toJsonTree(users.getValue(c.userId)))
    }

    /** Haversine distance from the event location, in metres, against its checkInRadius. */
    private fun within(e: Event, lat: Double, lng: Double): Boolean {
        val r = 6371000.0
        val dLat = Math.toRadians(lat - e.location.latitude)
        val dLng = Math.toRadians(lng - e.location.longitude)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(e.location.latitude)) * cos(Math.toRadians(lat)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(a)) <= e.location.checkInRadius
    }

    private fun intId(s: String) = s.toIntOrNull() ?: throw ApiException(400, "Not a number: $s")
    private fun userByName(name: String) = users.values.firstOrNull { it.username == name } ?: throw ApiException(404, "No user $name")
    private fun userById(id: String) = users[intId(id)] ?: throw ApiException(404, "No user $id")
    private fun eventById(id: String) = events[intId(id)] ?: throw ApiException(404, "No event $id")
    private fun checkinById(id: String) = checkins[intId(id)] ?: throw ApiException(404, "No check-in $id")

    private fun parseBody(body: String): JsonObject =
        JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(400, "Expected a JSON object body")

    private fun JsonObject.field(k: String): JsonPrimitive =
        get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: throw ApiException(400, "$k is required")
    private fun JsonObject.int(k: String) = field(k).asInt
    private fun JsonObject.long(k: String) = field(k).asLong
    private fun JsonObject.double(k: String) = field(k).asDouble
}

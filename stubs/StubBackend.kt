/*
 * StubBackend: a stand-in for the church-management server behind api/NtcApiService, which can't be
 * had here. It is a small working HTTP server on a free loopback port, for the tests and the start
 * command: every endpoint the app calls does its real work on data kept in memory, seeded with a
 * little data (two staff accounts with password "password", a few people, categories, church
 * services and a linked NFC card, a weekly radio schedule, SMS templates and notifications). It
 * stands in for the SMS gateway and the mailer too: forgot-password prints the code or the link.
 *
 * Staff: admin@ntc.example / +26658000001 (Admin, Maseru Central) and scanner@ntc.example /
 * +26658000002 (Scan Manager, Teyateyaneng).
 */
package com.welbenex.app.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Runs a JDK HttpServer on loopback whose one context sends every request to serve, which holds
 * the object's lock while dispatch matches the path after "/api/" against the regex routes
 * registered in init. The first route with that path and method wins, and a path that matches only
 * under other methods gets 405; routes needing auth take the user from a Bearer token that login
 * put in tokens. Handlers throw Fail, which serve turns into a JSON error reply; invalid gives 422
 * with an errors map. All data lives in in-memory collections that seed() fills and the handlers
 * change, and stamp() gives strictly increasing updated_at values, which sync/push compares with
 * base_updated_at to report conflicts. Call start() before any request, since it sets base and
 * seeds the data; it saves the URL in a system property, so a later call in the same JVM returns
 * that URL without starting again.
 */
private typealias Rec = MutableMap<String, Any?>

object StubBackend {
    /** Holds the base URL of the running server, so a second class loader in the same JVM reuses it. */
    private const val URL_PROPERTY = "ntc.stub.url"
    private val ZONE = ZoneId.of("Africa/Maseru")
    private const val SMS_COST = 0.35
    private val PERSON_FIELDS = listOf(
        "name", "surname", "mobile", "residence", "gender", "place_of_birth", "nextkin", "dob",
        "category_id", "joining_date", "status", "follow_up_status",
    )
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val routes = mutableListOf<Route>()
    private var base = ""
    private var lastStamp = Instant.EPOCH

    // ─── Data, one map per kind ──────────────────────────────────────────────
    private val staff = mutableListOf<Staff>()
    private val tokens = mutableMapOf<String, Staff>()
    private val resets = mutableMapOf<Int, Pair<String, Instant>>()
    private val people = listOf("members", "visitors", "new_converts").associateWith { sortedMapOf<Int, Rec>() }
    private val nextPersonId = mutableMapOf("members" to 1, "visitors" to 1, "new_converts" to 1)
    private val categories = mutableListOf<Rec>()
    private val appliedOperations = mutableMapOf<String, Pair<String, Int>>()
    private val smsTemplates = mutableListOf<Rec>()
    private val smsRequests = mutableListOf<Rec>()
    private val services = mutableListOf<Rec>()
    private val cards = mutableListOf<Rec>()
    private val attendance = mutableListOf<Rec>()
    private val presenters = mutableMapOf<Int, Rec>()
    private val programmes = mutableListOf<Rec>()
    private val notifications = mutableListOf<Rec>()
    private val installations = mutableMapOf<String, Rec>()
    private val reads = mutableMapOf<String, MutableMap<Int, String>>()

    private class Staff(val id: Int, val name: String, val email: String, val mobile: String, val role: String, val branch: Rec, var password: String)
    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Call) -> Reply)
    private class Call(val query: Map<String, String>, val body: JsonObject, val staff: Staff?, val args: List<String>) {
        fun id(): Int = args[0].toInt()
        fun user(): Staff = staff!!
    }
    private class Reply(val status: Int, val body: Any?, val raw: ByteArray? = null, val type: String = "application/json; charset=utf-8")
    private class Fail(val status: Int, val body: Any?) : RuntimeException()

    /**
     * Starts the server once per JVM on 127.0.0.1 and a free port, and returns its base URL, which
     * ends with "/api/" as ApiClient's relative paths need.
     */
    @Synchronized
    fun start(): String {
        val running = System.getProperty(URL_PROPERTY)
        if (running != null) return running
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { serve(it) }
        base = "http://127.0.0.1:${server.address.port}/api/"
        seed()
        // Started from a daemon thread: the dispatcher thread inherits that, so it never keeps the
        // JVM alive after the tests or the start command are done.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        System.setProperty(URL_PROPERTY, base)
        return base
    }

    /** The reset code (SMS) or link token (e-mail) last sent to this account, as a user would read it. */
    @Synchronized
    fun resetSecret(login: String): String? = findStaff(login)?.let { resets[it.id]?.first }

    // ─── HTTP plumbing ───────────────────────────────────────────────────────
    private fun serve(exchange: HttpExchange) {
        val (status, type, bytes) = synchronized(this) {
            val reply = try {
                dispatch(exchange)
            } catch (fail: Fail) {
                Reply(fail.status, fail.body)
            } catch (error: Exception) {
                Reply(500, message("Server error: $error"))
            }
            Triple(reply.status, reply.type, reply.raw ?: gson.toJson(reply.body).toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val rawPath = exchange.requestURI.rawPath
        if (!rawPath.startsWith("/api/")) fail(404, "Not found.")
        val path = rawPath.removePrefix("/api/").trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else runCatching { JsonParser.parseString(text).asJsonObject }
            .getOrElse { fail(400, "The request body is not a JSON object.") }
        val matches = routes.mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
        if (matches.isEmpty()) fail(404, "Not found.")
        val (route, match) = matches.firstOrNull { it.first.method == exchange.requestMethod } ?: fail(405, "Method not allowed.")
        val header = exchange.requestHeaders.getFirst("Authorization")
        val user = header?.takeIf { it.startsWith("Bearer ") }?.let { tokens[it.removePrefix("Bearer ").trim()] }
        if (route.auth && user == null) fail(401, "Unauthenticated.")
        return route.handler(Call(query, body, user, match.groupValues.drop(1)))
    }

    private fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path), auth, handler)
    }

    private fun ok(body: Any?) = Reply(200, body)
    private fun created(body: Any?) = Reply(201, body)
    private fun message(text: String, vararg extra: Pair<String, Any?>): Rec = mutableMapOf("message" to text, *extra)
    private fun fail(status: Int, text: String): Nothing = throw Fail(status, message(text))
    private fun invalid(errors: Map<String, String>): Nothing =
        throw Fail(422, message(errors.values.first(), "errors" to errors.mapValues { listOf(it.value) }))

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    private fun JsonObject.flag(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
    private fun JsonObject.strings(): Map<String, String?> =
        entrySet().associate { (key, value) -> key to value.takeIf { it.isJsonPrimitive }?.asString }

    private fun paginate(items: List<Any?>, call: Call, defaultPerPage: Int): Rec {
        val perPage = (call.query["per_page"]?.toIntOrNull() ?: defaultPerPage).coerceIn(1, 500)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val lastPage = maxOf(1, (items.size + perPage - 1) / perPage)
        val data = items.drop((page - 1) * perPage).take(perPage)
        return mutableMapOf("data" to data, "current_page" to page, "last_page" to lastPage, "total" to items.size)
    }

    /** A strictly increasing UTC time with microseconds, so every write gets a newer updated_at. */
    private fun stamp(): String {
        var now = Instant.now().truncatedTo(ChronoUnit.MICROS)
        if (now <= lastStamp) now = lastStamp.plusNanos(1000)
        lastStamp = now
        return STAMP.format(now)
    }

    private fun localDate(stamp: Any?): LocalDate = Instant.parse(stamp as String).atZone(ZONE).toLocalDate()
    private fun today(): LocalDate = LocalDate.now(ZONE)

    /** Lesotho numbers: digits only, and the 266 country code dropped from an 11-digit number. */
    private fun normalizeMobile(mobile: String?): String {
        val digits = mobile.orEmpty().filter(Char::isDigit)
        return if (digits.length == 11 && digits.startsWith("266")) digits.drop(3) else digits
    }

    // ─── Auth ────────────────────────────────────────────────────────────────
    private fun findStaff(login: String?): Staff? {
        val text = login?.trim().orEmpty()
        if (text.isEmpty()) return null
        return staff.firstOrNull { it.email.equals(text, ignoreCase = true) } ?: normalizeMobile(text).takeIf { it.isNotEmpty() }
            ?.let { digits -> staff.firstOrNull { normalizeMobile(it.mobile) == digits } }
    }

    private fun userJson(user: Staff): Rec =
        mutableMapOf("id" to user.id, "name" to user.name, "email" to user.email, "role" to user.role, "branch" to user.branch)

    private fun login(call: Call): Reply {
        val login = call.body.str("login") ?: call.body.str("email")
        val password = call.body.get("password")?.takeIf { it.isJsonPrimitive }?.asString
        if (login == null || password.isNullOrEmpty()) {
            invalid(listOfNotNull(
                if (login == null) "login" to "The login field is required." else null,
                if (password.isNullOrEmpty()) "password" to "The password field is required." else null,
            ).toMap())
        }
        val user = findStaff(login)?.takeIf { it.password == password } ?: fail(401, "The provided credentials are incorrect.")
        val token = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return ok(mapOf("token" to token, "token_type" to "Bearer", "user" to userJson(user)))
    }

    private fun forgotPassword(call: Call): Reply {
        val login = call.body.str("login") ?: call.body.str("email") ?: call.body.str("mobile")
            ?: invalid(mapOf("login" to "Enter your e-mail address or mobile number."))
        val user = findStaff(login) ?: invalid(mapOf("login" to "We can't find an account with those details."))
        val bySms = !login.contains("@")
        val secret = if (bySms) "%06d".format(random.nextInt(1_000_000))
            else ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        resets[user.id] = secret to Instant.now().plus(60, ChronoUnit.MINUTES)
        // Stands in for the SMS gateway and the mailer: each message is printed to this process's output.
        if (bySms) println("SMS to ${user.mobile}: Your password reset code is $secret.")
        else println("Mail to ${user.email}: Reset your password at " +
            "https://ntc.example/reset-password?token=$secret&email=${URLEncoder.encode(user.email, "UTF-8")}")
        return if (bySms) ok(message("A six-digit reset code was sent by SMS.", "delivery" to "sms"))
            else ok(message("A password reset link was sent to your e-mail address.", "delivery" to "email"))
    }

    private fun resetPassword(call: Call): Reply {
        val login = call.body.str("login") ?: call.body.str("email") ?: call.body.str("mobile")
        val secret = call.body.str("code") ?: call.body.str("token")
        val password = call.body.get("password")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val errors = linkedMapOf<String, String>()
        if (login == null) errors["login"] = "The login field is required."
        if (secret == null) errors["code"] = "The reset code field is required."
        if (password.length < 8) errors["password"] = "The password must be at least 8 characters."
        call.body.get("password_confirmation")?.takeIf { it.isJsonPrimitive && it.asString != password }
            ?.let { errors["password"] = "The password confirmation does not match." }
        if (errors.isNotEmpty()) invalid(errors)
        val user = findStaff(login)
        val kept = user?.let { resets[it.id] }
        if (user == null || kept == null || kept.first != secret || kept.second < Instant.now()) {
            invalid(mapOf("code" to "This password reset code is invalid or has expired."))
        }
        user.password = password
        resets.remove(user.id)
        return ok(message("Your password has been reset. You can now sign in."))
    }

    // ─── People: members, visitors, new converts ─────────────────────────────
    private fun person(kind: String, id: Int): Rec = people.getValue(kind)[id] ?: fail(404, "Record not found.")

    private fun listPeople(kind: String, search: String?): List<Rec> {
        val all = people.getValue(kind).values.toList()
        val text = search?.trim().orEmpty()
        if (text.isEmpty()) return all
        val digits = normalizeMobile(text)
        return all.filter { record ->
            "${record["name"] ?: ""} ${record["surname"] ?: ""}".contains(text, ignoreCase = true) ||
                (digits.isNotEmpty() && normalizeMobile(record["mobile"] as String?).contains(digits))
        }
    }

    /** Creates (id null) or updates a record of kind; 422 for a missing name or mobile, or a member's mobile. */
    private fun savePerson(kind: String, id: Int?, data: Map<String, String?>): Rec {
        val table = people.getValue(kind)
        val record: Rec = id?.let { person(kind, it).toMutableMap() } ?: mutableMapOf<String, Any?>("id" to null)
            .apply { PERSON_FIELDS.forEach { put(it, null) } }
        PERSON_FIELDS.filter { it in data }.forEach { record[it] = data[it]?.trim()?.takeIf(String::isNotEmpty) }
        val errors = linkedMapOf<String, String>()
        if (record["name"] == null) errors["name"] = "The name field is required."
        val mobile = normalizeMobile(record["mobile"] as String?)
        if (mobile.isEmpty()) errors["mobile"] = "The mobile field is required."
        else if (people.getValue("members").values.any { normalizeMobile(it["mobile"] as String?) == mobile && !(kind == "members" && it["id"] == id) }) {
            errors["mobile"] = "This mobile number is already used by a member."
        }
        if (errors.isNotEmpty()) invalid(errors)
        val now = stamp()
        if (id == null) {
            val newId = nextPersonId.getValue(kind)
            nextPersonId[kind] = newId + 1
            record["id"] = newId
            record["created_at"] = now
            if (kind == "members" && record["status"] == null) record["status"] = "Active"
        }
        record["updated_at"] = now
        table[record["id"] as Int] = record
        return record
    }

    private fun convert(kind: String, id: Int, data: Map<String, String?>): Reply {
        val source = person(kind, id)
        val fields = PERSON_FIELDS.associateWith { source[it] as String? }.toMutableMap()
        data.filterValues { !it.isNullOrBlank() }.forEach { (key, value) -> fields[key] = value }
        fields["status"] = fields["status"] ?: "Active"
        fields["joining_date"] = fields["joining_date"] ?: today().toString()
        fields["follow_up_status"] = null
        val member = savePerson("members", null, fields)
        people.getValue(kind).remove(id)
        return ok(mapOf("message" to "Converted to member successfully.", "member" to member))
    }

    private fun lookup(call: Call): Reply {
        val mobile = normalizeMobile(call.query["mobile"] ?: invalid(mapOf("mobile" to "The mobile field is required.")))
        val match = if (mobile.isEmpty()) null else listOf("members" to "member", "visitors" to "visitor", "new_converts" to "new_convert")
            .firstNotNullOfOrNull { (kind, type) ->
                people.getValue(kind).values.firstOrNull { normalizeMobile(it["mobile"] as String?) == mobile }?.let { mapOf("type" to type, "record" to it) }
            }
        return ok(mapOf("match" to match))
    }

    private fun dashboard(call: Call): Reply {
        val month = today().withDayOfMonth(1)
        fun count(kind: String) = people.getValue(kind).size
        fun thisMonth(kind: String) = people.getValue(kind).values.count { !localDate(it["created_at"]).isBefore(month) }
        val metrics = mapOf(
            "members" to count("members"), "visitors" to count("visitors"), "new_converts" to count("new_converts"),
            "new_members_this_month" to thisMonth("members"), "new_visitors_this_month" to thisMonth("visitors"),
            "new_converts_this_month" to thisMonth("new_converts"),
        )
        val recent = people.getValue("members").values.sortedByDescending { it["created_at"] as String }.take(5)
        return ok(mapOf("branch" to call.user().branch, "metrics" to metrics, "recent_members" to recent))
    }

    // ─── Sync ────────────────────────────────────────────────────────────────
    private fun pull(call: Call): Reply {
        val until = call.query["until"]?.let { runCatching { Instant.parse(it) }.getOrNull() ?: invalid(mapOf("until" to "The until field must be a date.")) }
        val perPage = (call.query["per_page"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val lists = people.mapValues { (_, table) -> table.values.filter { until == null || Instant.parse(it["created_at"] as String) <= until } }
        val lastPage = maxOf(1, (lists.values.maxOf { it.size } + perPage - 1) / perPage)
        fun slice(kind: String) = lists.getValue(kind).drop((page - 1) * perPage).take(perPage)
        return ok(mapOf(
            "server_time" to STAMP.format(Instant.now().truncatedTo(ChronoUnit.MICROS)),
            "categories" to categories,
            "members" to slice("members"), "visitors" to slice("visitors"), "new_converts" to slice("new_converts"),
            "pagination" to mapOf("page" to page, "per_page" to perPage, "has_more" to (page < lastPage), "last_page" to lastPage),
        ))
    }

    private fun push(call: Call): Reply {
        val operations = call.body.get("operations")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: invalid(mapOf("operations" to "The operations field is required."))
        val results = operations.map { element ->
            val operation = element.asJsonObject
            val operationId = operation.str("operation_id").orEmpty()
            fun result(status: String, text: String? = null, record: Rec? = null) =
                mapOf("operation_id" to operationId, "status" to status, "message" to text, "server_record" to record)
            val kind = mapOf("member" to "members", "visitor" to "visitors", "new_convert" to "new_converts")[operation.str("entity")]
            val data = operation.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.strings().orEmpty()
            val applied = appliedOperations[operationId]
            when {
                applied != null -> result("already_applied", "This operation was already applied.", people.getValue(applied.first)[applied.second])
                operationId.isEmpty() -> result("validation_error", "The operation_id field is required.")
                kind == null -> result("validation_error", "Unknown entity ${operation.str("entity")}.")
                operation.str("action") == "create" -> runCatching { savePerson(kind, null, data) }.fold(
                    { record -> appliedOperations[operationId] = kind to record["id"] as Int; result("created", record = record) },
                    { error -> result("validation_error", validationMessage(error)) },
                )
                operation.str("action") == "update" -> {
                    val record = data["id"]?.toIntOrNull()?.let { people.getValue(kind)[it] }
                    val base = operation.str("base_updated_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    when {
                        record == null -> result("not_found", "The record no longer exists.")
                        base != null && base < Instant.parse(record["updated_at"] as String) ->
                            result("conflict", "The record was changed at headquarters after this edit was made.", record)
                        else -> runCatching { savePerson(kind, record["id"] as Int, data) }.fold(
                            { saved -> appliedOperations[operationId] = kind to saved["id"] as Int; result("updated", record = saved) },
                            { error -> result("validation_error", validationMessage(error)) },
                        )
                    }
                }
                else -> result("validation_error", "Unknown action ${operation.str("action")}.")
            }
        }
        return ok(mapOf("results" to results))
    }

    private fun validationMessage(error: Throwable): String =
        ((error as? Fail)?.body as? Map<*, *>)?.get("message") as? String ?: throw error

    // ─── SMS requests ────────────────────────────────────────────────────────
    private fun smsEstimate(body: JsonObject): Rec {
        val audience = body.str("audience")
        val errors = linkedMapOf<String, String>()
        if (audience !in listOf("members", "visitors", "new_converts", "individual")) errors["audience"] = "The selected audience is invalid."
        if (body.str("message") == null) errors["message"] = "The message field is required."
        if (audience == "individual" && normalizeMobile(body.str("recipient_mobile")).isEmpty()) {
            errors["recipient_mobile"] = "The recipient mobile field is required."
        }
        fun date(key: String): LocalDate? = body.str(key)?.let {
            runCatching { LocalDate.parse(it.take(10)) }.getOrElse { errors[key] = "The ${key.replace('_', ' ')} is not a valid date."; null }
        }
        val from = date("date_from")
        val to = date("date_to")
        if (errors.isNotEmpty()) invalid(errors)
        // The date range picks records by the day they were added.
        val recipients = if (audience == "individual") 1 else people.getValue(audience!!).values.count { record ->
            val day = localDate(record["created_at"])
            normalizeMobile(record["mobile"] as String?).isNotEmpty() &&
                (audience != "members" || (record["status"] as String?).equals("Active", ignoreCase = true)) &&
                (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
        }
        val total = Math.round(recipients * SMS_COST * 100) / 100.0
        return mutableMapOf("recipients" to recipients, "cost_per_message" to SMS_COST, "total_cost" to total)
    }

    private fun smsCreate(call: Call): Reply {
        val estimate = smsEstimate(call.body)
        val body = call.body
        body.str("request_id")?.let { requestId -> smsRequests.firstOrNull { it["request_id"] == requestId } }
            ?.let { return ok(mapOf("message" to "This request was already received.", "request" to it)) }
        val audience = body.str("audience")!!
        val request: Rec = mutableMapOf(
            "id" to smsRequests.size + 1, "audience" to audience,
            "member_status" to (if (audience == "members") "Active" else null),
            "date_from" to body.str("date_from"), "date_to" to body.str("date_to"),
            "recipient_mobile" to (if (audience == "individual") body.str("recipient_mobile") else null),
            "request_id" to body.str("request_id"), "scheduled_for" to body.str("scheduled_for"), "dispatched_at" to null,
            "message" to body.str("message"), "estimated_recipients" to estimate["recipients"],
            "estimated_cost" to "%.2f".format(Locale.ROOT, estimate["total_cost"] as Double),
            "status" to "pending", "review_note" to null, "created_at" to stamp(),
        )
        smsRequests += request
        return created(mapOf("message" to "SMS request sent to Headquarters for approval.", "request" to request))
    }

    // ─── NFC attendance ──────────────────────────────────────────────────────
    private fun normalizeUid(uid: String?): String = uid.orEmpty().filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)

    private fun todaysServices(): List<Rec> = services.filter { it["service_date"] == today().toString() }

    /** The service under way now (the latest one already started today), else today's first. */
    private fun defaultService(): Rec? {
        val now = LocalTime.now(ZONE)
        val list = todaysServices().sortedBy { it["start_time"] as String }
        return list.lastOrNull { !LocalTime.parse(it["start_time"] as String).isAfter(now) } ?: list.firstOrNull()
    }

    private fun resolveService(id: Int?): Rec? =
        if (id == null) defaultService() else services.firstOrNull { it["id"] == id } ?: invalid(mapOf("service_id" to "The selected service is invalid."))

    private fun attendanceJson(record: Rec): Rec =
        mutableMapOf("id" to record["id"], "member" to people.getValue("members")[record["member_id"] as Int], "scanned_at" to record["scanned_at"])

    private fun nfcSummary(call: Call): Reply {
        val service = resolveService(call.query["service_id"]?.toIntOrNull())
        val todays = attendance.filter { it["date"] == today().toString() && (service == null || it["service_id"] == service["id"]) }
        return ok(mapOf(
            "date" to today().toString(), "count" to todays.size,
            "recent" to todays.sortedByDescending { it["scanned_at"] as String }.take(10).map(::attendanceJson),
            "services" to todaysServices(), "selected_service_id" to service?.get("id"),
        ))
    }

    private fun nfcLink(call: Call): Reply {
        val uid = normalizeUid(call.body.str("card_uid"))
        if (uid.isEmpty()) invalid(mapOf("card_uid" to "The card uid field is required."))
        val memberId = call.body.str("member_id")?.toIntOrNull() ?: invalid(mapOf("member_id" to "The member id field is required."))
        val member = people.getValue("members")[memberId] ?: fail(404, "Member not found.")
        val existing = cards.firstOrNull { it["uid"] == uid }
        if (existing != null && existing["member_id"] != memberId) fail(409, "This card is already linked to another member.")
        val card = existing ?: mutableMapOf<String, Any?>("id" to cards.size + 1, "uid" to uid, "member_id" to memberId, "linked_at" to stamp()).also { cards += it }
        val info = mapOf("id" to card["id"], "uid_last_four" to uid.takeLast(4), "linked_at" to card["linked_at"])
        return ok(mapOf("message" to "Card linked to ${member["name"]}.", "member" to member, "card" to info))
    }

    private fun nfcScan(call: Call): Reply {
        val uid = normalizeUid(call.body.str("card_uid"))
        val member = cards.firstOrNull { it["uid"] == uid }?.let { people.getValue("members")[it["member_id"] as Int] }
            ?: fail(422, "Card not recognised. Link it to a member first.")
        val service = resolveService(call.body.str("service_id")?.toIntOrNull())
        val date = today().toString()
        val earlier = attendance.firstOrNull { it["member_id"] == member["id"] && it["service_id"] == service?.get("id") && it["date"] == date }
        if (earlier != null) {
            return ok(mapOf("message" to "${member["name"]} was already checked in.", "duplicate" to true,
                "member" to member, "attendance" to attendanceJson(earlier)))
        }
        val record: Rec = mutableMapOf("id" to attendance.size + 1, "member_id" to member["id"], "service_id" to service?.get("id"),
            "date" to date, "scanned_at" to stamp())
        attendance += record
        return created(mapOf("message" to "Welcome ${member["name"]}, attendance recorded.", "duplicate" to false,
            "member" to member, "attendance" to attendanceJson(record)))
    }

    // ─── Radio ───────────────────────────────────────────────────────────────
    private fun minutes(time: Any?): Int = LocalTime.parse(time as String).let { it.hour * 60 + it.minute }
    /** An end of 00:00 means midnight at the end of the programme's day. */
    private fun endMinutes(programme: Rec): Int = minutes(programme["end_time"]).let { if (it <= minutes(programme["start_time"])) 1440 else it }

    private fun programmeJson(programme: Rec, startsAt: ZonedDateTime? = null): Rec {
        val hosts = (programme["presenter_ids"] as List<*>).map { presenters[it as Int] }
        return (programme - "presenter_ids").toMutableMap().apply {
            put("presenter", hosts.firstOrNull()); put("presenters", hosts)
            put("starts_at", startsAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
        }
    }

    private fun station(): Rec = mutableMapOf(
        "station_name" to "NTC Radio", "frequency" to "98.6 FM", "slogan" to "The Word on air, day and night",
        "stream_url" to base + "stream", "website_url" to "https://ntc.example/radio", "timezone" to ZONE.id,
        "reconnect_delay_seconds" to 5,
    )

    private fun radioStatus(): Reply {
        val now = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS)
        val day = now.dayOfWeek.value % 7
        val minute = now.hour * 60 + now.minute
        val current = programmes.firstOrNull { it["day_of_week"] == day && minutes(it["start_time"]) <= minute && minute < endMinutes(it) }
        val next = (0..7).asSequence().flatMap { offset ->
            programmes.filter { it["day_of_week"] == (day + offset) % 7 }.sortedBy { minutes(it["start_time"]) }
                .map { it to now.toLocalDate().plusDays(offset.toLong()).atTime(LocalTime.parse(it["start_time"] as String)).atZone(ZONE) }
        }.firstOrNull { it.second.isAfter(now) }
        val currentStart = current?.let { now.toLocalDate().atTime(LocalTime.parse(it["start_time"] as String)).atZone(ZONE) }
        return ok(mapOf(
            "server_time" to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "online" to true, "offline_message" to null,
            "station" to station(), "current_programme" to current?.let { programmeJson(it, currentStart) },
            "next_programme" to next?.let { programmeJson(it.first, it.second) },
        ))
    }

    private fun radioSchedule(): Reply = ok(mapOf("timezone" to ZONE.id, "days" to (0..6).map { day ->
        mapOf(
            "day_of_week" to day,
            "day_name" to DayOfWeek.of(if (day == 0) 7 else day).getDisplayName(TextStyle.FULL, Locale.ENGLISH),
            "programmes" to programmes.filter { it["day_of_week"] == day }.sortedBy { minutes(it["start_time"]) }.map { programmeJson(it) },
        )
    }))

    /** One second of 8 kHz silence, so the station's stream_url answers with real audio. */
    private fun silentWav(): ByteArray = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 8000); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(8000); repeat(8000) { put(0x80.toByte()) }
    }.array()

    // ─── Notifications ───────────────────────────────────────────────────────
    private fun preferences(installationId: String): Rec {
        val device = installations[installationId]
        return listOf("radio", "events", "administration").associateWithTo(mutableMapOf<String, Any?>()) { device?.get(it) ?: true }
    }

    private fun publicNotification(item: Rec): Rec = (item - "important").toMutableMap()

    private fun listNotifications(call: Call): Reply {
        val installationId = call.query["installation_id"]?.takeIf { it.isNotBlank() } ?: invalid(mapOf("installation_id" to "The installation id field is required."))
        val read = reads[installationId].orEmpty()
        val items = notifications.sortedWith(compareByDescending<Rec> { it["is_pinned"] as Boolean }.thenByDescending { it["sent_at"] as String })
            .map { publicNotification(it).apply { put("read_at", read[it["id"] as Int]) } }
        return ok(mapOf("notifications" to mapOf("data" to items), "unread" to items.count { it["read_at"] == null }, "preferences" to preferences(installationId)))
    }

    private fun markRead(call: Call): Reply {
        val notification = notifications.firstOrNull { it["id"] == call.id() } ?: fail(404, "Notification not found.")
        val installationId = call.body.str("installation_id") ?: invalid(mapOf("installation_id" to "The installation id field is required."))
        reads.getOrPut(installationId) { mutableMapOf() }.putIfAbsent(notification["id"] as Int, stamp())
        return ok(message("Notification marked as read."))
    }

    private fun savePreferences(call: Call, registering: Boolean): Reply {
        val body = call.body
        val errors = linkedMapOf<String, String>()
        val installationId = body.str("installation_id") ?: "".also { errors["installation_id"] = "The installation id field is required." }
        val fcmToken = body.str("fcm_token")
        if (registering && fcmToken == null) errors["fcm_token"] = "The fcm token field is required."
        if (errors.isNotEmpty()) invalid(errors)
        val device = installations.getOrPut(installationId) { mutableMapOf() }
        if (registering) device.putAll(mapOf("fcm_token" to fcmToken, "platform" to (body.str("platform") ?: "android")))
        call.staff?.let { device["staff_id"] = it.id }
        device.putAll(mapOf("radio" to body.flag("radio_notifications"), "events" to body.flag("event_notifications"),
            "administration" to body.flag("administration_notifications")))
        val text = if (registering) "Device registered for notifications." else "Notification preferences updated."
        return ok(mapOf("message" to text, "preferences" to preferences(installationId)))
    }

    private fun latestImportant(): Reply =
        ok(mapOf("announcement" to notifications.filter { it["important"] == true }.maxByOrNull { it["sent_at"] as String }?.let(::publicNotification)))

    // ─── Routes ──────────────────────────────────────────────────────────────
    init {
        route("POST", "login/mobile", auth = false, handler = ::login)
        route("POST", "forgot-password", auth = false, handler = ::forgotPassword)
        route("POST", "reset-password", auth = false, handler = ::resetPassword)
        route("GET", "dashboard", handler = ::dashboard)
        for ((path, kind) in listOf("members" to "members", "visitors" to "visitors", "new-converts" to "new_converts")) {
            route("GET", path) { ok(paginate(listPeople(kind, it.query["search"]), it, 100)) }
            route("POST", path) { created(savePerson(kind, null, it.body.strings())) }
            route("GET", "$path/(\\d+)") { ok(person(kind, it.id())) }
            route("PUT", "$path/(\\d+)") { ok(savePerson(kind, it.id(), it.body.strings())) }
            route("DELETE", "$path/(\\d+)") { person(kind, it.id()); people.getValue(kind).remove(it.id()); ok(message("Record deleted.")) }
            if (kind != "members") route("POST", "$path/(\\d+)/convert-to-member") { convert(kind, it.id(), it.body.strings()) }
        }
        route("GET", "people/lookup", handler = ::lookup)
        route("GET", "sync/pull", handler = ::pull)
        route("POST", "sync/push", handler = ::push)
        route("GET", "sms/templates") { ok(smsTemplates) }
        route("GET", "sms/requests") { ok(paginate(smsRequests.reversed(), it, 20)) }
        route("POST", "sms/requests/estimate") { ok(smsEstimate(it.body)) }
        route("POST", "sms/requests", handler = ::smsCreate)
        route("GET", "attendance/nfc/members") { ok(listPeople("members", it.query["search"]).take(20)) }
        route("POST", "attendance/nfc/link", handler = ::nfcLink)
        route("GET", "attendance/nfc", handler = ::nfcSummary)
        route("POST", "attendance/nfc/scan", handler = ::nfcScan)
        route("GET", "radio/status", auth = false) { radioStatus() }
        route("GET", "radio/schedule", auth = false) { radioSchedule() }
        route("GET", "stream", auth = false) { Reply(200, null, silentWav(), "audio/wav") }
        route("GET", "notifications", auth = false, handler = ::listNotifications)
        route("GET", "notifications/latest-important", auth = false) { latestImportant() }
        route("POST", "notifications/(\\d+)/read", auth = false, handler = ::markRead)
        route("POST", "notifications/device", auth = false) { savePreferences(it, registering = true) }
        route("PUT", "notifications/preferences", auth = false) { savePreferences(it, registering = false) }
    }

    // ─── Seed data ───────────────────────────────────────────────────────────
    private fun seed() {
        val maseru: Rec = mutableMapOf("id" to 1, "name" to "Maseru Central", "location" to "Maseru")
        val teyateyaneng: Rec = mutableMapOf("id" to 2, "name" to "Teyateyaneng", "location" to "Berea")
        staff += Staff(1, "Lerato Mokoena", "admin@ntc.example", "+26658000001", "Admin", maseru, "password")
        staff += Staff(2, "Teboho Ramoeli", "scanner@ntc.example", "+26658000002", "Scan Manager", teyateyaneng, "password")
        listOf("Adult", "Youth", "Children", "Elder").forEachIndexed { index, name -> categories += mutableMapOf("id" to index + 1, "name" to name) }

        val now = Instant.now().truncatedTo(ChronoUnit.MICROS)
        fun addPerson(kind: String, daysAgo: Long, vararg fields: Pair<String, String?>) {
            val id = nextPersonId.getValue(kind).also { nextPersonId[kind] = it + 1 }
            val at = STAMP.format(now.minus(daysAgo, ChronoUnit.DAYS))
            people.getValue(kind)[id] = mutableMapOf<String, Any?>("id" to id).apply {
                PERSON_FIELDS.forEach { put(it, null) }; putAll(fields); put("created_at", at); put("updated_at", at)
            }
        }
        addPerson("members", 400, "name" to "Palesa", "surname" to "Mohapi", "mobile" to "+266 6200 1001", "gender" to "Female",
            "residence" to "Maseru West", "place_of_birth" to "Mafeteng", "nextkin" to "Tumelo Mohapi", "dob" to "1988-04-12",
            "category_id" to "1", "joining_date" to "2021-03-14", "status" to "Active")
        addPerson("members", 40, "name" to "Thabo", "surname" to "Letsie", "mobile" to "58001002", "gender" to "Male",
            "residence" to "Ha Thetsane", "dob" to "2003-09-30", "category_id" to "2", "joining_date" to "2024-02-01", "status" to "Active")
        addPerson("members", 3, "name" to "'Mats'eliso", "surname" to "Nkuebe", "mobile" to "26657001003", "gender" to "Female",
            "residence" to "Roma", "category_id" to "1", "status" to "Active")
        addPerson("members", 2, "name" to "Neo", "surname" to "Ramoholi", "mobile" to "62001004", "gender" to "Male",
            "residence" to "Lithabaneng", "category_id" to "4", "status" to "Inactive")
        addPerson("visitors", 1, "name" to "Lineo", "surname" to "Sekhesa", "mobile" to "58002001", "gender" to "Female",
            "residence" to "Maseru East", "follow_up_status" to "Pending")
        addPerson("visitors", 20, "name" to "Kabelo", "surname" to "Moshoeshoe", "mobile" to "+26663002002", "gender" to "Male",
            "residence" to "Morija", "follow_up_status" to "Contacted")
        addPerson("new_converts", 5, "name" to "Rethabile", "surname" to "Tau", "mobile" to "59003001", "gender" to "Female",
            "residence" to "Khubetsoana", "follow_up_status" to "Pending")
        addPerson("new_converts", 35, "name" to "Mpho", "surname" to "Makara", "mobile" to "62003002", "gender" to "Male",
            "residence" to "Qoaling", "follow_up_status" to "Contacted")

        val date = today().toString()
        services += mutableMapOf("id" to 1, "name" to "Morning Service", "service_date" to date, "start_time" to "09:00:00")
        services += mutableMapOf("id" to 2, "name" to "Evening Service", "service_date" to date, "start_time" to "18:00:00")
        cards += mutableMapOf("id" to 1, "uid" to "04A1B2C3D4E5F6", "member_id" to 1, "linked_at" to STAMP.format(now.minus(30, ChronoUnit.DAYS)))

        listOf(
            "Service reminder" to "Dear member, join us this Sunday at 09:00 for the Morning Service. God bless.",
            "Welcome visitor" to "Thank you for visiting NTC. We would love to see you again this Sunday.",
        ).forEachIndexed { index, (name, body) -> smsTemplates += mutableMapOf("id" to index + 1, "name" to name, "language" to "English", "body" to body) }
        smsTemplates += mutableMapOf("id" to 3, "name" to "Khopotso ea tšebeletso", "language" to "Sesotho",
            "body" to "Setho se ratehang, u memeloa tšebeletsong ea Sontaha ka 09:00.")

        // The fourth is a guest with no name on file; Afternoon Praise lists each of its presenters twice.
        listOf("Pastor Lebohang Mokoena", "Sister Nthabiseng Lebona", "Brother Tšepo Khali", " ").forEachIndexed { index, name ->
            presenters[index + 1] = mutableMapOf("id" to index + 1, "name" to name, "photo_url" to null)
        }
        val shows = mapOf(
            "Night Worship" to ("Quiet worship music through the night." to emptyList<Int>()),
            "Morning Glory" to ("Start the day with praise, prayer and the news." to listOf(2, 3)),
            "Word for Today" to ("Bible teaching and reflection." to listOf(1)),
            "Afternoon Praise" to ("Gospel music and listener requests." to listOf(2, 4, 2, 4)),
            "Evening Devotion" to ("Prayer, testimonies and a closing word." to listOf(1, 2)),
            "Sunday Service Live" to ("The Morning Service broadcast from Maseru Central." to listOf(1)),
        )
        for (day in 0..6) {
            val blocks = listOf("Night Worship" to "00:00:00", (if (day == 0) "Sunday Service Live" else "Morning Glory") to "06:00:00",
                "Word for Today" to "12:00:00", "Afternoon Praise" to "14:00:00", "Evening Devotion" to "18:00:00")
            blocks.forEachIndexed { index, (title, start) ->
                val end = blocks.getOrNull(index + 1)?.second ?: "00:00:00"
                programmes += mutableMapOf("id" to programmes.size + 1, "title" to title, "description" to shows.getValue(title).first,
                    "day_of_week" to day, "start_time" to start, "end_time" to end, "presenter_ids" to shows.getValue(title).second)
            }
        }

        fun addNotification(title: String, body: String, category: String, daysAgo: Long, vararg extra: Pair<String, Any?>) {
            notifications += mutableMapOf<String, Any?>(
                "id" to notifications.size + 1, "title" to title, "body" to body, "category" to category, "image_url" to null,
                "is_pinned" to false, "link_type" to "none", "programme_id" to null, "programme_title" to null, "event_id" to null,
                "event_name" to null, "event_date" to null, "sent_at" to STAMP.format(now.minus(daysAgo, ChronoUnit.DAYS)), "important" to false,
            ).apply { putAll(extra) }
        }
        addNotification("New on NTC Radio", "Morning Glory now starts at 06:00, Monday to Saturday.", "radio", 3,
            "link_type" to "programme", "programme_id" to programmes.first { it["title"] == "Morning Glory" }["id"], "programme_title" to "Morning Glory")
        addNotification("Youth Conference", "All youth are invited to the conference at Maseru Central.", "events", 2,
            "link_type" to "event", "event_id" to 1, "event_name" to "Youth Conference", "event_date" to today().plusDays(10).toString())
        addNotification("Church office closed on Monday", "The church office is closed on Monday for the public holiday.", "administration", 1,
            "is_pinned" to true, "important" to true)
    }
}

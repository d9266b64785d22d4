// Stand-in backend (replaces the app's REST server, which can't be had): every path of
// APIClientEndpointsInterface on the JDK's HttpServer, replies {"data": ...} built from the store.
// Callers send "Authorization: <auth_token>" (and "Device-Identifier", "Push-Token", which are kept
// for that user); uploaded media is served back at /media/<name>.
package stubserver

import com.google.gson.JsonParseException
import com.jalvetor.bizkaianetwork.Model.*
import com.jalvetor.bizkaianetwork.ModelPost.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class Req(val p: List<String>, val q: Map<String, String>, val text: String) {
    inline fun <reified X> body(): X = gson.fromJson(text.ifBlank { "{}" }, X::class.java)
    fun int(k: String) = q[k]?.toIntOrNull()
    fun <X> List<X>.page(): List<X> {
        val l = int("limit")?.takeIf { it > 0 } ?: return this
        return drop(((int("page") ?: 1) - 1).coerceAtLeast(0) * l).take(l)
    }
}

class Route(val method: String, path: String, val open: Boolean, val h: Req.() -> Any?) {
    val segs = path.split('/').filter { it.isNotEmpty() }.map { if (it.startsWith("{")) "*" else it }
    val lits = segs.count { it != "*" }
    fun match(s: List<String>) = s.size == segs.size && segs.indices.all { segs[it] == "*" || segs[it] == s[it] }
}

object StubServer {
    private var server: HttpServer? = null
    private val routes = ArrayList<Route>()

    /** Starts the server on loopback (port 0 picks a free one) once per JVM; returns its base URL. */
    @Synchronized fun start(port: Int = 8080): String {
        server?.let { return base }
        if (routes.isEmpty()) routes()
        load()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        base = "http://localhost:${s.address.port}/"
        return base
    }

    @Synchronized fun stop() { server?.stop(0); server = null }

    /** Reloads the seed: every change, session and upload is forgotten. */
    @Synchronized fun reset() = load()

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        var out: ByteArray
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/media/")) {
                out = synchronized(this) { db.media[path.substring(7)] } ?: throw Http(404)
                type = mapOf("jpg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "pdf" to "application/pdf")
                    .getOrDefault(path.substringAfterLast('.'), "application/octet-stream")
            } else {
                val segs = path.split('/').filter { it.isNotEmpty() }
                val r = routes.filter { it.method == ex.requestMethod && it.match(segs) }.maxByOrNull { it.lits } ?: throw Http(404)
                val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }.filterValues { it.isNotBlank() }
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val data = synchronized(this) {
                    val token = ex.requestHeaders.getFirst("Authorization")
                    me = db.users.find { token != null && it.token == token } ?: if (r.open) U() else throw Http(403)
                    ex.requestHeaders.getFirst("Device-Identifier")?.let { me.device = it }
                    ex.requestHeaders.getFirst("Push-Token")?.let { me.push = it }
                    r.h(Req(segs.filterIndexed { i, _ -> r.segs[i] == "*" }, q, text))
                }
                out = gson.toJson(mapOf("data" to data)).toByteArray()
            }
        } catch (e: Exception) {
            code = when (e) { is Http -> e.code; is JsonParseException, is IllegalArgumentException -> 400; else -> 500 }
            if (code >= 500) e.printStackTrace()
            out = "{\"error\":$code}".toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun get(path: String, open: Boolean = false, h: Req.() -> Any?) { routes += Route("GET", path, open, h) }
    private fun post(path: String, open: Boolean = false, h: Req.() -> Any?) { routes += Route("POST", path, open, h) }
    private fun self(id: String) = need(id == me.id)
    private fun needs(l: List<Need>?) = l?.let { ArrayList(it.map { n -> db.need_groups.flatMap { g -> g.categories }.find { it.id == n.id } ?: n }) }

    private fun relate(a: String, b: String, type: String?) {
        fun ent(k: String) = k.substring(2).let { id -> when (k[0]) {
            'r' -> rOf(id).let { it.owner to it.name }; 'p' -> pOf(id).let { it.owner to it.name }; else -> uOf(id).let { it.id to it.name } } }
        val (_, na) = ent(a); val (ob, nb) = ent(b)
        if (a == b) return
        db.rels.find { (it.a == a && it.b == b) || (it.a == b && it.b == a) }?.let { it.type = type } ?: db.rels.add(Rel(a, b, type))
        notify(ob, if (a[0] == 'p') "project" else "resource", a.substring(2),
            if (b[0] == 'u') "${me.name} te ha añadido a $na" else "${me.name} ha relacionado $na con $nb")
    }
    private fun unrelate(a: String, b: String) = db.rels.removeIf { (it.a == a && it.b == b) || (it.a == b && it.b == a) }
    private fun forget(k: String, type: String) {
        db.rels.removeIf { it.a == k || it.b == k }; db.notes.removeIf { it.type == type && it.ref == k.substring(2) }
    }

    private fun editRes(r: Res, type: String?, name: String?, desc: String?, url: String?, loc: String?,
                        offers: List<Need>?, nds: List<Need>?, begins: String?, ends: String?) {
        type?.let { r.type = it }; name?.let { r.name = it }; desc?.let { r.description = it }; url?.let { r.url = it.ifBlank { null } }
        loc?.let { l -> r.location = db.locations.flatMap { it.locations.orEmpty() }.find { it.id == l }?.name }
        needs(offers)?.let { r.offers = it }; needs(nds)?.let { r.needs = it }; begins?.let { r.begins = it }; ends?.let { r.ends = it }
    }

    private fun instantiate(p: Proj, t: Tpl) {
        p.plan = Plan(t.id, t.title, t.is_editable)
        p.groups = gson.fromJson(gson.toJson(t.groups), Array<G>::class.java).onEach { g -> g.id = nid(); g.tasks.forEach { it.id = nid() } }
            .toCollection(ArrayList())
    }

    private fun editProj(p: Proj, type: String?, priv: Boolean?, name: String?, desc: String?, video: String?,
                         plan: String?, conv: String?, nds: List<Need>?) {
        type?.let { p.type = it }; priv?.let { p.isPrivate = it }; name?.let { p.name = it }; desc?.let { p.description = it }
        video?.let { p.video = it.ifBlank { null } }; needs(nds)?.let { p.needs = it }
        if (!plan.isNullOrBlank() && plan != p.plan?.id) instantiate(p, db.plans.find { it.id == plan } ?: throw Http(404))
        conv?.takeIf { it.isNotBlank() }?.let { linkConv(p, it) }
        p.updated = now()
    }

    private fun linkConv(p: Proj, id: String) {
        val c = cOf(id); need(visible(c))
        db.projects.filter { it.conv == c.id }.forEach { it.conv = null }
        p.conv = c.id
    }

    private fun Req.proj(f: (Proj) -> Unit): Project {
        val pr = pOf(p[0]); need(canEdit(pr)); f(pr); pr.updated = now(); return project(pr)
    }
    private fun Req.task(f: (Proj, T) -> Unit): Project {
        val pr = pOf(p[0]); val t = pr.groups.flatMap { it.tasks }.find { it.id == p[1] } ?: throw Http(404)
        need(canEdit(pr) || t.to == me.id); f(pr, t); pr.updated = now(); return project(pr)
    }
    private fun editTask(p: Proj, t: T, b: TareaPost) {
        b.title?.let { t.title = it }; b.type?.let { t.type = it }; t.priority = b.priority; t.date = b.date?.ifBlank { null }
        if (t.type == "indicator") { t.target = t.target ?: 0; t.current = t.current ?: 0 }
        if (b.tasked_to != t.to) {
            t.to = b.tasked_to?.let { uOf(it).id }
            notify(t.to, "project", p.id, "${me.name} te ha asignado la tarea ${t.title} en ${p.name}")
        }
    }

    private fun Req.conv(f: (Conv) -> Unit): Conversation { val c = cOf(p[0]); need(visible(c)); f(c); return conversation(c) }
    private fun admin(c: Conv) = need(c.group && c.members[me.id] == "admin")
    private fun sys(c: Conv, uid: String, code: String) { c.msgs += Msg(nid(), uid, code, created = now(), system = true) }
    private fun addUser(c: Conv, uid: String?, type: String) {
        val u = uOf(uid)
        if (c.members.put(u.id, type) == null && c.group) {
            sys(c, u.id, "group_user_added"); notify(u.id, "conversation", c.id, "${me.name} te ha añadido a ${c.title}")
        }
    }

    private fun routes() {
        // Session and users
        post("/api/users/app_login", true) {
            val b = body<UsuarioPost>()
            me = db.users.find { it.email.equals(b.email?.trim(), true) && it.password == b.password } ?: throw Http(403)
            if (me.token == null) me.token = token()
            usuario(me, true)
        }
        get("/api/users/recover-password", true) {
            if (db.users.none { it.email.equals(q["email"]?.trim(), true) }) throw Http(404)
            mapOf("message" to "Te hemos enviado un correo para restablecer la contraseña")
        }
        post("/api/user", true) {
            val b = body<RegisterUserPost>()
            val email = b.email?.trim() ?: ""
            if (email.isEmpty() || b.password.isNullOrEmpty() || db.users.any { it.email.equals(email, true) }) throw Http(403)
            val e = db.ecosystems.find { it.id == b.ecosystem_id }?.id ?: db.ecosystems[0].id!!
            me = U(nid(), b.name?.trim() ?: "", email, b.password!!, e, mutableSetOf(e), token = token()).also { db.users += it }
            usuario(me, true)
        }
        post("/api/user/{user_id}/resource") {
            self(p[0]); val b = body<SignupResourcePost>()
            val r = db.resources.find { it.id == me.profile }
                ?: Res(nid(), me.eco, me.id, "professional", me.name, created = now()).also { db.resources += it; me.profile = it.id }
            needs(b.needs)?.let { r.needs = it }
            b.interests?.forEach { i -> db.interests.find { it.id == i.id }?.let { me.interests += it.id } }
            usuario(me, true)
        }
        get("/api/users/{user_id}") { uOf(p[0]).let { usuario(it, it === me) } }
        post("/api/users/{user_id}") {
            self(p[0]); val b = body<EditUserPost>()
            b.email?.trim()?.takeIf { it.isNotEmpty() }?.let { e -> need(db.users.none { it !== me && it.email.equals(e, true) }); me.email = e }
            b.name?.let { me.name = it; db.resources.find { r -> r.id == me.profile }?.name = it }
            b.password?.takeIf { it.isNotEmpty() }?.let { me.password = it }
            usuario(me, true)
        }
        post("/api/users/{user_id}/update_image") { self(p[0]); me.avatar = image(body<ImagePost>().image); usuario(me, true) }
        get("/api/users/{user_id}/delete_image") { self(p[0]); me.avatar = null; usuario(me, true) }
        get("/api/users_search") {
            val s = q["query"]?.trim() ?: ""
            db.users.filter { it !== me && me.eco in it.ecos && (it.name.contains(s, true) || it.email.contains(s, true)) }.map { usuario(it) }
        }
        get("/api/users/{user_id}/preferences") { self(p[0]); Preference(me.netN, me.projN) }
        post("/api/users/{user_id}/preferences") {
            self(p[0]); val b = body<PreferencePost>()
            me.netN = b.networking_notifications; me.projN = b.project_notifications
            PreferencePost(me.netN, me.projN)
        }

        // Ecosystems
        get("/api/ecosystems", true) { db.ecosystems.map { ecosystem(it) } }
        get("/api/users/{user_id}/ecosystems") { self(p[0]); db.ecosystems.filter { it.id in me.ecos }.map { ecosystem(it, me) } }
        get("/api/users/{user_id}/available_ecosystems") { self(p[0]); db.ecosystems.filter { it.id !in me.ecos }.map { ecosystem(it, me) } }
        post("/api/ecosystems/{id}/switch") { val e = eOf(p[0]); need(e.id in me.ecos); me.eco = e.id!!; ecosystem(e, me) }
        post("/api/ecosystems/{id}/subscribe") { val e = eOf(p[0]); me.ecos += e.id!!; me.eco = e.id!!; ecosystem(e, me) }

        // Catalogues
        get("/api/grouped_locations") { db.locations }
        get("/api/locations") { db.locations.flatMap { it.locations.orEmpty() } }
        get("/api/needs") { db.need_groups.flatMap { it.categories }.distinctBy { it.id } }
        get("/api/grouped_needs") {
            db.need_groups.filter { g -> q["ecosystem"].let { it == null || g.ecos?.contains(it) != false } &&
                q["resource_type"].let { it == null || g.types?.contains(it) != false } }.map { GroupedNeed(it.section_title, it.categories) }
        }
        get("/api/plans") { db.plans.map { Plan(it.id, it.title, it.is_editable) } }
        get("/api/projecttypes") { db.project_types }
        get("/api/relationshiptypes") { db.relationships }
        get("/api/userrelationships") { db.user_relationships }

        // Interests (channels)
        get("/api/interests") { db.interests.filter { it.eco == me.eco }.map(::interest) }
        get("/api/users/{user_id}/interests") {
            val u = uOf(p[0])
            db.interests.filter { it.eco == u.eco && it.id in u.interests }.groupBy { it.channel }
                .map { (title, l) -> UserChannel(title, ArrayList(l.map(::interest))) }
        }
        post("/api/users/{user_id}/interests") {
            self(p[0]); val ids = body<EditInterestPost>().data.orEmpty().mapNotNull { it.id }.toSet()
            db.interests.filter { it.eco == me.eco }.forEach { if (it.id in ids) me.interests += it.id else me.interests -= it.id }
            db.interests.filter { it.eco == me.eco && it.id in me.interests }.map(::interest)
        }
        get("/api/interests/{id}/toggle_subscription") { val i = iOf(p[0]); if (!me.interests.remove(i.id)) me.interests += i.id; interest(i) }
        get("/api/interests/{id}/conversations") {
            val i = iOf(p[0]); db.conversations.filter { i.id in it.interests && visible(it) }.map { conversation(it) }
        }
        get("/api/interests/{id}/resources") {
            val i = iOf(p[0]); db.resources.asReversed().filter { tagged(i, it.interests, it.needs + it.offers) }.map { recurso(it) }
        }
        get("/api/interests/{id}/entities") {
            val i = iOf(p[0])
            db.resources.asReversed().filter { it.type == "organization" && tagged(i, it.interests, it.needs + it.offers) }.map { recurso(it) }
        }
        get("/api/interests/{id}/projects") {
            val i = iOf(p[0]); db.projects.asReversed().filter { visible(it) && tagged(i, it.interests, it.needs) }.map { project(it) }
        }
        get("/api/interests/{id}/actions") { iOf(p[0]); db.actions.filter { it.interest == p[0] }.map { Action(it.id, it.title, it.is_editable) } }

        // Resources
        get("/api/resources") {
            val s = q["query"] ?: ""
            db.resources.asReversed().filter { it.eco == me.eco && (q["scope"] == null || it.type == q["scope"]) &&
                (q["restrict_to_user"] != "true" || it.owner == me.id) && (it.name.contains(s, true) || it.description.contains(s, true))
            }.page().map { recurso(it) }
        }
        get("/api/resources/{id}") { recurso(rOf(p[0])) }
        post("/api/resources") {
            val b = body<ResourcePost>()
            val r = Res(nid(), me.eco, me.id, created = now()).also { db.resources += it }
            editRes(r, b.type_id, b.name, b.description, b.url, b.location_id, b.offers, b.needs, b.begins_at, b.ends_at)
            b.image?.let { r.image = image(it) }
            b.related_projects?.forEach { relate("r:" + r.id, "p:" + it.id, it.relationship_type_id) }
            b.related_resources?.forEach { relate("r:" + r.id, "r:" + it.id, it.relationship_type_id) }
            recurso(r)
        }
        post("/api/resources/{id}") {
            val r = rOf(p[0]); need(r.owner == me.id); val b = body<ResourceEditPost>()
            editRes(r, b.type_id, b.name, b.description, b.url, b.location_id, b.offers, b.needs, b.begins_at, b.ends_at)
            recurso(r)
        }
        get("/api/resources/{id}/delete") {
            val r = rOf(p[0]); need(r.owner == me.id); val out = recurso(r)
            db.resources.remove(r); forget("r:" + r.id, "resource"); db.users.filter { it.profile == r.id }.forEach { it.profile = null }
            out
        }
        post("/api/resources/{id}/update_image") { val r = rOf(p[0]); need(r.owner == me.id); r.image = image(body<ImagePost>().image); recurso(r) }
        get("/api/resources/{id}/delete_image") { val r = rOf(p[0]); need(r.owner == me.id); r.image = null; recurso(r) }
        post("/api/resources/{id}/related-projects/create") {
            val r = rOf(p[0]); body<RecursoRelacionOtroProyectoPost>().related_projects?.forEach { relate("r:" + r.id, "p:" + it.id, it.relationship_type_id) }
            recurso(r)
        }
        post("/api/resources/{id}/related-resources/create") {
            val r = rOf(p[0]); body<RecursoRelacionOtroRecursoPost>().related_resources?.forEach { relate("r:" + r.id, "r:" + it.id, it.relationship_type_id) }
            recurso(r)
        }
        get("/api/resources/{id}/related-projects/{id_projecto}/delete") { val r = rOf(p[0]); unrelate("r:" + r.id, "p:" + p[1]); recurso(r) }
        get("/api/resources/{id}/related-resources/{id_recurso}/delete") { val r = rOf(p[0]); unrelate("r:" + r.id, "r:" + p[1]); recurso(r) }
        get("/api/resources/{resource_id}/{type}") {
            val r = rOf(p[0])
            when (p[1]) { "attend" -> r.attendees += me.id; "participate" -> r.participants += me.id; else -> throw Http(404) }
            notify(r.owner, "resource", r.id, "${me.name} participa en ${r.name}")
            recurso(r)
        }
        get("/api/users/{user_id}/resources") { db.resources.asReversed().filter { it.owner == p[0] }.map { recurso(it) } }

        // Projects
        get("/api/projects") {
            val s = q["query"] ?: ""
            db.projects.asReversed().filter { it.eco == me.eco && (it.name.contains(s, true) || it.description.contains(s, true)) &&
                when (q["scope"]) { "user" -> involved(it); "public" -> !it.isPrivate; else -> visible(it) } }.page().map { project(it) }
        }
        get("/api/users/{user_id}/projects") {
            val u = uOf(p[0])
            fun f(k: String, v: Boolean) = q[k] == null || q[k] == v.toString()
            val done = { x: Proj -> x.groups.flatMap { it.tasks }.let { l -> if (l.isEmpty()) 0.0 else l.count { it.checked } / l.size.toDouble() } }
            val next = { x: Proj -> x.groups.flatMap { it.tasks }.filter { !it.checked }.mapNotNull { it.date }.minOrNull() ?: "~" }
            val l = db.projects.filter { it.eco == u.eco && involved(it, u) && f("created_by_me", it.owner == u.id) &&
                f("with_tasks_for_me", it.groups.any { g -> g.tasks.any { t -> t.to == u.id } }) && f("private", it.isPrivate) && f("archived", it.archived) }
            when (q["order"]) {
                "name_desc" -> l.sortedByDescending { it.name.lowercase() }; "status_asc" -> l.sortedBy(done)
                "status_desc" -> l.sortedByDescending(done); "updated_at_asc" -> l.sortedBy { it.updated }
                "next_task_asc" -> l.sortedBy(next); else -> l.sortedBy { it.name.lowercase() }
            }.map { project(it) }
        }
        get("/api/projects/{id}") { pOf(p[0]).let { need(visible(it)); project(it) } }
        post("/api/projects") {
            val b = body<ProjectPost>()
            val pr = Proj(nid(), me.eco, me.id, created = now()).also { db.projects += it }
            editProj(pr, b.type_id, b.is_private, b.name, b.description, b.video_url, b.plan_id, b.conversation_id, b.needs)
            b.image?.let { pr.image = image(it) }
            b.related_users?.forEach { relate("p:" + pr.id, "u:" + it.id, it.relationship_type_id) }
            b.related_resources?.forEach { relate("p:" + pr.id, "r:" + it.id, it.relationship_type_id) }
            project(pr)
        }
        post("/api/projects/{id}") {
            proj { val b = body<ProjectEditPost>()
                editProj(it, b.type_id, b.is_private, b.name, b.description, b.video_url, b.plan_id, b.conversation_id, b.needs) }
        }
        get("/api/projects/{id}/delete") {
            val pr = pOf(p[0]); need(pr.owner == me.id); val out = project(pr)
            db.projects.remove(pr); forget("p:" + pr.id, "project"); out
        }
        get("/api/projects/create_from_template/{id}") {
            val t = (db.actions + db.plans).find { it.id == p[0] } ?: throw Http(404)
            val pr = Proj(nid(), me.eco, me.id, t.title, template = t.id, created = now(), updated = now()).also { db.projects += it }
            t.interest?.let { pr.interests += it }
            instantiate(pr, t); project(pr)
        }
        post("/api/projects/{id}/update_image") { proj { it.image = image(body<ImagePost>().image) } }
        get("/api/projects/{id}/delete_image") { proj { it.image = null } }
        post("/api/projects/{id}/conversation") { proj { linkConv(it, body<ProjectEditConversationPost>().conversation_id ?: throw Http(400)) } }
        get("/api/projects/{id}/conversation/delete") { proj { it.conv = null } }
        post("/api/projects/{id}/related-users/create") {
            proj { pr -> body<ProyectoRelacionOtroUsuarioPost>().related_users?.forEach { relate("p:" + pr.id, "u:" + it.id, it.relationship_type_id) } }
        }
        get("/api/projects/{id}/related-users/{id_usuario}/delete") { proj { unrelate("p:" + it.id, "u:" + p[1]) } }
        post("/api/projects/{id}/related-resources/create") {
            proj { pr -> body<ProyectoRelacionOtroRecursoPost>().related_resources?.forEach { relate("p:" + pr.id, "r:" + it.id, it.relationship_type_id) } }
        }
        get("/api/projects/{id}/related-resources/{id_recurso}/delete") { proj { unrelate("p:" + it.id, "r:" + p[1]) } }

        // Plan: task groups, tasks and their items
        post("/api/projects/{id}/plan") {
            proj { pr ->
                val posted = body<OrdenarGrupoTareasPost>().task_groups.orEmpty()
                val all = pr.groups.flatMap { it.tasks }.associateBy { it.id }
                val moved = posted.flatMap { it.tasks.orEmpty() }.mapNotNull { it.id }.toSet()
                pr.groups.forEach { g ->
                    val pg = posted.find { it.id == g.id }
                    g.tasks = ArrayList(pg?.tasks.orEmpty().mapNotNull { all[it.id] } + g.tasks.filter { it.id !in moved })
                }
                pr.groups.sortBy { g -> posted.indexOfFirst { it.id == g.id }.let { if (it < 0) Int.MAX_VALUE else it } }
            }
        }
        post("/api/projects/{project_id}/plan/task-groups") {
            proj { val b = body<GrupoTareasPost>(); it.groups += G(nid(), b.title ?: "", b.description) }
        }
        post("/api/projects/{project_id}/plan/task-groups/{id}") {
            proj { pr -> val g = pr.groups.find { it.id == p[1] } ?: throw Http(404); val b = body<GrupoTareasPost>()
                b.title?.let { g.title = it }; b.description?.let { g.description = it } }
        }
        get("/api/projects/{project_id}/plan/task-groups/{id}/delete") { proj { pr -> if (!pr.groups.removeIf { it.id == p[1] }) throw Http(404) } }
        post("/api/projects/{project_id}/plan/task-groups/{id}/tasks") {
            proj { pr -> val g = pr.groups.find { it.id == p[1] } ?: throw Http(404)
                T(nid()).also { g.tasks += it; editTask(pr, it, body()) } }
        }
        post("/api/projects/{project_id}/plan/tasks/{id}") { task { pr, t -> editTask(pr, t, body()) } }
        get("/api/projects/{project_id}/plan/tasks/{id}/delete") { task { pr, t -> pr.groups.forEach { it.tasks.remove(t) } } }
        get("/api/projects/{project_id}/plan/tasks/{task_id}/{action}") {
            task { _, t -> t.checked = when (p[2]) { "check" -> true; "uncheck" -> false; else -> throw Http(404) } }
        }
        post("/api/projects/{project_id}/plan/tasks/{task_id}/text") {
            task { _, t -> t.text = body<TextoPlanPost>().text; t.checked = !t.text.isNullOrBlank() }
        }
        get("/api/projects/{project_id}/plan/tasks/{task_id}/text/delete") { task { _, t -> t.text = null; t.checked = false } }
        post("/api/projects/{project_id}/plan/tasks/{task_id}/indicator") {
            task { _, t -> val b = body<IndicatorPlanPost>(); t.target = b.target_value; t.current = b.current_value
                t.checked = t.target != null && t.current != null && t.current!! >= t.target!! }
        }
        post("/api/projects/{project_id}/plan/tasks/{task_id}/link") {
            task { _, t -> t.url = body<EnlacePlanPost>().url?.ifBlank { null }; t.checked = t.url != null }
        }
        get("/api/projects/{project_id}/plan/tasks/{task_id}/link/delete") { task { _, t -> t.url = null; t.checked = false } }
        post("/api/projects/{project_id}/plan/tasks/{task_id}/file") {
            task { pr, t -> val f = upload(body<FilePost>().file, t.title)
                pr.files.removeIf { it.url == t.file }; pr.files += f; t.file = f.url; t.checked = true }
        }
        get("/api/projects/{project_id}/plan/tasks/{task_id}/file/delete") {
            task { pr, t -> pr.files.removeIf { it.url == t.file }; t.file = null; t.checked = false }
        }

        // Conversations and messages
        get("/api/users/{user_id}/conversations") {
            self(p[0])
            db.conversations.filter { it.eco == me.eco && if (q["type"] == "public") it.group && !it.isPrivate else me.id in it.members }
                .sortedByDescending(::lastAt).page().map { conversation(it) }
        }
        get("/api/conversations") {
            val s = q["query"] ?: ""
            db.conversations.filter { it.eco == me.eco && visible(it) }.map { conversation(it) }.filter { it.title!!.contains(s, true) }
        }
        get("/api/conversations/{conversation_id}") { conv { } }
        post("/api/users/{user_id}/conversations") {
            self(p[0]); val b = body<ConversacionPost>()
            val others = b.users.orEmpty().filter { it.id != me.id }
            if (b.is_group_conversation != true) {
                val o = uOf(others.firstOrNull()?.id)
                val c = db.conversations.find { !it.group && it.eco == me.eco && it.members.keys == setOf(me.id, o.id) }
                    ?: Conv(nid(), me.eco, false, true, created = now(), members = linkedMapOf(me.id to "regular", o.id to "regular"))
                        .also { db.conversations += it }
                return@post conversation(c)
            }
            val c = Conv(nid(), me.eco, true, b.is_private ?: false, b.title ?: "", b.description ?: "", b.image?.let(::image),
                members = linkedMapOf(me.id to "admin"), created = now()).also { db.conversations += it }
            sys(c, me.id, "group_created_by")
            others.forEach { addUser(c, it.id, if (it.is_admin == true) "admin" else "regular") }
            conversation(c)
        }
        post("/api/conversations/{conversation_id}") {
            conv { c -> admin(c); val b = body<ConversacionPost>()
                b.title?.takeIf { it != c.title }?.let { c.title = it; sys(c, me.id, "group_title_changed") }
                b.description?.takeIf { it != c.description }?.let { c.description = it; sys(c, me.id, "group_subject_changed") }
                b.is_private?.takeIf { it != c.isPrivate }?.let {
                    c.isPrivate = it; sys(c, me.id, if (it) "group_privacy_changed_private" else "group_privacy_changed_public") }
            }
        }
        post("/api/conversations/{conversation_id}/users/admins/update") {
            conv { c -> admin(c)
                body<UsuarioConversacionPost>().users.orEmpty().filter { it.id in c.members && it.id != me.id }.forEach {
                    val t = if (it.is_admin == true) "admin" else "regular"
                    if (c.members.put(it.id!!, t) != t) sys(c, it.id!!, if (t == "admin") "group_new_admin" else "group_removed_admin")
                }
            }
        }
        post("/api/conversations/{conversation_id}/users/{param}") {
            conv { c -> admin(c); val users = body<UsuarioConversacionPost>().users.orEmpty()
                when (p[1]) {
                    "add" -> users.forEach { addUser(c, it.id, "regular") }
                    "remove" -> users.forEach { c.members.remove(it.id); c.unread.remove(it.id) }
                    else -> throw Http(404)
                }
            }
        }
        get("/api/conversations/{conversation_id}/{action}") {
            conv { c ->
                when (p[1]) {
                    "fav" -> c.fav += me.id; "unfav" -> c.fav -= me.id; "mute" -> c.muted += me.id; "unmute" -> c.muted -= me.id
                    "togglemute" -> if (!c.muted.remove(me.id)) c.muted += me.id
                    "leave" -> { need(me.id in c.members); c.members.remove(me.id); c.unread.remove(me.id)
                        if (c.group) sys(c, me.id, "user_left_group")
                        if (c.members.isNotEmpty() && "admin" !in c.members.values) c.members[c.members.keys.first()] = "admin" }
                    else -> throw Http(404)
                }
            }
        }
        get("/api/conversations/{conversation_id}/messages") {
            val c = cOf(p[0]); need(visible(c))
            c.msgs.forEach { it.readBy += me.id }; c.unread.remove(me.id)
            db.notes.filter { it.user == me.id && it.type == "conversation" && it.ref == c.id }.forEach { it.seen = true }
            c.msgs.asReversed().page().map { mensaje(it, c) }
        }
        post("/api/conversations/{conversation_id}/messages") {
            val c = cOf(p[0]); need(visible(c)); val b = body<MensajePost>()
            if (me.id !in c.members) c.members[me.id] = "regular"
            val m = Msg(nid(), me.id, b.body, db.resources.find { it.id == b.resource_id }?.id, c.msgs.find { it.id == b.reply_to_message_id }?.id,
                (b.image ?: b.file)?.let { upload(it) }, now(), readBy = mutableSetOf(me.id))
            if (m.body.isNullOrBlank() && m.resource == null && m.file == null) throw Http(400)
            c.msgs += m
            (c.members.keys - me.id).forEach { uid ->
                c.unread[uid] = (c.unread[uid] ?: 0) + 1
                if (uid !in c.muted) notify(uid, "conversation", c.id,
                    if (c.group) "${me.name} ha escrito en ${c.title}" else "${me.name} te ha enviado un mensaje")
            }
            mensaje(m, c)
        }
        post("/api/conversations/{id}/update_image") { conv { c -> admin(c); c.image = image(body<ImagePost>().image); sys(c, me.id, "group_image_changed") } }
        get("/api/conversations/{id}/delete_image") { conv { c -> admin(c); c.image = null; sys(c, me.id, "group_image_changed") } }

        // Home: feed, stories, activities, notifications
        get("/api/users/{user_id}/feed") { self(p[0]); feedSections() }
        get("/api/users/{user_id}/stories") {
            db.stories.map { it.copy(photo_small_url = abs(it.photo_small_url)!!, photo_large_url = abs(it.photo_large_url)!!) }
        }
        get("/api/users/{id}/activities") {
            db.activities.filter { it.eco == me.eco }.groupBy { it.section }.map { (t, l) -> ActivitySection(t, ArrayList(l.mapNotNull { activity(it.id) })) }
        }
        get("/api/activities/{id}/items") {
            val a = db.activities.find { it.id == p[0] } ?: throw Http(404)
            listOf("Canales" to db.interests.filter { it.activity == a.id }.map { activityItem("interest", interest(it)) },
                "Proyectos" to db.projects.filter { it.activity == a.id && visible(it) }.map { activityItem("project", project(it)) },
                "Recursos" to db.resources.filter { it.activity == a.id }.map { activityItem("resource", recurso(it)) },
                "Conversaciones" to db.conversations.filter { it.activity == a.id && visible(it) }.map { activityItem("conversation", conversation(it)) })
                .filter { it.second.isNotEmpty() }.map { ActivityItemSection(it.first, ArrayList(it.second)) }
        }
        get("/api/users/{user_id}/notifications") {
            self(p[0])
            db.notes.filter { it.user == me.id }.asReversed().page().mapNotNull { n -> notification(n).also { n.seen = true } }
        }
    }
}

/** Runs the stand-in backend alone on port -Dstub.port (default 8080) until killed. */
fun main(args: Array<String>) {
    println("Stand-in backend at " + StubServer.start(System.getProperty("stub.port", "8080").toInt()))
    Thread.currentThread().join()
}

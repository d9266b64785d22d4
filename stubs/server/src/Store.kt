// Stand-in backend (replaces the app's REST server, which can't be had): the in-memory store, loaded
// from seed.json, and the rendering of what it holds into the app's Model classes for the current user.
// Embedded objects are cut one level deep (their *_data null, their lists []); a user always carries
// their profile resource cut that way. Times are epoch seconds; date strings "yyyy-MM-dd HH:mm:ss".
package stubserver

import com.google.gson.GsonBuilder
import com.jalvetor.bizkaianetwork.Model.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class Http(val code: Int) : RuntimeException("HTTP $code")

class U(var id: String = "", var name: String = "", var email: String = "", var password: String = "",
        var eco: String = "1", var ecos: MutableSet<String> = mutableSetOf(), var avatar: String? = null,
        var token: String? = null, var profile: String? = null, var netN: Boolean = true, var projN: Boolean = true,
        var interests: MutableSet<String> = mutableSetOf(), var device: String? = null, var push: String? = null)
class In(var id: String = "", var title: String = "", var channel: String = "", var eco: String = "1",
         var image: String? = null, var url: String? = null, var activity: String? = null,
         var needs: MutableSet<String> = mutableSetOf())
class Act(var id: String = "", var title: String = "", var description: String = "", var section: String = "",
          var eco: String = "1", var image: String? = null)
class NG(var section_title: String = "", var ecos: List<String>? = null, var types: List<String>? = null,
         var categories: ArrayList<Need> = arrayListOf())
class Tpl(var id: String = "", var title: String = "", var is_editable: Boolean = true, var interest: String? = null,
          var groups: ArrayList<G> = arrayListOf())
class G(var id: String = "", var title: String = "", var description: String? = null, var tasks: ArrayList<T> = arrayListOf())
class T(var id: String = "", var title: String = "", var type: String = "regular", var priority: Int? = null,
        var to: String? = null, var date: String? = null, var checked: Boolean = false, var file: String? = null,
        var url: String? = null, var text: String? = null, var target: Int? = null, var current: Int? = null)
class Res(var id: String = "", var eco: String = "1", var owner: String = "", var type: String = "other",
          var name: String = "", var description: String = "", var url: String? = null, var location: String? = null,
          var image: String? = null, var video: String? = null, var begins: String? = null, var ends: String? = null,
          var offers: ArrayList<Need> = arrayListOf(), var needs: ArrayList<Need> = arrayListOf(), var created: Long = 0,
          var attendees: MutableSet<String> = mutableSetOf(), var participants: MutableSet<String> = mutableSetOf(),
          var files: ArrayList<File> = arrayListOf(), var activity: String? = null,
          var interests: MutableSet<String> = mutableSetOf(), var verified: Boolean = false, var mentor: Boolean = false)
class Proj(var id: String = "", var eco: String = "1", var owner: String = "", var name: String = "",
           var description: String = "", var type: String? = null, var template: String? = null, var plan: Plan? = null,
           var video: String? = null, var isPrivate: Boolean = false, var needs: ArrayList<Need> = arrayListOf(),
           var conv: String? = null, var groups: ArrayList<G> = arrayListOf(), var created: Long = 0,
           var updated: Long = 0, var image: String? = null, var files: ArrayList<File> = arrayListOf(),
           var activity: String? = null, var archived: Boolean = false, var interests: MutableSet<String> = mutableSetOf())
class Conv(var id: String = "", var eco: String = "1", var group: Boolean = true, var isPrivate: Boolean = false,
           var title: String? = null, var description: String? = null, var image: String? = null,
           var members: LinkedHashMap<String, String> = linkedMapOf(), var fav: MutableSet<String> = mutableSetOf(),
           var muted: MutableSet<String> = mutableSetOf(), var unread: HashMap<String, Int> = hashMapOf(),
           var msgs: ArrayList<Msg> = arrayListOf(), var activity: String? = null, var created: Long = 0,
           var interests: MutableSet<String> = mutableSetOf())
class Msg(var id: String = "", var user: String = "", var body: String? = null, var resource: String? = null,
          var reply: String? = null, var file: File? = null, var created: Long = 0, var system: Boolean = false,
          var pinned: Boolean = false, var readBy: MutableSet<String> = mutableSetOf())
class Note(var id: String = "", var user: String = "", var type: String = "", var ref: String = "", var text: String = "",
           var at: Long = 0, var seen: Boolean = false)
/** A relation between two of "r:<resource>", "p:<project>", "u:<user>" (shown on both sides). */
class Rel(var a: String = "", var b: String = "", var type: String? = null)

class Db {
    var ecosystems = ArrayList<Ecosystem>(); var resource_types = ArrayList<EcosystemResource>()
    var interests = ArrayList<In>(); var need_groups = ArrayList<NG>(); var locations = ArrayList<GroupedLocation>()
    var project_types = ArrayList<ProjectType>(); var relationships = ArrayList<Relationship>()
    var user_relationships = ArrayList<Relationship>(); var plans = ArrayList<Tpl>(); var actions = ArrayList<Tpl>()
    var stories = ArrayList<Story>(); var activities = ArrayList<Act>(); var placeholders = HashMap<String, String>()
    var users = ArrayList<U>(); var resources = ArrayList<Res>(); var projects = ArrayList<Proj>()
    var conversations = ArrayList<Conv>(); var rels = ArrayList<Rel>(); var notes = ArrayList<Note>()
    var seq = 1000
    @Transient val media = HashMap<String, ByteArray>()
}

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!
var db = Db()
var me = U()
var base = "http://localhost:8080/"

fun load() {
    db = StubServer::class.java.getResourceAsStream("/seed.json")!!.reader().use { gson.fromJson(it, Db::class.java) }
    db.placeholders.forEach { (name, color) -> db.media[name] = png(color) }
    me = U()
}

fun png(color: String): ByteArray {
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, Integer.parseInt(color.removePrefix("#"), 16))
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun nid() = (++db.seq).toString()
fun now() = System.currentTimeMillis() / 1000
fun token() = UUID.randomUUID().toString()
fun need(ok: Boolean) { if (!ok) throw Http(403) }
fun abs(u: String?) = u?.let { if (it.startsWith("/")) base + it.substring(1) else it }
fun fmt(t: Long, p: String = "yyyy-MM-dd HH:mm:ss") =
    DateTimeFormatter.ofPattern(p).format(Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()))
fun past(d: String) = runCatching {
    LocalDateTime.parse(d.trim().replace(' ', 'T').let { if (it.length == 10) it + "T23:59:59" else it }) < LocalDateTime.now()
}.getOrDefault(false)
fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
fun <X> lst(full: Boolean, f: () -> List<X>): ArrayList<X> = if (full) ArrayList(f()) else ArrayList()

fun uOf(id: String?) = db.users.find { it.id == id } ?: throw Http(404)
fun rOf(id: String?) = db.resources.find { it.id == id } ?: throw Http(404)
fun pOf(id: String?) = db.projects.find { it.id == id } ?: throw Http(404)
fun cOf(id: String?) = db.conversations.find { it.id == id } ?: throw Http(404)
fun iOf(id: String?) = db.interests.find { it.id == id } ?: throw Http(404)
fun eOf(id: String?) = db.ecosystems.find { it.id == id } ?: throw Http(404)

/** Stores Base64 bytes (line breaks allowed) under /media/ and describes them as a File. */
fun upload(b64: String?, title: String? = null): File {
    val bytes = Base64.getMimeDecoder().decode((b64 ?: throw Http(400)).substringAfter("base64,"))
    fun starts(vararg x: Int) = bytes.size >= x.size && x.indices.all { bytes[it] == x[it].toByte() }
    val ext = when {
        starts(0xFF, 0xD8) -> "jpg"; starts(0x89, 0x50, 0x4E, 0x47) -> "png"; starts(0x47, 0x49, 0x46) -> "gif"
        starts(0x25, 0x50, 0x44, 0x46) -> "pdf"; starts(0x50, 0x4B) -> "zip"; else -> "bin"
    }
    val id = nid()
    db.media["$id.$ext"] = bytes
    return File(id = id, name = "${title ?: id}.$ext", type = ext, is_image = ext in setOf("jpg", "png", "gif"), url = "/media/$id.$ext")
}
fun image(b64: String?) = upload(b64).url
fun files(l: List<File>) = ArrayList(l.map { it.copy(url = abs(it.url)) })

/** The other ends of the relations of [k] whose key starts with [pre], as (id, relationship type). */
fun others(k: String, pre: String) = db.rels.mapNotNull { r ->
    (if (r.a == k) r.b else if (r.b == k) r.a else null)?.takeIf { it.startsWith(pre) }?.let { it.substring(2) to r.type }
}
fun role(p: Proj, u: U = me) = others("p:" + p.id, "u:").find { it.first == u.id }?.second
fun involved(p: Proj, u: U = me) = p.owner == u.id || others("p:" + p.id, "u:").any { it.first == u.id }
fun visible(p: Proj) = !p.isPrivate || involved(p)
fun visible(c: Conv) = me.id in c.members || (c.group && !c.isPrivate)
fun canEdit(p: Proj) = p.owner == me.id || role(p) in setOf("editor", "promoter")
fun tagged(i: In, tags: Set<String>, needs: List<Need>) = i.id in tags || needs.any { it.id in i.needs }
fun unread(u: U, eco: String?) = db.conversations.filter { it.eco == eco && u.id in it.members }.sumOf { it.unread[u.id] ?: 0 }
fun lastAt(c: Conv) = c.msgs.lastOrNull()?.created ?: c.created

/** Records a notification for [uid] (not for the acting user), one per user and target, newest kept. */
fun notify(uid: String?, type: String, ref: String, text: String) {
    val u = db.users.find { it.id == uid && it !== me } ?: return
    if ((type == "conversation" && !u.netN) || (type == "project" && !u.projN)) return
    db.notes.removeIf { it.user == u.id && it.type == type && it.ref == ref }
    db.notes += Note(nid(), u.id, type, ref, text, now())
}

fun ecosystem(e: Ecosystem, u: U? = null): Ecosystem = Ecosystem(id = e.id, title = e.title, description = e.description ?: "",
    image_url = abs(e.image_url), image_thumb_url = abs(e.image_thumb_url), background_image_url = abs(e.background_image_url),
    background_image_thumb_url = abs(e.background_image_thumb_url), legal_url = e.legal_url,
    entity_count = db.resources.count { it.eco == e.id && it.type == "organization" },
    projects_count = db.projects.count { it.eco == e.id }, groups_count = db.conversations.count { it.eco == e.id && it.group },
    user_enabled = e.user_enabled ?: true, channels_enabled = e.channels_enabled ?: true,
    resource_types = db.resource_types, unread_messages = u?.let { unread(it, e.id) } ?: 0)

fun usuario(u: U, full: Boolean = false): Usuario = Usuario(id = u.id, name = u.name, email = u.email, password = null,
    avatar_image_url = abs(u.avatar), avatar_image_thumb_url = abs(u.avatar), auth_token = if (full && u === me) u.token else null,
    has_resource = u.profile != null, ecosystem_data = if (full) ecosystem(eOf(u.eco), u) else null,
    profile_resource = db.resources.find { it.id == u.profile }?.let { recurso(it, false) },
    networking_badge_count = if (full) db.conversations.count { it.eco == u.eco && u.id in it.members && (it.unread[u.id] ?: 0) > 0 } else 0,
    is_ecosystem_validated = db.ecosystems.find { it.id == u.eco }?.user_enabled != false, has_multiple_ecosystems_available = db.ecosystems.size > 1,
    has_unread_messages_in_other_communities = full && db.conversations.any { it.eco != u.eco && u.id in it.members && (it.unread[u.id] ?: 0) > 0 })

fun activity(id: String?) = db.activities.find { it.id == id }?.let { a ->
    Activity(id = a.id, title = a.title, description = a.description, image_url = abs(a.image), image_thumb_url = abs(a.image),
        is_user_enabled = db.interests.any { it.activity == a.id && it.id in me.interests })
}

fun interest(i: In) = Interest(id = i.id, title = i.title, image_url = abs(i.image), image_thumb_url = abs(i.image),
    view_all_items_url = i.url, activity_data = activity(i.activity), is_user_enabled = i.id in me.interests)

fun recurso(r: Res, full: Boolean = true): Recurso = Recurso(id = r.id,
    type_data = ResourceType(r.type, db.resource_types.find { it.id == r.type }?.singular_title ?: r.type),
    name = r.name, description = r.description, url = r.url, share_url = "https://app.example/resources/${r.id}",
    is_verified = r.verified, available_attendance = r.type == "event", is_user_attendee = me.id in r.attendees,
    is_user_participating_challenge = me.id in r.participants, location = r.location, image_url = abs(r.image),
    image_thumb_url = abs(r.image), video_url = r.video, begins_at = r.begins, ends_at = r.ends,
    user_data = if (full) db.users.find { it.id == r.owner }?.let { usuario(it) } else null, offers = r.offers, needs = r.needs,
    related_resources = lst(full) { others("r:" + r.id, "r:").mapNotNull { (id, t) ->
        db.resources.find { it.id == id }?.let { RelatedResource(id, recurso(it, false), db.relationships.find { it.id == t }) } } },
    related_projects = lst(full) { others("r:" + r.id, "p:").mapNotNull { (id, t) ->
        db.projects.find { it.id == id }?.let { RelatedProject(id, project(it, false), db.relationships.find { it.id == t }) } } },
    created_at = r.created, attendance_url = null, is_mentor = r.mentor, files = files(r.files), activity_data = activity(r.activity))

fun task(t: T): Task = Task(id = t.id, title = t.title, rich_title = esc(t.title), type = t.type, is_checked = t.checked,
    file_url = abs(t.file), url = t.url, text = t.text, target_value = t.target, current_value = t.current,
    priority = t.priority ?: 0, tasked_to = db.users.find { it.id == t.to }?.let { usuario(it) }, date = t.date,
    is_date_past = t.date?.let(::past))

fun project(p: Proj, full: Boolean = true): Project = Project(id = p.id, name = p.name, description = p.description,
    type_data = db.project_types.find { it.id == p.type }, template_id = p.template, plan = p.plan, video_url = p.video,
    is_private = p.isPrivate, needs = p.needs,
    conversation_data = if (full) db.conversations.find { it.id == p.conv }?.let { conversation(it, false) } else null,
    is_user_owner = p.owner == me.id, is_user_editor = p.owner == me.id || role(p) == "editor",
    is_user_promoter = role(p) == "promoter",
    task_groups = lst(full) { p.groups.map { g -> TaskGroup(g.id, g.title, g.description ?: "", ArrayList(g.tasks.map(::task))) } },
    related_users = lst(full) { others("p:" + p.id, "u:").mapNotNull { (id, t) ->
        db.users.find { it.id == id }?.let { RelatedUser(usuario(it), db.user_relationships.find { it.id == t }) } } },
    related_resources = lst(full) { others("p:" + p.id, "r:").mapNotNull { (id, t) ->
        db.resources.find { it.id == id }?.let { RelatedResource(id, recurso(it, false), db.relationships.find { it.id == t }) } } },
    created_at = p.created, image_url = abs(p.image), image_thumb_url = abs(p.image), files = files(p.files),
    activity_data = activity(p.activity))

fun preview(m: Msg) = m.body?.takeIf { it.isNotBlank() } ?: m.file?.name ?: db.resources.find { it.id == m.resource }?.name ?: ""

fun conversation(c: Conv, full: Boolean = true): Conversation {
    val other = if (c.group) null else db.users.find { it !== me && it.id in c.members }
    val last = c.msgs.lastOrNull { !it.system }
    val said = c.msgs.filter { !it.system }
    return Conversation(id = c.id, is_favorite = me.id in c.fav, is_user_member = me.id in c.members,
        is_user_admin = c.members[me.id] == "admin", is_private = c.isPrivate, is_muted = me.id in c.muted,
        is_group_conversation = c.group, title = other?.name ?: c.title ?: "", description = c.description ?: "",
        image_url = abs(other?.avatar ?: c.image), image_thumb_url = abs(other?.avatar ?: c.image),
        unread_messages_count = c.unread[me.id] ?: 0, last_message = last?.let(::preview),
        last_message_created_at = last?.created ?: c.created, last_message_created_at_human = fmt(last?.created ?: c.created, "dd/MM/yyyy HH:mm"),
        users = lst(full) { c.members.mapNotNull { (id, t) -> db.users.find { it.id == id }?.let { ConversationUser(usuario(it), t) } } },
        resources = lst(full) { said.mapNotNull { m -> db.resources.find { it.id == m.resource } }.distinct().map { recurso(it, false) } },
        shared_links = lst(full) { said.flatMap { m ->
            Regex("https?://\\S+").findAll(m.body ?: "").map { x -> Link(url = x.value) }.toList() } },
        shared_files = lst(full) { files(said.mapNotNull { it.file }) }, created_at = c.created,
        related_project = if (full) db.projects.find { it.conv == c.id }?.let { project(it, false) } else null,
        users_editable = c.group && c.members[me.id] == "admin", activity_data = activity(c.activity))
}

val colors = listOf("#1F6FB2", "#C0392B", "#1E8449", "#7D3C98", "#CA6F1E", "#117A65", "#2C3E50", "#B7950B")
fun mensaje(m: Msg, c: Conv, deep: Boolean = true): Mensaje = Mensaje(id = m.id, is_system_message = m.system,
    reply_to_message_data = if (deep) c.msgs.find { it.id == m.reply }?.let { mensaje(it, c, false) } else null,
    user_data = db.users.find { it.id == m.user }?.let { usuario(it) }, color = colors[Math.floorMod(m.user.hashCode(), colors.size)],
    body = m.body, isPinned = m.pinned, resource_data = db.resources.find { it.id == m.resource }?.let { recurso(it, false) },
    file_data = m.file?.let { it.copy(url = abs(it.url)) }, created_at = m.created, is_read = m.user == me.id || me.id in m.readBy)

/** The payload of a notification; feed, notification and activity items put theirs in the slot of its class. */
fun item(n: Note): Any? = when (n.type) {
    "conversation" -> db.conversations.find { it.id == n.ref }?.let { conversation(it) }
    "resource" -> db.resources.find { it.id == n.ref }?.let { recurso(it) }
    "project" -> db.projects.find { it.id == n.ref }?.let { project(it) }
    else -> db.interests.find { it.id == n.ref }?.let { interest(it) }
}
fun notification(n: Note) = item(n)?.let { x ->
    NotificationFeed(id = n.id, active = !n.seen, text = n.text, updated_at = fmt(n.at), type = n.type, conversation_data = x as? Conversation,
        resource_data = x as? Recurso, project_data = x as? Project, interest_data = x as? Interest) }
fun feed(type: String, x: Any, why: String, at: Long) = Feed(type = type, conversation_data = x as? Conversation,
    resource_data = x as? Recurso, project_data = x as? Project, interest_data = x as? Interest, activity_data = x as? Activity,
    reason_description = why, date = fmt(at))
fun activityItem(type: String, x: Any) = ActivityItem(item_type = type, conversation_data = x as? Conversation,
    project_data = x as? Project, resource_data = x as? Recurso, interest_data = x as? Interest)

/** Home feed, built from what the current user's ecosystem holds. */
fun feedSections(): List<FeedSection> {
    val name = { id: String -> db.users.find { it.id == id }?.name ?: "" }
    val convs = db.conversations.filter { it.eco == me.eco && me.id in it.members }.sortedByDescending(::lastAt).take(3).map { c ->
        feed("conversation", conversation(c), c.msgs.lastOrNull { !it.system }?.let { "<b>${esc(name(it.user))}</b>: ${esc(preview(it))}" }
            ?: "Nueva conversación", lastAt(c)) }
    val projs = db.projects.asReversed().filter { it.eco == me.eco && visible(it) }.take(3).map {
        feed("project", project(it), "Proyecto de <b>${esc(name(it.owner))}</b>", it.created) }
    val res = db.resources.asReversed().filter { it.eco == me.eco }.take(3).map {
        feed("resource", recurso(it), "Publicado por <b>${esc(name(it.owner))}</b>", it.created) }
    val ints = db.interests.filter { it.eco == me.eco && it.id in me.interests }.take(3).map {
        feed("interest", interest(it), "Estás suscrito a este canal", now()) }
    val acts = db.activities.filter { it.eco == me.eco }.take(3).map { feed("activity", activity(it.id)!!, esc(it.description), now()) }
    return listOf(FeedSection("Conversaciones", "networking", ArrayList(convs)), FeedSection("Proyectos", "projects", ArrayList(projs)),
        FeedSection("Red", "network", ArrayList(res)), FeedSection("Canales", "interests", ArrayList(ints)),
        FeedSection("Actividades", "activities", ArrayList(acts))).filter { it.items!!.isNotEmpty() }
}

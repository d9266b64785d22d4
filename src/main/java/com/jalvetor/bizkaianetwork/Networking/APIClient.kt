/*
 * Turns each call a screen makes into one asynchronous Retrofit request. A wrapper method builds
 * the Call from APIClientEndpointsInterface, and enq queues it. The reply or the error then comes
 * back through a method reference such as l::onFetched. The endpoint service and its OkHttpClient
 * live in a companion map keyed by base URL, so every APIClient built for the same URL shares
 * them, and creating one per screen costs only a map lookup. Most String? arguments are forced
 * with !!, so a null id throws NullPointerException in the calling thread before anything is
 * queued, and the listener never hears of it. Methods built on userId() need Globals.usuario, with
 * its id, to be set first.
 */
package com.jalvetor.bizkaianetwork.Networking

import android.content.Context
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Story
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.*
import com.jalvetor.bizkaianetwork.R

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Wraps APIClientEndpointsInterface: each method enqueues one call and hands the reply (or the
 * failure) to the listener, on the main thread. The base URL is the string resource api_url (the
 * system property api_url, where set, points it elsewhere on this machine); every
 * request carries the headers "Authorization: <Globals.authToken>", "Device-Identifier:
 * <Globals.deviceId>" and "Push-Token: <Globals.token>", each when set.
 */
class APIClient(context: Context) {

    /**
     * Kept in the companion so the cache outlives each APIClient instance and is shared by all of
     * them.
     */
    companion object {
        /**
         * One service per base URL. No entry is ever removed, so a different URL adds a second
         * entry rather than replacing the first.
         */
        private val services = HashMap<String, APIClientEndpointsInterface>()
    }

    /**
     * The system property wins when it is set; otherwise the resource string is used. Retrofit's
     * baseUrl rejects a URL whose path does not end in '/', so a value with a path needs the
     * trailing slash.
     */
    private val api = (System.getProperty("api_url") ?: context.getString(R.string.api_url)).let { url ->
        services.getOrPut(url) {
            // The interceptor reads Globals on every request, not once when the client is built. A
            // login or logout therefore shows in the headers of the next request even though the
            // cached client is reused.
            val http = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // header() replaces any header of the same name already on the request. A null
                // Globals value leaves the request as the endpoint built it.
                Globals.authToken?.let { request.header("Authorization", it) }
                Globals.deviceId?.let { request.header("Device-Identifier", it) }
                Globals.token?.let { request.header("Push-Token", it) }
                chain.proceed(request.build())
            }.build()
            // Gson turns JSON bodies into the model types each endpoint declares (RootObject,
            // RootArray) and turns the request objects into JSON.
            Retrofit.Builder().baseUrl(url).client(http).addConverterFactory(GsonConverterFactory.create())
                .build().create(APIClientEndpointsInterface::class.java)
        }
    }

    /**
     * Adapts Retrofit's two-method Callback to one two-argument function, of whose arguments
     * exactly one is non-null. The Call is not returned, so only methods that return it themselves
     * can be cancelled; a Call can be enqueued only once.
     */
    private fun <T> enq(call: Call<T>, listener: (Response<T>?, Throwable?) -> Unit) =
        call.enqueue(object : Callback<T> {
            // Every HTTP reply lands here, error statuses included, so a listener tells success
            // from failure by response.code() or isSuccessful.
            override fun onResponse(call: Call<T>, response: Response<T>) = listener(response, null)
            // Reached when there is no usable reply: a network or I/O error, a body Gson cannot
            // convert, or a cancelled call.
            override fun onFailure(call: Call<T>, t: Throwable) = listener(null, t)
        })

    /**
     * The stored user's id. It throws NullPointerException when Globals.usuario or its id is null,
     * and that happens while the call is being built, so nothing is sent.
     */
    private fun userId() = Globals.usuario!!.id!!

    // Session and user
    fun loginAttempt(post: UsuarioPost?, l: LoginInterface) = enq(api.login(post!!), l::onLoginAttempt)
    /**
     * email is passed on as it is, without the !! that the id arguments get.
     */
    fun lostPassword(email: String?, l: ApiResponseInterface) = enq(api.lostPassword(email), l::onFetched)
    fun nuevoUsuario(post: RegisterUserPost?, l: UsuarioInterface) = enq(api.newUser(post!!), l::onFetched)
    /**
     * The user id comes from the caller, not from userId(), so this call does not need
     * Globals.usuario to be set.
     */
    fun nuevoRecursoUsuario(id: String?, post: SignupResourcePost?, l: UsuarioInterface) = enq(api.newUserResource(id!!, post!!), l::onFetched)
    fun fetchUserData(id: String?, l: UsuarioInterface) = enq(api.getUserData(id!!), l::onFetched)
    fun editarUsuario(id: String?, post: EditUserPost?, l: UsuarioInterface) = enq(api.editUser(id!!, post!!), l::onFetched)
    /**
     * The user-image calls always target userId(), never an id argument, unlike editarUsuario
     * above.
     */
    fun actualizarImagenUsuario(post: ImagePost?, l: UsuarioInterface) = enq(api.updateUserImage(userId(), post!!), l::onFetched)
    fun eliminarImagenUsuario(l: UsuarioInterface) = enq(api.deleteUserImage(userId()), l::onFetched)
    /**
     * The cast only widens the type argument to the nullable form UsuariosInterface expects;
     * generics are erased, so it does nothing at run time. The Call is also returned, so the
     * caller can cancel an outdated search, and the cancellation reaches the listener as a
     * failure.
     */
    @Suppress("UNCHECKED_CAST")
    fun fetchUsuarios(query: String?, l: UsuariosInterface): Call<Usuario.RootArray> =
        api.searchUsuarios(query).also { enq(it as Call<Usuario.RootArray?>, l::onFetched) }
    /**
     * Reading preferences takes an explicit id, while setPreferencias below always writes those of
     * userId().
     */
    fun fetchPreferencias(id: String?, l: PreferenciasInterface) = enq(api.getPreferences(id!!), l::onFetched)
    fun setPreferencias(post: PreferencePost?, l: PreferenciasPostInterface) = enq(api.setPreferences(userId(), post!!), l::onFetched)

    // Ecosystems
    fun fetchEcosistemasRegistro(l: EcosystemsInterface) = enq(api.ecosystemsSignUp(), l::onFetched)
    /**
     * Both ecosystem lists are for the stored user, through userId(); fetchEcosistemasRegistro
     * above takes no user at all.
     */
    fun fetchEcosistemas(l: EcosystemsInterface) = enq(api.getEcosystems(userId()), l::onFetched)
    fun fetchOtrosEcosistemas(l: EcosystemsInterface) = enq(api.getOtherEcosystems(userId()), l::onFetched)
    fun cambiarEcosistema(id: String?, l: EcosystemInterface) = enq(api.setEcosystem(id!!), l::onFetched)
    fun suscribirseEcosistema(id: String?, l: EcosystemInterface) = enq(api.setOtherEcosystem(id!!), l::onFetched)

    // Catalogues
    fun fetchGroupedLocations(l: GroupedLocationsInterface) = enq(api.groupedLocations(), l::onFetched)
    /**
     * Both filters are nullable and are passed through unchanged.
     */
    fun fetchGroupedNeeds(ecosystem: String?, resourceType: String?, l: GroupedNeedsInterface) = enq(api.getGroupedNeeds(ecosystem, resourceType), l::onFetched)
    fun fetchInterests(l: InterestsInterface) = enq(api.interests(), l::onFetched)
    fun fetchPlans(l: PlansInterface) = enq(api.plans(), l::onFetched)
    fun fetchProjectTypes(l: ProyectTypesInterface) = enq(api.projectTypes(), l::onFetched)
    fun fetchRelationships(l: RelationshipInterface) = enq(api.relationships(), l::onFetched)
    fun fetchUsersRelationship(l: UsersRelationshipInterface) = enq(api.usersRelationship(), l::onFetched)

    // Interests
    fun fetchUserChannels(id: String?, l: UserChannelInterface) = enq(api.getUserChannels(id!!), l::onFetched)
    fun editUserInterests(id: String?, post: EditInterestPost?, l: InterestsInterface) = enq(api.editInterests(id!!, post!!), l::onFetched)
    fun setInterestSubscription(id: String?, l: InterestInterface) = enq(api.setInterestSubscription(id!!), l::onFetched)
    /**
     * The interest reads take the interest id and feed the same listener types as the general
     * lists, such as RecursosInterface and ProjectsInterface.
     */
    fun interesConversaciones(id: String?, l: ConversacionesInterface) = enq(api.interestConversations(id!!), l::onFetched)
    fun interesRecursos(id: String?, l: RecursosInterface) = enq(api.interestResources(id!!), l::onFetched)
    fun interesProyectosNeeds(id: String?, l: ProjectsInterface) = enq(api.interestNeedProjects(id!!), l::onFetched)
    fun interesActions(id: String?, l: ActionsInterface) = enq(api.interestActions(id!!), l::onFetched)

    // Resources
    fun fetchRecursos(query: String?, scope: String?, soloMios: Boolean?, page: Int, limit: Int, l: RecursosInterface) =
        enq(api.getResources(query, scope, soloMios, page, limit), l::onFetched)
    fun fetchUserResources(id: String?, l: RecursosInterface) = enq(api.getUserResources(id!!), l::onFetched)
    fun fetchRecurso(id: String?, l: RecursoInterface) = enq(api.getResource(id!!), l::onFetched)
    fun nuevoRecurso(post: ResourcePost?, l: RecursoInterface) = enq(api.setResource(post!!), l::onFetched)
    fun editarRecurso(id: String?, post: ResourceEditPost?, l: RecursoInterface) = enq(api.editResource(id!!, post!!), l::onFetched)
    fun eliminarRecurso(id: String?, l: RecursoInterface) = enq(api.deleteResource(id!!), l::onFetched)
    fun actualizarImagenRecurso(id: String?, post: ImagePost?, l: RecursoInterface) = enq(api.updateResourceImage(id!!, post!!), l::onFetched)
    fun eliminarImagenRecurso(id: String?, l: RecursoInterface) = enq(api.deleteResourceImage(id!!), l::onFetched)
    /**
     * tipo is required along with the resource id; both are forced non-null.
     */
    fun asistirRecurso(id: String?, tipo: String?, l: RecursoInterface) = enq(api.asistirResource(id!!, tipo!!), l::onFetched)
    fun recursoCrearRelacionOtroProyecto(id: String?, post: RecursoRelacionOtroProyectoPost?, l: RecursoInterface) =
        enq(api.createResourceRelatedProject(id!!, post!!), l::onFetched)
    fun recursoCrearRelacionOtroRecurso(id: String?, post: RecursoRelacionOtroRecursoPost?, l: RecursoInterface) =
        enq(api.createResourceRelatedResource(id!!, post!!), l::onFetched)
    fun recursoEliminarRelacionOtroProyecto(id: String?, proyectoId: String?, l: RecursoInterface) =
        enq(api.deleteResourceRelatedProject(id!!, proyectoId!!), l::onFetched)
    fun recursoEliminarRelacionOtroRecurso(id: String?, recursoId: String?, l: RecursoInterface) =
        enq(api.deleteResourceRelatedResource(id!!, recursoId!!), l::onFetched)

    // Projects
    fun fetchProjects(query: String?, scope: String?, page: Int, limit: Int, l: ProjectsInterface) = enq(api.getProjets(query, scope, page, limit), l::onFetched)
    /**
     * Only id is required; the order and the four filter strings are passed through as given, null
     * included.
     */
    fun fetchUserProjets(id: String?, order: String?, createdByMe: String?, withTasksForMe: String?, privado: String?, archived: String?, l: ProjectsInterface) =
        enq(api.getUserProjets(id!!, order, createdByMe, withTasksForMe, privado, archived), l::onFetched)
    fun fetchProject(id: String?, l: ProjectInterface) = enq(api.getProject(id!!), l::onFetched)
    fun nuevoProyecto(post: ProjectPost?, l: ProjectInterface) = enq(api.setProject(post!!), l::onFetched)
    fun editarProyecto(id: String?, post: ProjectEditPost?, l: ProjectInterface) = enq(api.editProject(id!!, post!!), l::onFetched)
    fun eliminarProyecto(id: String?, l: ProjectInterface) = enq(api.deleteProject(id!!), l::onFetched)
    fun actualizarImagenProyecto(id: String?, post: ImagePost?, l: ProjectInterface) = enq(api.updateProjectImage(id!!, post!!), l::onFetched)
    fun eliminarImagenProyecto(id: String?, l: ProjectInterface) = enq(api.deleteProjectImage(id!!), l::onFetched)
    fun proyectoCreateFromTemplate(id: String?, l: ProjectInterface) = enq(api.projectCreteFromTemplate(id!!), l::onFetched)
    fun proyectoCrearRelacionOtroRecurso(id: String?, post: ProyectoRelacionOtroRecursoPost?, l: ProjectInterface) =
        enq(api.createProjectRelatedResource(id!!, post!!), l::onFetched)
    fun proyectoCrearRelacionOtroUsuario(id: String?, post: ProyectoRelacionOtroUsuarioPost?, l: ProjectInterface) =
        enq(api.createProjectRelatedUser(id!!, post!!), l::onFetched)
    fun proyectoEliminarRelacionOtroRecurso(id: String?, recursoId: String?, l: ProjectInterface) =
        enq(api.deleteProjectRelatedResource(id!!, recursoId!!), l::onFetched)
    fun proyectoEliminarRelacionOtroUsuario(id: String?, usuarioId: String?, l: ProjectInterface) =
        enq(api.deleteProjectRelatedUser(id!!, usuarioId!!), l::onFetched)
    fun proyectoEditarConversacion(id: String?, post: ProjectEditConversationPost?, l: ProjectInterface) =
        enq(api.editProjectConversation(id!!, post!!), l::onFetched)
    fun proyectoEliminarConversacion(id: String?, l: ProjectInterface) = enq(api.deleteProjectConversation(id!!), l::onFetched)

    // Plan: task groups and tasks
    fun nuevoGrupoTareas(id: String?, post: GrupoTareasPost?, l: ProjectInterface) = enq(api.newTaskGroup(id!!, post!!), l::onFetched)
    /**
     * Every task-group and task call takes the project id first, then the group or task id. Each
     * reports a whole Project.RootObject through ProjectInterface.
     */
    fun editarTareaGrupo(id: String?, grupoId: String?, post: GrupoTareasPost?, l: ProjectInterface) = enq(api.editTaskGroup(id!!, grupoId!!, post!!), l::onFetched)
    fun borrarGrupoTareas(id: String?, grupoId: String?, l: ProjectInterface) = enq(api.deleteTaskGroup(id!!, grupoId!!), l::onFetched)
    fun nuevaTarea(id: String?, grupoId: String?, post: TareaPost?, l: ProjectInterface) = enq(api.newTask(id!!, grupoId!!, post!!), l::onFetched)
    fun editarTarea(id: String?, tareaId: String?, post: TareaPost?, l: ProjectInterface) = enq(api.editTask(id!!, tareaId!!, post!!), l::onFetched)
    fun borrarTarea(id: String?, tareaId: String?, l: ProjectInterface) = enq(api.deleteTask(id!!, tareaId!!), l::onFetched)
    /**
     * action is forced non-null and forwarded next to the task id.
     */
    fun planRegularCheck(id: String?, tareaId: String?, action: String?, l: ProjectInterface) = enq(api.checkRegularPlan(id!!, tareaId!!, action!!), l::onFetched)
    fun setplanTexto(id: String?, tareaId: String?, post: TextoPlanPost?, l: ProjectInterface) = enq(api.setTextPlan(id!!, tareaId!!, post!!), l::onFetched)
    fun eliminarplanTexto(id: String?, tareaId: String?, l: ProjectInterface) = enq(api.deleteTextPlan(id!!, tareaId!!), l::onFetched)
    fun planIndicador(id: String?, tareaId: String?, post: IndicatorPlanPost?, l: ProjectInterface) = enq(api.setIndicatorPlan(id!!, tareaId!!, post!!), l::onFetched)
    fun setplanEnlace(id: String?, tareaId: String?, post: EnlacePlanPost?, l: ProjectInterface) = enq(api.setLinkPlan(id!!, tareaId!!, post!!), l::onFetched)
    fun eliminarplanEnlace(id: String?, tareaId: String?, l: ProjectInterface) = enq(api.deleteLinkPlan(id!!, tareaId!!), l::onFetched)
    fun subirPlanArchivo(id: String?, tareaId: String?, post: FilePost?, l: ProjectInterface) = enq(api.uploadFilePlan(id!!, tareaId!!, post!!), l::onFetched)
    fun eliminarPlanArchivo(id: String?, tareaId: String?, l: ProjectInterface) = enq(api.deleteFilePlan(id!!, tareaId!!), l::onFetched)

    // Conversations and messages
    fun fetchConversaciones(id: String?, type: String?, page: Int, limit: Int, l: ConversacionesInterface) = enq(api.getConversaciones(id!!, type, page, limit), l::onFetched)
    /**
     * Returns its Call like fetchUsuarios, so the caller can cancel it; here no cast is written.
     */
    fun searchConversations(query: String?, l: ConversacionesInterface): Call<Conversation.RootArray> =
        api.searchConversaciones(query).also { enq(it, l::onFetched) }
    fun fetchConversacion(id: String?, l: ConversacionInterface) = enq(api.getConversacion(id!!), l::onFetched)
    /**
     * Creates the conversation under userId() and answers through onConversacionEnviada rather
     * than onFetched.
     */
    fun nuevaConversacion(post: ConversacionPost?, l: ConversationPostInterface) = enq(api.setConversacion(userId(), post!!), l::onConversacionEnviada)
    fun editConversacion(id: String?, post: ConversacionPost?, l: ConversacionInterface) = enq(api.editConversacion(id!!, post!!), l::onFetched)
    fun setConversationActions(id: String?, action: String?, l: ConversacionInterface) = enq(api.conversationActions(id!!, action!!), l::onFetched)
    fun setAdministradores(id: String?, post: UsuarioConversacionPost?, l: ConversacionInterface) = enq(api.setAdminUsers(id!!, post!!), l::onFetched)
    /**
     * Mind the order: the wrapper takes param before id but passes id first to setUsers.
     */
    fun setUsers(param: String?, id: String?, post: UsuarioConversacionPost?, l: ConversacionInterface) = enq(api.setUsers(id!!, param!!, post!!), l::onFetched)
    fun actualizarImagenConversacion(id: String?, post: ImagePost?, l: ConversacionInterface) = enq(api.updateConversationImage(id!!, post!!), l::onFetched)
    fun eliminarImagenConversacion(id: String?, l: ConversacionInterface) = enq(api.deleteConversationImage(id!!), l::onFetched)
    // The screen shows one page, newest first (it reverses the list): the latest 50 messages.
    fun fetchMensajes(id: String?, l: MensajesInterface) = enq(api.getMensajes(id!!, 50, 1), l::onFetched)
    /**
     * Replies through onMensajeEnviado, the only method of MensajesPostInterface.
     */
    fun enviarMensaje(id: String?, post: MensajePost?, l: MensajesPostInterface) = enq(api.setMensaje(id!!, post!!), l::onMensajeEnviado)

    // Home: feed, stories, activities, notifications
    fun fetchUserFeeds(id: String?, l: FeedSectionsInterface) = enq(api.getFeeds(id!!), l::onFetched)
    /**
     * The same erased widening cast as fetchUsuarios, here to StoriesInterface's
     * Response<Story.RootArray?>?; the Call is not returned.
     */
    @Suppress("UNCHECKED_CAST")
    fun fetchStories(id: String?, l: StoriesInterface) = enq(api.getStories(id!!) as Call<Story.RootArray?>, l::onFetched)
    fun fetchActivites(id: String?, l: ActivitiesInterface) = enq(api.getActivities(id!!), l::onFetched)
    fun fetchActivityItems(id: String?, l: ActivityItemsInterface) = enq(api.getActivityItems(id!!), l::onFetched)
    fun fetchUserNotifications(id: String?, l: NotificationFeedsInterface) = enq(api.getNotifications(id!!), l::onFetched)
    /**
     * Sends a task-group order for project id and reports through ProjectInterface, like the plan
     * calls.
     */
    fun ordenarGrupoTareas(id: String?, post: OrdenarGrupoTareasPost?, l: ProjectInterface) = enq(api.taskGroupOrder(id!!, post!!), l::onFetched)
}

/*
 * Declares the app's REST API as Retrofit endpoints. Each method pairs an HTTP verb and a path
 * under /api with a Call that decodes the response body into a model RootObject (one item) or
 * RootArray (a list). Nothing is sent until the caller executes or enqueues the returned Call, and
 * a Call instance can run only once, so repeat requests need a new call or clone(). Path arguments
 * fill the {placeholders}, Query arguments become URL parameters, and Body objects are serialized
 * by whatever converter the Retrofit instance was built with. Many state changes, including
 * deletions and plan task actions, go out as GET requests to action paths.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.APIResponse
import com.jalvetor.bizkaianetwork.Model.Action
import com.jalvetor.bizkaianetwork.Model.ActivityItemSection
import com.jalvetor.bizkaianetwork.Model.ActivitySection
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Ecosystem
import com.jalvetor.bizkaianetwork.Model.FeedSection
import com.jalvetor.bizkaianetwork.Model.GroupedLocation
import com.jalvetor.bizkaianetwork.Model.GroupedNeed
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Location
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Model.NotificationFeed
import com.jalvetor.bizkaianetwork.Model.Plan
import com.jalvetor.bizkaianetwork.Model.Preference
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.ProjectType
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.Relationship
import com.jalvetor.bizkaianetwork.Model.Story
import com.jalvetor.bizkaianetwork.Model.UserChannel
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.ArchivoPlanPost
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.EditInterestPost
import com.jalvetor.bizkaianetwork.ModelPost.EditUserPost
import com.jalvetor.bizkaianetwork.ModelPost.EnlacePlanPost
import com.jalvetor.bizkaianetwork.ModelPost.FilePost
import com.jalvetor.bizkaianetwork.ModelPost.GrupoTareasPost
import com.jalvetor.bizkaianetwork.ModelPost.ImagePost
import com.jalvetor.bizkaianetwork.ModelPost.IndicatorPlanPost
import com.jalvetor.bizkaianetwork.ModelPost.MensajePost
import com.jalvetor.bizkaianetwork.ModelPost.OrdenarGrupoTareasPost
import com.jalvetor.bizkaianetwork.ModelPost.PreferencePost
import com.jalvetor.bizkaianetwork.ModelPost.ProjectEditConversationPost
import com.jalvetor.bizkaianetwork.ModelPost.ProjectEditPost
import com.jalvetor.bizkaianetwork.ModelPost.ProjectPost
import com.jalvetor.bizkaianetwork.ModelPost.ProyectoRelacionOtroRecursoPost
import com.jalvetor.bizkaianetwork.ModelPost.ProyectoRelacionOtroUsuarioPost
import com.jalvetor.bizkaianetwork.ModelPost.RecursoRelacionOtroProyectoPost
import com.jalvetor.bizkaianetwork.ModelPost.RecursoRelacionOtroRecursoPost
import com.jalvetor.bizkaianetwork.ModelPost.RegisterUserPost
import com.jalvetor.bizkaianetwork.ModelPost.ResourceEditPost
import com.jalvetor.bizkaianetwork.ModelPost.ResourcePost
import com.jalvetor.bizkaianetwork.ModelPost.SignupResourcePost
import com.jalvetor.bizkaianetwork.ModelPost.TareaPost
import com.jalvetor.bizkaianetwork.ModelPost.TextoPlanPost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioPost

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface APIClientEndpointsInterface {

    @GET("/api/grouped_locations")
    fun groupedLocations(): Call<GroupedLocation.RootArray>

    @GET("/api/locations")
    fun locations(): Call<Location.RootArray>

    @GET("/api/needs")
    fun needs(): Call<Need.RootArray>

    @GET("/api/interests")
    fun interests(): Call<Interest.RootArray>

    @GET("/api/plans")
    fun plans(): Call<Plan.RootArray>

    /**
     * Sends exactly the same request as interestProjects below, and both decode into a Project
     * list, so either method can serve callers of this path.
     */
    @GET("/api/interests/{id}/projects")
    fun interestNeedProjects(@Path("id")id:String): Call<Project.RootArray>

    /**
     * A null query is left out of the URL entirely, so the request becomes plain
     * /api/conversations rather than carrying an empty parameter.
     */
    @GET("/api/conversations")
    fun searchConversaciones(@Query("query") query:String?): Call<Conversation.RootArray>

    @GET("/api/interests/{id}/conversations")
    fun interestConversations(@Path("id")id:String): Call<Conversation.RootArray>

    @GET("/api/interests/{id}/resources")
    fun interestResources(@Path("id")id:String): Call<Recurso.RootArray>

    @GET("/api/interests/{id}/projects")
    fun interestProjects(@Path("id")id:String): Call<Project.RootArray>

    @GET("/api/interests/{id}/actions")
    fun interestActions(@Path("id")id:String): Call<Action.RootArray>

    @GET("/api/interests/{id}/entities")
    fun interestEntities(@Path("id")id:String): Call<Recurso.RootArray>

    /**
     * Posts the credentials object as the request body and decodes the answer as the logged-in
     * user wrapped in Usuario.RootObject.
     */
    @POST("/api/users/app_login")
    fun login(@Body usuario: UsuarioPost): Call<Usuario.RootObject>

    /**
     * Password recovery is a GET with the email in the query string; with a null email the
     * parameter is dropped and only the bare path is requested.
     */
    @GET("/api/users/recover-password")
    fun lostPassword(@Query("email") email:String?): Call<APIResponse.RootObject>

    @POST("/api/user")
    fun newUser(@Body registerUserPost: RegisterUserPost): Call<Usuario.RootObject>

    /**
     * Targets the user given in the path and posts the signup resource for it, decoding the user
     * wrapper rather than a resource.
     */
    @POST("/api/user/{user_id}/resource")
    fun newUserResource(@Path("user_id")user_id:String,
                        @Body signupResourcePost: SignupResourcePost
    ): Call<Usuario.RootObject>

    /**
     * The answer is decoded with PreferencePost.RootObject, the request model's wrapper, while
     * getPreferences further down reads Preference.RootObject for the same user.
     */
    @POST("/api/users/{user_id}/preferences")
    fun setPreferences(@Path("user_id")user_id:String,
                       @Body preferencePost: PreferencePost): Call<PreferencePost.RootObject>


    @POST("/api/resources")
    fun setResource(@Body resourcePost: ResourcePost): Call<Recurso.RootObject>

    @GET("/api/ecosystems")
    fun ecosystemsSignUp(): Call<Ecosystem.RootArray>

    @POST("/api/projects")
    fun setProject(@Body projectPost: ProjectPost): Call<Project.RootObject>

    /**
     * page and limit are non-null Ints and are always sent, while null query or scope values are
     * skipped: getProjets("bilbao", null, 2, 20) requests
     * /api/projects?query=bilbao&page=2&limit=20.
     */
    @GET("/api/projects")
    fun getProjets(@Query("query") query:String?, @Query("scope") scope:String?,
                   @Query("page") page:Int,
                   @Query("limit") limit:Int): Call<Project.RootArray>

    /**
     * restrict_to_user is a nullable Boolean; true or false is written into the URL as text, and
     * null drops the parameter so the filter is not sent at all.
     */
    @GET("/api/resources")
    fun getResources(@Query("query") query:String?, @Query("scope") scope:String?,
                     @Query("restrict_to_user") restrict_to_user:Boolean?,
                     @Query("page") page:Int,
                     @Query("limit") limit:Int): Call<Recurso.RootArray>

    @GET("/api/resources/{resource_id}")
    fun getResource(@Path("resource_id")resource_id:String): Call<Recurso.RootObject>

    @GET("/api//users/{id}/activities")
    fun getActivities(@Path("id")user_id:String): Call<ActivitySection.RootArray>

    @GET("/api/activities/{id}/items")
    fun getActivityItems(@Path("id")activity_id:String): Call<ActivityItemSection.RootArray>

    /**
     * Both filters are optional, and any null one is omitted, so calling with two nulls requests
     * the unfiltered /api/grouped_needs.
     */
    @GET("/api/grouped_needs")
    fun getGroupedNeeds(@Query("ecosystem") ecosystem:String?,
                        @Query("resource_type") resource_type:String?
    ): Call<GroupedNeed.RootArray>

    @GET("/api/projects/{id}")
    fun getProject(@Path("id")project_id:String): Call<Project.RootObject>

    @GET("/api/users/{user_id}/ecosystems")
    fun getEcosystems(@Path("user_id")user_id:String): Call<Ecosystem.RootArray>

    /**
     * Switching and subscribing both POST with no request body; the ecosystem is identified only
     * by the id in the path.
     */
    @POST("/api/ecosystems/{id_ecosystem}/switch")
    fun setEcosystem(@Path("id_ecosystem")id_ecosystem:String): Call<Ecosystem.RootObject>

    @POST("/api/ecosystems/{id_ecosystem}/subscribe")
    fun setOtherEcosystem(@Path("id_ecosystem")id_ecosystem:String): Call<Ecosystem.RootObject>

    @GET("/api/users/{user_id}/available_ecosystems")
    fun getOtherEcosystems(@Path("user_id")user_id:String): Call<Ecosystem.RootArray>

    @GET("/api/users/{user_id}")
    fun getUserData(@Path("user_id")user_id:String): Call<Usuario.RootObject>

    @GET("/api/users/{user_id}/stories")
    fun getStories(@Path("user_id")user_id:String): Call<Story.RootArray>

    @GET("/api/users/{user_id}/feed")
    fun getFeeds(@Path("user_id")user_id:String): Call<FeedSection.RootArray>

    @GET("/api/users_search")
    fun searchUsuarios(@Query("query") query:String?): Call<Usuario.RootArray>


    @GET("/api/users/{user_id}/interests")
    fun getUserInterests(@Path("user_id")user_id:String,
                         @Query("allow_dummy")allow_dummy: Boolean?
    ): Call<Interest.RootArray>

    /**
     * Same GET path as getUserInterests but without allow_dummy, and the same response is decoded
     * into UserChannel items instead of Interest items.
     */
    @GET("/api/users/{user_id}/interests")
    fun getUserChannels(@Path("user_id")user_id:String): Call<UserChannel.RootArray>

    /**
     * Posts to the path that getUserInterests reads and decodes the resulting interest list.
     */
    @POST("/api/users/{user_id}/interests")
    fun editInterests(@Path("user_id")user_id:String,
                      @Body editInterestPost: EditInterestPost
    ): Call<Interest.RootArray>

    /**
     * All five filters are nullable Strings rather than Booleans, so callers pass the exact text
     * to send, and any null filter is omitted. The Kotlin parameter privado fills the 'private'
     * query key.
     */
    @GET("/api/users/{user_id}/projects")
    fun getUserProjets(@Path("user_id")user_id:String, @Query("order") order:String?,
                       @Query("created_by_me") created_by_me:String?,
                       @Query("with_tasks_for_me") with_tasks_for_me:String?,
                       @Query("private") privado:String?,
                       @Query("archived") archived:String?
    ): Call<Project.RootArray>

    @GET("/api/users/{user_id}/resources")
    fun getUserResources(@Path("user_id")user_id:String
    ): Call<Recurso.RootArray>

    @GET("/api/users/{user_id}/preferences")
    fun getPreferences(@Path("user_id")user_id:String): Call<Preference.RootObject>

    @GET("/api/userrelationships")
    fun usersRelationship(): Call<Relationship.RootArray>

    @GET("/api/projecttypes")
    fun projectTypes(): Call<ProjectType.RootArray>

    @GET("/api/relationshiptypes")
    fun relationships(): Call<Relationship.RootArray>

    /**
     * limit comes before page here, the reverse of getProjets and getConversaciones, so positional
     * calls must follow this order or the two values are swapped.
     */
    @GET("/api/conversations/{conversation_id}/messages")
    fun getMensajes(@Path("conversation_id")conversation_id:String,
                    @Query("limit") limit:Int,
                    @Query("page") page:Int
    ): Call<Mensaje.RootArray>

    @POST("/api/conversations/{conversation_id}/messages")
    fun setMensaje(@Path("conversation_id")conversation_id:String,
                   @Body mensajePost: MensajePost
    ): Call<Mensaje.RootObject>

    @GET("/api/conversations/{conversation_id}")
    fun getConversacion(@Path("conversation_id")conversation_id:String): Call<Conversation.RootObject>

    @GET("/api//interests/{id}/toggle_subscription")
    fun setInterestSubscription(@Path("id")id:String): Call<Interest.RootObject>

    /**
     * The action segment is chosen by the caller. Retrofit URL-encodes Path values by default, so
     * an action containing '/' arrives as %2F instead of adding another path level.
     */
    @GET("/api/conversations/{conversation_id}/{action}")
    fun conversationActions(@Path("conversation_id")conversation_id:String,
                            @Path("action")action:String): Call<Conversation.RootObject>

    @POST("/api/conversations/{conversation_id}")
    fun editConversacion(@Path("conversation_id")conversation_id:String,
                         @Body conversacionPost: ConversacionPost
    ): Call<Conversation.RootObject>

    /**
     * setUsers below fills only one segment through param, so this two-segment admins/update path
     * has its own declaration.
     */
    @POST("/api/conversations/{conversation_id}/users/admins/update")
    fun setAdminUsers(@Path("conversation_id")conversation_id:String,
                      @Body usuarioConversacionPost: UsuarioConversacionPost
    ): Call<Conversation.RootObject>

    @POST("/api/conversations/{conversation_id}/users/{param}")
    fun setUsers(@Path("conversation_id")conversation_id:String,
                 @Path("param")param:String,
                 @Body usuarioConversacionPost: UsuarioConversacionPost
    ): Call<Conversation.RootObject>

    /**
     * Creates a conversation under the user's path using ConversacionPost, the same body type that
     * editConversacion sends for an existing one.
     */
    @POST("/api/users/{user_id}/conversations")
    fun setConversacion(@Path("user_id")user_id:String,
                        @Body conversacionPost: ConversacionPost
    ): Call<Conversation.RootObject>

    /**
     * type is optional and dropped when null; page and limit are always sent, for example page 1
     * and limit 20 gives ?page=1&limit=20 with or without type.
     */
    @GET("/api/users/{user_id}/conversations")
    fun getConversaciones(@Path("user_id")user_id:String,
                          @Query("type") type:String?,
                          @Query("page") page:Int,
                          @Query("limit") limit:Int
    ): Call<Conversation.RootArray>

    /**
     * page=1 and limit=15 are fixed in the template, so for user 42 every call requests
     * /api/users/42/notifications?page=1&limit=15 and no other page can be asked for through this
     * method.
     */
    @GET("/api/users/{user_id}/notifications?page=1&limit=15")
    fun getNotifications(@Path("user_id")user_id:String): Call<NotificationFeed.RootArray>

    /**
     * The four update_image endpoints share the ImagePost body and differ only in path prefix and
     * in which wrapper the answer is decoded into.
     */
    @POST("/api/users/{user_id}/update_image")
    fun updateUserImage(@Path("user_id")user_id:String,
                        @Body imagePost: ImagePost
    ):Call<Usuario.RootObject>

    @POST("/api/projects/{id}/update_image")
    fun updateProjectImage(@Path("id")id:String,
                           @Body imagePost: ImagePost
    ):Call<Project.RootObject>

    @POST("/api/resources/{id}/update_image")
    fun updateResourceImage(@Path("id")id:String,
                            @Body imagePost: ImagePost
    ):Call<Recurso.RootObject>

    @POST("/api/conversations/{id}/update_image")
    fun updateConversationImage(@Path("id")id:String, @Body imagePost: ImagePost):Call<Conversation.RootObject>

    /**
     * The delete_image endpoints are GET requests with no body, and each decodes the wrapper of
     * the entity that owned the image.
     */
    @GET("/api/users/{user_id}/delete_image")
    fun deleteUserImage(@Path("user_id")user_id:String):Call<Usuario.RootObject>

    @GET("/api/projects/{id}/delete_image")
    fun deleteProjectImage(@Path("id")id:String):Call<Project.RootObject>

    @GET("/api/resources/{id}/delete_image")
    fun deleteResourceImage(@Path("id")id:String):Call<Recurso.RootObject>

    @GET("/api/conversations/{id}/delete_image")
    fun deleteConversationImage(@Path("id")id:String):Call<Conversation.RootObject>

    @POST("/api/users/{user_id}")
    fun editUser(@Path("user_id")user_id:String,
                 @Body editUserPost: EditUserPost
    ): Call<Usuario.RootObject>

    /**
     * Edits the project's own fields; its linked conversation is changed through
     * editProjectConversation and removed through deleteProjectConversation.
     */
    @POST("/api/projects/{id}")
    fun editProject(@Path("id")id:String,
                    @Body projectEditPost: ProjectEditPost
    ): Call<Project.RootObject>

    @POST("/api/projects/{id}/conversation")
    fun editProjectConversation(@Path("id")id:String,
                                @Body projectEditConversationPost: ProjectEditConversationPost
    ): Call<Project.RootObject>

    /**
     * Relation endpoints come in pairs: creation POSTs a relation body to .../create, and deletion
     * GETs .../{other id}/delete with both ids in the path.
     */
    @GET("/api/projects/{id}/related-users/{id_usuario}/delete")
    fun deleteProjectRelatedUser(@Path("id") id:String, @Path("id_usuario")id_usuario:String): Call<Project.RootObject>

    @GET("/api/projects/{id}/related-resources/{id_recurso}/delete")
    fun deleteProjectRelatedResource(@Path("id") id:String, @Path("id_recurso")id_recurso:String): Call<Project.RootObject>

    @POST("/api/projects/{id}/related-users/create")
    fun createProjectRelatedUser(@Path("id") id:String, @Body proyectoRelacionOtroUsuarioPost: ProyectoRelacionOtroUsuarioPost): Call<Project.RootObject>

    @POST("/api/projects/{id}/related-resources/create")
    fun createProjectRelatedResource(@Path("id") id:String, @Body proyectoRelacionOtroRecursoPost: ProyectoRelacionOtroRecursoPost): Call<Project.RootObject>

    /**
     * Resource relations mirror the project ones, but the answer is decoded as the resource rather
     * than the project.
     */
    @GET("/api/resources/{id}/related-projects/{id_projecto}/delete")
    fun deleteResourceRelatedProject(@Path("id") id:String, @Path("id_projecto")id_projecto:String): Call<Recurso.RootObject>

    @GET("/api/resources/{id}/related-resources/{id_recurso}/delete")
    fun deleteResourceRelatedResource(@Path("id") id:String, @Path("id_recurso")id_recurso:String): Call<Recurso.RootObject>

    /**
     * Deletion is a GET on the .../delete path and still decodes a Project.RootObject from the
     * answer.
     */
    @GET("/api/projects/{id}/delete")
    fun deleteProject(@Path("id") id:String): Call<Project.RootObject>

    @GET("/api/projects/{id}/conversation/delete")
    fun deleteProjectConversation(@Path("id") id:String): Call<Project.RootObject>

    @POST("/api/resources/{id}")
    fun editResource(@Path("id")id:String,
                     @Body resourcePost: ResourceEditPost
    ): Call<Recurso.RootObject>

    @GET("/api/resources/{id}/delete")
    fun deleteResource(@Path("id") id:String): Call<Recurso.RootObject>

    @POST("/api/resources/{id}/related-projects/create")
    fun createResourceRelatedProject(@Path("id") id:String, @Body recursoRelacionOtroProyectoPost: RecursoRelacionOtroProyectoPost): Call<Recurso.RootObject>

    @POST("/api/resources/{id}/related-resources/create")
    fun createResourceRelatedResource(@Path("id") id:String, @Body recursoRelacionOtroRecursoPost: RecursoRelacionOtroRecursoPost): Call<Recurso.RootObject>

    /**
     * The template id goes in the path and the request has no body; the answer is decoded as a
     * single project.
     */
    @GET("/api/projects/create_from_template/{id}")
    fun projectCreteFromTemplate(@Path("id")id:String): Call<Project.RootObject>

    /**
     * Posts the task-group ordering to the root of the project's plan.
     */
    @POST("/api/projects/{id}/plan")
    fun taskGroupOrder(@Path("id")id:String, @Body ordenarGrupoTareasPost: OrdenarGrupoTareasPost): Call<Project.RootObject>

    /**
     * Task groups and tasks nest: a new task is posted under its group id, but editing or deleting
     * a task addresses it directly under plan/tasks by its own id.
     */
    @POST("/api/projects/{project_id}/plan/task-groups")
    fun newTaskGroup(@Path("project_id")project_id:String, @Body grupoTareasPost: GrupoTareasPost): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/task-groups/{id}")
    fun editTaskGroup(@Path("project_id")project_id:String, @Path("id")id:String,
                      @Body grupoTareasPost: GrupoTareasPost
    ): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/task-groups/{id}/tasks")
    fun newTask(@Path("project_id")project_id:String, @Path("id")id:String,
                @Body tareaPost: TareaPost
    ): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/tasks/{id}")
    fun editTask(@Path("project_id")project_id:String,
                 @Path("id")id:String,
                 @Body tareaPost: TareaPost
    ): Call<Project.RootObject>

    @GET("/api/projects/{project_id}/plan/task-groups/{id}/delete")
    fun deleteTaskGroup(@Path("project_id")project_id:String,
                        @Path("id")id:String
    ): Call<Project.RootObject>

    @GET("/api/projects/{project_id}/plan/tasks/{id}/delete")
    fun deleteTask(@Path("project_id")project_id:String,
                   @Path("id")id:String
    ): Call<Project.RootObject>

    /**
     * The caller supplies the action segment, which is URL-encoded like any Path value, so it must
     * be a single path segment.
     */
    @GET("/api/projects/{project_id}/plan/tasks/{task_id}/{action}")
    fun checkRegularPlan(@Path("project_id")project_id:String,
                         @Path("task_id")task_id:String,
                         @Path("action")action:String): Call<Project.RootObject>

    /**
     * Each task attachment kind (text, indicator, link, file) is set by a POST to the task's
     * sub-path; text, link and file also have a matching GET .../delete.
     */
    @POST("/api/projects/{project_id}/plan/tasks/{task_id}/text")
    fun setTextPlan(@Path("project_id")project_id:String,
                    @Path("task_id")task_id:String,
                    @Body textoPlanPost: TextoPlanPost): Call<Project.RootObject>

    @GET("/api/projects/{project_id}/plan/tasks/{task_id}/text/delete")
    fun deleteTextPlan(@Path("project_id")project_id:String,
                       @Path("task_id")task_id:String): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/tasks/{task_id}/indicator")
    fun setIndicatorPlan(@Path("project_id")project_id:String,
                         @Path("task_id")task_id:String,
                         @Body indicatorPlanPost: IndicatorPlanPost): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/tasks/{task_id}/link")
    fun setLinkPlan(@Path("project_id")project_id:String,
                    @Path("task_id")task_id:String,
                    @Body enlacePlanPost: EnlacePlanPost): Call<Project.RootObject>

    @GET("/api/projects/{project_id}/plan/tasks/{task_id}/link/delete")
    fun deleteLinkPlan(@Path("project_id")project_id:String,
                       @Path("task_id")task_id:String): Call<Project.RootObject>

    @POST("/api/projects/{project_id}/plan/tasks/{task_id}/file")
    fun setFilePlan(@Path("project_id")project_id:String,
                    @Path("task_id")task_id:String,
                    @Body archivoPlanPost: ArchivoPlanPost): Call<Project.RootObject>

    /**
     * Same verb and URL as setFilePlan; only the body type differs (FilePost instead of
     * ArchivoPlanPost), so the converter alone decides what payload is sent.
     */
    @POST("/api/projects/{project_id}/plan/tasks/{task_id}/file")
    fun uploadFilePlan(@Path("project_id")project_id:String,
                       @Path("task_id")task_id:String,
                       @Body filePost: FilePost): Call<Project.RootObject>

    @GET("/api/projects/{project_id}/plan/tasks/{task_id}/file/delete")
    fun deleteFilePlan(@Path("project_id")project_id:String,
                       @Path("task_id")task_id:String): Call<Project.RootObject>


    /**
     * The type segment comes from the caller and is encoded as one path segment; the answer is
     * decoded as the resource.
     */
    @GET("/api/resources/{resource_id}/{type}")
    fun asistirResource(@Path("resource_id")resource_id:String,@Path("type")tipo:String): Call<Recurso.RootObject>

}

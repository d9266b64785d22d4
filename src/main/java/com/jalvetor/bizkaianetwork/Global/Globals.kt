/*
 * Holds process-wide mutable state as a Kotlin object singleton, so one part of the app can set a
 * value and any later code in the same process can read it without passing it along. Every field
 * is nullable and starts null, except LIST_ITEM_LIMIT, which starts at 10, so readers must handle
 * null. The FCM services in the Messaging package write token from their onNewToken callbacks.
 * Nothing here is persisted, so all values are lost when the process ends.
 */
package com.jalvetor.bizkaianetwork.Global

import com.jalvetor.bizkaianetwork.Model.Activity
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.ConversationUser
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Location
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Model.Plan
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.ProjectType
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedProject
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.Model.Relationship
import com.jalvetor.bizkaianetwork.Model.Story
import com.jalvetor.bizkaianetwork.Model.Task
import com.jalvetor.bizkaianetwork.Model.TaskGroup
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.MensajePost

/**
 * Application-wide shared state passed between screens.
 */
object Globals {

    var locale: String? = null
    var usuario: Usuario? = null
    var usuarioPicker: Usuario? = null
    var usuarioRelationshipPicker: Relationship? = null
    var recurso: Recurso? = null

    var usuariosNuevoGrupo: ArrayList<Usuario>? = null

    var conversation: Conversation? = null

    var usuarioPickerArrayList: ArrayList<Usuario>? = null

    /**
     * Unlike usuarioPickerArrayList just above it, this list holds ConversationUser entries, not
     * Usuario objects.
     */
    var usuarioPickerArrayListTemp: ArrayList<ConversationUser>? = null

    var planPicker: Plan? = null
    var recursoPicker: Recurso? = null
    var conversationPicker: Conversation? = null
    var projectTypePicker: ProjectType? = null

    var proyectoPicker: Project? = null
    var project: Project? = null
    var actividad: Activity? = null
    var taskGroup: TaskGroup? = null

    var task: Task? = null

    var story: Story? = null
    var relatedProjectArrayList: ArrayList<RelatedProject>? = null
    var relatedResourceArrayList: ArrayList<RelatedResource>? = null

    var relatedUserArrayList: ArrayList<RelatedUser>? = null
    var mensajes: ArrayList<Mensaje>? = null
    var mensajeTemp: Mensaje? = null
    var mensajePost: MensajePost? = null

    var selectedNeedsOffers: ArrayList<Need>? = null

    var interestsArray: ArrayList<Interest>? = null
    /**
     * These Temp lists hold plain Int values, not the Interest, Need or Usuario objects kept in
     * the lists around them.
     */
    var interestsTemp: ArrayList<Int>? = null
    var needsTemp: ArrayList<Int>? = null
    var adminsTemp: ArrayList<Int>? = null
    var usuariosNuevoGrupoTemp: ArrayList<Int>? = null

    var needsQueOfrece: ArrayList<Need>? = null
    var needsQueNecesita: ArrayList<Need>? = null

    var relationshipPicker: Relationship? = null
    var locationPicker: Location? = null

    var interest: Interest? = null

    var userInterests: ArrayList<Interest>? = null
    var recursos: ArrayList<Recurso>? = null
    /**
     * Its type is inferred as Int, and because it is a var, any caller can change the limit at
     * runtime for every later reader.
     */
    var LIST_ITEM_LIMIT = 10;

    //VARIABLES AUTH
    var token: String? = null
    var scope: String? = null
    var authToken: String? = null

    var deviceId: String? = null
}

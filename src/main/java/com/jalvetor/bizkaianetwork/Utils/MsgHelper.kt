/*
 * Sorts a chat message into an integer view type and holds string keys for group events.
 * TipoMensaje checks the system flag first. It then compares the sender id with the logged-in user
 * in Globals. Last, it picks a variant from which of reply, resource and file data the message
 * carries.
 */
package com.jalvetor.bizkaianetwork.Utils

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.Model.Usuario

object MsgHelper {

    /* group event keys */
    const val GROUP_CREATED_BY = "group_created_by"
    const val GROUP_USER_ADDED = "group_user_added"
    const val USER_LEFT_GROUP = "user_left_group"
    const val GROUP_NEW_ADMIN = "group_new_admin"
    const val GROUP_REMOVED_ADMIN = "group_removed_admin"
    const val GROUP_IMAGE_CHANGED = "group_image_changed"
    const val GROUP_TITLE_CHANGED = "group_title_changed"
    const val GROUP_SUBJECT_CHANGED = "group_subject_changed"
    const val GROUP_PRIVACY_CHANGED_PUBLIC = "group_privacy_changed_public"
    const val GROUP_PRIVACY_CHANGED_PRIVATE = "group_privacy_changed_private"

    /* message types */
    const val SYSTEM = 0
    const val CURRENT_USER = 1
    const val OTHER_USER = 2
    const val CURRENT_USER_WITH_RESOURCE = 3
    const val OTHER_USER_WITH_RESOURCE = 4
    const val CURRENT_USER_REPLY = 5
    const val OTHER_USER_REPLY = 6
    const val CURRENT_USER_REPLY_WITH_RESOURCE = 7
    const val OTHER_USER_REPLY_WITH_RESOURCE = 8

    const val CURRENT_USER_WITH_FILE = 9
    const val OTHER_USER_WITH_FILE = 10

    /**
     * Each !! throws NullPointerException when is_system_message, Globals.usuario or user_data is
     * null. The branch order sets precedence: resource data outranks file data, so a message
     * carrying both is a resource type.
     */
    fun TipoMensaje(mensaje: Mensaje) : Int {
        return if (mensaje.is_system_message!!)
            SYSTEM
        else
            if (Globals.usuario!!.id == mensaje.user_data!!.id) {
                if (mensaje.reply_to_message_data != null && mensaje.resource_data == null)
                    CURRENT_USER_REPLY
                else if (mensaje.reply_to_message_data == null && mensaje.resource_data != null)
                    CURRENT_USER_WITH_RESOURCE
                else if (mensaje.reply_to_message_data != null && mensaje.resource_data != null)
                    CURRENT_USER_REPLY_WITH_RESOURCE
                else if (mensaje.reply_to_message_data == null && mensaje.file_data != null)
                    CURRENT_USER_WITH_FILE
                else
                    CURRENT_USER
            }
            else {
                if (mensaje.reply_to_message_data != null && mensaje.resource_data == null)
                    OTHER_USER_REPLY
                else if (mensaje.reply_to_message_data == null && mensaje.resource_data != null)
                    OTHER_USER_WITH_RESOURCE
                else if (mensaje.reply_to_message_data != null && mensaje.resource_data != null)
                    OTHER_USER_REPLY_WITH_RESOURCE
                else if (mensaje.reply_to_message_data == null && mensaje.file_data != null)
                    OTHER_USER_WITH_FILE
                else
                    OTHER_USER
            }
    }
}

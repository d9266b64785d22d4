/*
 * Turns a list of chat messages into list rows. getView asks MsgHelper.TipoMensaje for each
 * Mensaje's type: it builds system notices itself and passes every other matched type to msgUser
 * or msgOther. Those two helpers inflate their own layout, hide every optional block, then show
 * and fill the attached resource, image, file and quoted reply only when the message carries that
 * data. Icon and thumbnail sizes come from the screen width read once at construction. Taps on the
 * answer icon go to the caller's listener with the row position; taps on attachments start
 * activities directly.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.MsgHelper

import java.util.ArrayList
import java.util.Locale

/**
 * resource is the layout getView inflates first and returns unchanged when there is no message or
 * its type matches no branch. The listener receives only taps on the answer icon, together with
 * the row position.
 */
class MensajesAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Mensaje>, private val listItemImageViewOnClickListener: ListItemImageViewOnClickListener) : ArrayAdapter<Mensaje>(ctx, resource, objects) {

    var oldsize: Int = 0

    /**
     * Built once from the constructor context; msgUser and msgOther inflate through it, while
     * getView makes its own inflater from the adapter's context.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    /**
     * list and original both refer to the same ArrayList the caller passed in, not to copies, so a
     * change the caller makes to that list shows in getCount and getView on the next redraw.
     */
    private val list: ArrayList<Mensaje> = objects
    private val original: ArrayList<Mensaje> = objects

    /**
     * Screen size in pixels, captured once in init; getView sizes every icon and thumbnail from
     * width, so the value from construction time is the one used.
     */
    var width: Int = 0
    var height: Int = 0

    init {
        // context here is ArrayAdapter's context, which the superclass constructor has already set
        // from ctx by the time this block runs.
        val metrics = context.resources.displayMetrics
        width = metrics.widthPixels
        height = metrics.heightPixels
    }

    /**
     * The row is chosen by message type: the resource layout is inflated first as a fallback, then
     * replaced by the system layout or by the view msgUser or msgOther returns. If the list is
     * empty, or the type matches none of the listed constants, the bare fallback layout is
     * returned with nothing filled in.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val mensaje: Mensaje?
        var view: View

        // With an empty list mensaje stays null and the type switch is skipped; a non-empty list
        // still needs position to be below its size, or list[position] throws.
        if (list.size != 0) {
            mensaje = list[position]
        } else {
            mensaje = null
        }

        val inflater = LayoutInflater.from(context)

        // Inflating with a null parent means the layout_* attributes on the layout's root element
        // are ignored, which is standard inflater behaviour.
        view = inflater.inflate(resource, null)


        // Integer division of the pixel width: on a 1080 px wide screen sizePx is 108 and
        // sizeResourcePx is 180; on 720 px they are 72 and 120. sizePx sets the avatar and answer
        // icon, sizeResourcePx the resource thumbnails and image heights.
        val sizePx = width / 10
        val sizeResourcePx = width / 6

        if (mensaje != null) {

            // 0 is a system message, odd types are the user's own messages, even types are from others
            when (MsgHelper.TipoMensaje(mensaje)) {

                // System rows drop the fallback view for their own layout and show one localised
                // string chosen by matching body against the MsgHelper constants; a body that
                // matches none leaves the TextView with whatever text the layout gives it.
                MsgHelper.SYSTEM -> {

                    view = inflater.inflate(R.layout.list_item_msg_system, null)

                    val cuerpoTv = view.findViewById<TextView>(R.id.list_item_msg_system_body_tv)

                    val body = mensaje.body

                    // A null body skips the switch, so the system row shows only its layout's
                    // default text.
                    if (body != null) {
                        when (body) {
                            MsgHelper.GROUP_IMAGE_CHANGED -> cuerpoTv.text = context.resources.getString(R.string.msg_group_image_changed)
                            // Cases that contain {user_name} swap in the name from user_data; the
                            // !! makes the row throw if user_data or its name is null for any of
                            // these bodies.
                            MsgHelper.GROUP_CREATED_BY -> cuerpoTv.text = context.resources.getString(R.string.msg_group_created_by).replace("{user_name}", mensaje.user_data!!.name!!)
                            MsgHelper.GROUP_REMOVED_ADMIN -> cuerpoTv.text = context.resources.getString(R.string.msg_group_removed_admin).replace("{user_name}", mensaje.user_data!!.name!!)
                            MsgHelper.GROUP_USER_ADDED -> cuerpoTv.text = context.resources.getString(R.string.msg_group_user_added).replace("{user_name}", mensaje.user_data!!.name!!)
                            MsgHelper.GROUP_PRIVACY_CHANGED_PRIVATE -> cuerpoTv.text = context.resources.getString(R.string.msg_group_privacy_changed_private)
                            MsgHelper.USER_LEFT_GROUP -> cuerpoTv.text = context.resources.getString(R.string.msg_user_left_group).replace("{user_name}", mensaje.user_data!!.name!!)
                            MsgHelper.GROUP_PRIVACY_CHANGED_PUBLIC -> cuerpoTv.text = context.resources.getString(R.string.msg_group_privacy_changed_public)
                            MsgHelper.GROUP_NEW_ADMIN -> cuerpoTv.text = context.resources.getString(R.string.msg_group_new_admin).replace("{user_name}", mensaje.user_data!!.name!!)
                            MsgHelper.GROUP_SUBJECT_CHANGED -> cuerpoTv.text = context.resources.getString(R.string.msg_group_subject_changed)
                            // Reads the title from the shared Globals.conversation, so that object
                            // and its title must be set before this row is built, or the !!
                            // throws.
                            MsgHelper.GROUP_TITLE_CHANGED -> cuerpoTv.text = context.resources.getString(R.string.msg_group_title_changed).replace("{group_title}", Globals.conversation!!.title!!)
                        }
                    }

                }

                // Every CURRENT_USER variant goes to msgUser and every OTHER_USER variant to
                // msgOther; the helper inflates its own layout, so the fallback passed in is
                // replaced by the view it returns.
                MsgHelper.CURRENT_USER -> view = msgUser(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.OTHER_USER -> view = msgOther(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.CURRENT_USER_WITH_RESOURCE -> view = msgUser(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.OTHER_USER_WITH_RESOURCE -> view = msgOther(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.CURRENT_USER_REPLY -> view = msgUser(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.OTHER_USER_REPLY -> view = msgOther(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.CURRENT_USER_REPLY_WITH_RESOURCE -> view = msgUser(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.OTHER_USER_REPLY_WITH_RESOURCE -> view = msgOther(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.CURRENT_USER_WITH_FILE -> view = msgUser(position, view, mensaje, sizePx, sizeResourcePx)

                MsgHelper.OTHER_USER_WITH_FILE -> view = msgOther(position, view, mensaje, sizePx, sizeResourcePx)

            }

        }

        return view
    }

    /**
     * Reads the adapter's own list reference directly instead of ArrayAdapter's storage; a
     * position outside 0 until size throws IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Mensaje {
        return list[position]
    }

    /**
     * The row count is the current size of the caller's list, so adding to that list and notifying
     * the adapter is enough to show new rows.
     */
    override fun getCount(): Int {
        return list.size
    }

    /**
     * Builds a fresh msg_user row: it looks up every view, hides all optional blocks, fills name,
     * body, date, avatar and answer icon, then shows the resource, image or file, and reply blocks
     * only when their data is present. image_size sizes the avatar and answer icon;
     * image_size_resource sizes thumbnails. user_data, created_at and is_system_message must be
     * non-null, and color must be a string Color.parseColor accepts, or the row throws.
     */
    private fun msgUser(position: Int, convertView: View?, mensaje: Mensaje, image_size: Int, image_size_resource: Int): View {

        val view = this.inflater.inflate(R.layout.msg_user, null)

        val avatarIv = view.findViewById<ImageView>(R.id.msg_user_avatar_iv)
        val answerIv = view.findViewById<ImageView>(R.id.msg_user_answer_iv)

        val resourceLl = view.findViewById<LinearLayout>(R.id.msg_user_resource_ll)
        val fileLl = view.findViewById<LinearLayout>(R.id.msg_user_file_ll)
        val imageLl = view.findViewById<LinearLayout>(R.id.msg_user_image_ll)
        val nameTv = view.findViewById<TextView>(R.id.msg_user_name_tv)
        val bodyTv = view.findViewById<TextView>(R.id.msg_user_body_tv)
        val fechaTv = view.findViewById<TextView>(R.id.msg_user_fecha_tv)
        val checkIv = view.findViewById<ImageView>(R.id.msg_user_check_iv)
        val resourceIv = view.findViewById<ImageView>(R.id.msg_user_resource_iv)
        val titleResourceTv = view.findViewById<TextView>(R.id.msg_user_resource_title_tv)
        val bodyResourceTv = view.findViewById<TextView>(R.id.msg_user_resource_body_tv)
        val imageIv = view.findViewById<ImageView>(R.id.msg_user_image_iv)
        val fileTypeTv = view.findViewById<TextView>(R.id.msg_user_file_type_tv)
        val fileTitleTv = view.findViewById<TextView>(R.id.msg_user_file_title_tv)

        val replyLl = view.findViewById<LinearLayout>(R.id.msg_user_reply_ll)
        val replyBarraLl = view.findViewById<LinearLayout>(R.id.msg_user_reply_barra_ll)
        val replyResourceLl = view.findViewById<LinearLayout>(R.id.msg_user_reply_resource_ll)
        val replyFileLl = view.findViewById<LinearLayout>(R.id.msg_user_reply_file_ll)
        val replyImageLl = view.findViewById<LinearLayout>(R.id.msg_user_reply_image_ll)

        val replyNameTv = view.findViewById<TextView>(R.id.msg_user_reply_name_tv)
        val replyBodyTv = view.findViewById<TextView>(R.id.msg_user_reply_body_tv)
        val replyFechaTv = view.findViewById<TextView>(R.id.msg_user_reply_fecha_tv)
        val replyResourceIv = view.findViewById<ImageView>(R.id.msg_user_reply_resource_iv)
        val replyTitleResourceTv = view.findViewById<TextView>(R.id.msg_user_reply_resource_title_tv)
        val replyBodyResourceTv = view.findViewById<TextView>(R.id.msg_user_reply_resource_body_tv)
        val replyImageIv = view.findViewById<ImageView>(R.id.msg_user_reply_image_iv)
        val replyFileTypeTv = view.findViewById<TextView>(R.id.msg_user_reply_file_type_tv)
        val replyFileTitleTv = view.findViewById<TextView>(R.id.msg_user_reply_file_title_tv)

        // Every optional block starts hidden so that only the sections whose data is present
        // become visible below; nothing depends on the visibility set in the layout.
        resourceLl.visibility = View.GONE
        imageLl.visibility = View.GONE
        fileLl.visibility = View.GONE
        replyLl.visibility = View.GONE
        replyResourceLl.visibility = View.GONE
        replyFileLl.visibility = View.GONE
        replyImageLl.visibility = View.GONE

        nameTv.text = mensaje.user_data!!.name
        // A value such as "#3F51B5" parses to that colour; a malformed or unknown name makes
        // parseColor throw IllegalArgumentException and the whole row fails.
        nameTv.setTextColor(Color.parseColor(mensaje.color))
        bodyTv.text = mensaje.body

        fechaTv.text = DateConversion.getMidDateTimeMonthShort(context, mensaje.created_at!!)

        // The answer icon comes from a mipmap through Glide, like the network images, so all
        // images in the row load the same way.
        Glide.with(this.context)
                .load(R.mipmap.message_answer_button)
                .into(answerIv)

        // Changing fields of the existing layoutParams does not by itself trigger a new measure,
        // so requestLayout is called to apply the new size.
        answerIv.layoutParams.width = image_size
        answerIv.layoutParams.height = image_size
        answerIv.requestLayout()


        // The position is captured when the row is built; the caller can map it back to the
        // message through getItem.
        answerIv.setOnClickListener { v -> listItemImageViewOnClickListener.onClick(v, position) }

        // The placeholder shows while the avatar downloads, and the error drawable, here the same
        // image, shows if the load fails.
        Glide.with(this.context)
                .load(mensaje.user_data!!.avatar_image_thumb_url)
                .apply(RequestOptions()
                        .placeholder(R.drawable.photoplaceholder)
                        .error(R.drawable.photoplaceholder)
                )
                .into(avatarIv)


        avatarIv.layoutParams.width = image_size
        avatarIv.layoutParams.height = image_size
        avatarIv.requestLayout()

        // A true is_system_message shows the enabled double-check icon and false the disabled one;
        // a null value throws on the !!.
        if (mensaje.is_system_message!!) {
            checkIv.setImageResource(R.drawable.double_check_enabled)
        } else {
            checkIv.setImageResource(R.drawable.double_check_disabled)
        }

        // The resource card is shown only when the message carries resource_data; its thumbnail is
        // a square of image_size_resource pixels, for example 180 by 180 on a 1080 px screen.
        if (mensaje.resource_data != null) {

            resourceLl.visibility = View.VISIBLE

            titleResourceTv.text = mensaje.resource_data!!.name
            bodyResourceTv.text = mensaje.resource_data!!.description

            resourceIv.layoutParams.width = image_size_resource
            resourceIv.layoutParams.height = image_size_resource
            resourceIv.requestLayout()

            Glide.with(this.context)
                    .load(mensaje.resource_data!!.image_thumb_url)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.photoplaceholder)
                            .error(R.drawable.photoplaceholder)
                    )
                    .into(resourceIv)

            // The resource is handed over through the shared Globals.recurso instead of intent
            // extras, and it is set before startActivity. FLAG_ACTIVITY_NEW_TASK is needed because
            // starting an activity from a non-Activity context requires it.
            resourceLl.setOnClickListener { _ ->

                val intent = Intent(this.context, RecursoDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                Globals.recurso = mensaje.resource_data
                context.startActivity(intent)
            }


        }

        if (mensaje.file_data != null) {

            // is_image decides between an inline picture and a file row; a file_data with a null
            // is_image throws on the !!.
            if (mensaje.file_data!!.is_image!!) {

                imageLl.visibility = View.VISIBLE

                Glide.with(this.context)
                        .load(mensaje.file_data!!.url)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.item_photo_placeholder_mini)
                                .error(R.drawable.item_photo_placeholder_mini)
                        )
                        .into(imageIv)

                // Only the height is fixed, for example 180 px on a 1080 px screen, while the
                // width comes from the layout; CENTER_CROP fills that box and crops whatever
                // overflows.
                imageIv.layoutParams.height = image_size_resource

                imageIv.scaleType = ImageView.ScaleType.CENTER_CROP

                // A tap hands the file URL to the system as ACTION_VIEW, so the app that opens it
                // depends on the URL; if no app can handle it, startActivity throws
                // ActivityNotFoundException.
                imageIv.setOnClickListener {_ ->

                    val url = Uri.parse(mensaje.file_data!!.url)

                    val intent = Intent(Intent.ACTION_VIEW, url)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }

            } else {

                fileLl.visibility = View.VISIBLE

                fileLl.setOnClickListener {_ ->

                    val url = Uri.parse(mensaje.file_data!!.url)

                    val intent = Intent(Intent.ACTION_VIEW, url)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }

                // The file type is shown in upper case using the default locale, so "pdf" appears
                // as "PDF"; a null type throws on the !!.
                fileTypeTv.text = mensaje.file_data!!.type!!.toUpperCase(Locale.getDefault())

                fileTitleTv.text = mensaje.file_data!!.name

            }

        }

        // The quoted message gets its own name, body, date and colour, filled the same way as the
        // main message; reply_to_message_data's user_data, created_at and color must be present,
        // or the row throws.
        if (mensaje.reply_to_message_data != null) {

            replyLl.visibility = View.VISIBLE

            replyNameTv.text = mensaje.reply_to_message_data!!.user_data!!.name
            replyBodyTv.text = mensaje.reply_to_message_data!!.body

            replyFechaTv.text = DateConversion.getMidDateTimeMonthShort(context, mensaje.reply_to_message_data!!.created_at!!)

            replyNameTv.setTextColor(Color.parseColor(mensaje.reply_to_message_data!!.color))

            // The bar's background must be a GradientDrawable (a shape drawable) for this cast to
            // succeed; its fill, mutated apart from the other bars, takes the quoted author's colour.
            val shape = replyBarraLl.background.mutate() as GradientDrawable
            shape.setColor(Color.parseColor(mensaje.reply_to_message_data!!.color))


            // The quoted resource shows its thumbnail, title and description; unlike the main
            // resource card, no tap listener is attached to it here.
            if (mensaje.reply_to_message_data!!.resource_data != null) {

                replyResourceLl.visibility = View.VISIBLE

                Glide.with(this.context)
                        .load(mensaje.reply_to_message_data!!.resource_data!!.image_thumb_url)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.photoplaceholder)
                                .error(R.drawable.photoplaceholder)
                        )
                        .into(replyResourceIv)

                replyResourceIv.layoutParams.width = image_size_resource
                replyResourceIv.layoutParams.height = image_size_resource
                replyResourceIv.requestLayout()

                replyTitleResourceTv.text = mensaje.reply_to_message_data!!.resource_data!!.name
                replyBodyResourceTv.text = mensaje.reply_to_message_data!!.resource_data!!.description
            }

            // The quoted attachment follows the same is_image split as the main one, choosing
            // either the reply image block or the reply file block.
            if (mensaje.reply_to_message_data!!.file_data != null) {

                if (mensaje.reply_to_message_data!!.file_data!!.is_image!!) {

                    replyImageLl.visibility = View.VISIBLE

                    Glide.with(this.context)
                            .load(mensaje.reply_to_message_data!!.file_data!!.url)
                            .apply(RequestOptions()
                                    .placeholder(R.drawable.item_photo_placeholder_mini)
                                    .error(R.drawable.item_photo_placeholder_mini)
                            )
                            .into(replyImageIv)

                    // Same fixed-height, CENTER_CROP handling as the main image, applied to the
                    // quoted one.
                    replyImageIv.layoutParams.height = image_size_resource

                    replyImageIv.scaleType = ImageView.ScaleType.CENTER_CROP


                    replyImageIv.setOnClickListener {_ ->

                        val url = Uri.parse(mensaje.reply_to_message_data!!.file_data!!.url)

                        val intent = Intent(Intent.ACTION_VIEW, url)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                } else {

                    replyFileLl.visibility = View.VISIBLE

                    replyFileLl.setOnClickListener {_ ->

                        val url = Uri.parse(mensaje.reply_to_message_data!!.file_data!!.url)

                        val intent = Intent(Intent.ACTION_VIEW, url)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                    // Same upper-casing as the main file type, for example "docx" becomes "DOCX".
                    replyFileTypeTv.text = mensaje.reply_to_message_data!!.file_data!!.type!!.toUpperCase(Locale.getDefault())

                    replyFileTitleTv.text = mensaje.reply_to_message_data!!.file_data!!.name
                }

            }

        }

        // The returned view is newly inflated on each call and becomes the row getView returns.
        return view
    }

    /**
     * Mirrors msgUser step for step but inflates msg_other and looks up msg_other_* ids, so a
     * change to one row builder generally has to be made in the other by hand to keep both kinds
     * of message looking alike. It has the same preconditions: user_data, created_at and
     * is_system_message non-null and color parseable.
     */
    private fun msgOther(position: Int, convertView: View?, mensaje: Mensaje, image_size: Int, image_size_resource: Int): View {

        val view = this.inflater.inflate(R.layout.msg_other, null)

        val avatarIv = view.findViewById<ImageView>(R.id.msg_other_avatar_iv)
        val answerIv = view.findViewById<ImageView>(R.id.msg_other_answer_iv)
        val resourceLl = view.findViewById<LinearLayout>(R.id.msg_other_resource_ll)
        val fileLl = view.findViewById<LinearLayout>(R.id.msg_other_file_ll)
        val imageLl = view.findViewById<LinearLayout>(R.id.msg_other_image_ll)
        val nameTv = view.findViewById<TextView>(R.id.msg_other_name_tv)
        val bodyTv = view.findViewById<TextView>(R.id.msg_other_body_tv)
        val fechaTv = view.findViewById<TextView>(R.id.msg_other_fecha_tv)
        val checkIv = view.findViewById<ImageView>(R.id.msg_other_check_iv)
        val resourceIv = view.findViewById<ImageView>(R.id.msg_other_resource_iv)
        val titleResourceTv = view.findViewById<TextView>(R.id.msg_other_resource_title_tv)
        val bodyResourceTv = view.findViewById<TextView>(R.id.msg_other_resource_body_tv)
        val imageIv = view.findViewById<ImageView>(R.id.msg_other_image_iv)
        val fileTypeTv = view.findViewById<TextView>(R.id.msg_other_file_type_tv)
        val fileTitleTv = view.findViewById<TextView>(R.id.msg_other_file_title_tv)

        val replyLl = view.findViewById<LinearLayout>(R.id.msg_other_reply_ll)
        val replyBarraLl = view.findViewById<LinearLayout>(R.id.msg_other_reply_barra_ll)
        val replyResourceLl = view.findViewById<LinearLayout>(R.id.msg_other_reply_resource_ll)
        val replyFileLl = view.findViewById<LinearLayout>(R.id.msg_other_reply_file_ll)
        val replyImageLl = view.findViewById<LinearLayout>(R.id.msg_other_reply_image_ll)

        val replyNameTv = view.findViewById<TextView>(R.id.msg_other_reply_name_tv)
        val replyBodyTv = view.findViewById<TextView>(R.id.msg_other_reply_body_tv)
        val replyFechaTv = view.findViewById<TextView>(R.id.msg_other_reply_fecha_tv)
        val replyResourceIv = view.findViewById<ImageView>(R.id.msg_other_reply_resource_iv)
        val replyTitleResourceTv = view.findViewById<TextView>(R.id.msg_other_reply_resource_title_tv)
        val replyBodyResourceTv = view.findViewById<TextView>(R.id.msg_other_reply_resource_body_tv)
        val replyImageIv = view.findViewById<ImageView>(R.id.msg_other_reply_image_iv)
        val replyFileTypeTv = view.findViewById<TextView>(R.id.msg_other_reply_file_type_tv)
        val replyFileTitleTv = view.findViewById<TextView>(R.id.msg_other_reply_file_title_tv)

        // As in msgUser, every optional block is hidden first, so a section is visible only when
        // the code below finds its data.
        resourceLl.visibility = View.GONE
        imageLl.visibility = View.GONE
        fileLl.visibility = View.GONE
        replyLl.visibility = View.GONE
        replyResourceLl.visibility = View.GONE
        replyFileLl.visibility = View.GONE
        replyImageLl.visibility = View.GONE

        nameTv.text = mensaje.user_data!!.name
        // The sender name takes the message's own colour, and a malformed colour string throws
        // just as it does for the user's rows.
        nameTv.setTextColor(Color.parseColor(mensaje.color))
        bodyTv.text = mensaje.body

        fechaTv.text = DateConversion.getMidDateTimeMonthShort(context, mensaje.created_at!!)

        Glide.with(this.context)
                .load(R.mipmap.message_answer_button)
                .into(answerIv)

        answerIv.layoutParams.width = image_size
        answerIv.layoutParams.height = image_size
        answerIv.requestLayout()

        // Taps on the answer icon reach the same listener as the user's rows, with the row
        // position captured when the row was built.
        answerIv.setOnClickListener { v -> listItemImageViewOnClickListener.onClick(v, position) }

        Glide.with(this.context)
                .load(mensaje.user_data!!.avatar_image_thumb_url)
                .apply(RequestOptions()
                        .placeholder(R.drawable.photoplaceholder)
                        .error(R.drawable.photoplaceholder)
                )
                .into(avatarIv)


        avatarIv.layoutParams.width = image_size
        avatarIv.layoutParams.height = image_size
        avatarIv.requestLayout()

        // The check icon follows is_system_message the same way: true gives the enabled icon and
        // false the disabled one.
        if (mensaje.is_system_message!!) {
            checkIv.setImageResource(R.drawable.double_check_enabled)
        } else {
            checkIv.setImageResource(R.drawable.double_check_disabled)
        }

        if (mensaje.resource_data != null) {

            resourceLl.visibility = View.VISIBLE

            titleResourceTv.text = mensaje.resource_data!!.name
            bodyResourceTv.text = mensaje.resource_data!!.description

            resourceIv.layoutParams.width = image_size_resource
            resourceIv.layoutParams.height = image_size_resource
            resourceIv.requestLayout()

            Glide.with(this.context)
                    .load(mensaje.resource_data!!.image_thumb_url)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.photoplaceholder)
                            .error(R.drawable.photoplaceholder)
                    )
                    .into(resourceIv)

            // Before starting RecursoDetalle, the resource is stored in Globals.recurso, so the
            // order of these two steps must stay as it is.
            resourceLl.setOnClickListener { _ ->

                val intent = Intent(this.context, RecursoDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                Globals.recurso = mensaje.resource_data
                context.startActivity(intent)
            }

        }

        if (mensaje.file_data != null) {

            // is_image again selects between the inline picture block and the file block; only one
            // of the two is ever made visible.
            if (mensaje.file_data!!.is_image!!) {

                imageLl.visibility = View.VISIBLE

                Glide.with(this.context)
                        .load(mensaje.file_data!!.url)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.item_photo_placeholder_mini)
                                .error(R.drawable.item_photo_placeholder_mini)
                        )
                        .into(imageIv)

                imageIv.layoutParams.height = image_size_resource

                imageIv.scaleType = ImageView.ScaleType.CENTER_CROP

                imageIv.setOnClickListener {_ ->

                    val url = Uri.parse(mensaje.file_data!!.url)

                    val intent = Intent(Intent.ACTION_VIEW, url)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }

            } else {

                fileLl.visibility = View.VISIBLE

                fileLl.setOnClickListener {_ ->

                    val url = Uri.parse(mensaje.file_data!!.url)

                    val intent = Intent(Intent.ACTION_VIEW, url)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }

                // Upper-cased with the default locale; a null file type throws.
                fileTypeTv.text = mensaje.file_data!!.type!!.toUpperCase(Locale.getDefault())

                fileTitleTv.text = mensaje.file_data!!.name

            }

        }

        // The quoted-message block is filled only when reply_to_message_data exists; otherwise it
        // stays hidden from the step above.
        if (mensaje.reply_to_message_data != null) {

            replyLl.visibility = View.VISIBLE

            replyNameTv.text = mensaje.reply_to_message_data!!.user_data!!.name
            replyBodyTv.text = mensaje.reply_to_message_data!!.body

            replyFechaTv.text = DateConversion.getMidDateTimeMonthShort(context, mensaje.reply_to_message_data!!.created_at!!)

            replyNameTv.setTextColor(Color.parseColor(mensaje.reply_to_message_data!!.color))

            // Drawables loaded from one resource share their state, so without mutate setting the
            // colour here would also recolour the bar on every other row that uses the same
            // background.
            val shape = replyBarraLl.background.mutate() as GradientDrawable
            shape.setColor(Color.parseColor(mensaje.reply_to_message_data!!.color))


            // The quoted resource shows its thumbnail, title and description, with the thumbnail
            // sized to image_size_resource on both sides.
            if (mensaje.reply_to_message_data!!.resource_data != null) {

                replyResourceLl.visibility = View.VISIBLE

                Glide.with(this.context)
                        .load(mensaje.reply_to_message_data!!.resource_data!!.image_thumb_url)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.photoplaceholder)
                                .error(R.drawable.photoplaceholder)
                        )
                        .into(replyResourceIv)

                replyResourceIv.layoutParams.width = image_size_resource
                replyResourceIv.layoutParams.height = image_size_resource
                replyResourceIv.requestLayout()

                replyTitleResourceTv.text = mensaje.reply_to_message_data!!.resource_data!!.name
                replyBodyResourceTv.text = mensaje.reply_to_message_data!!.resource_data!!.description
            }

            // A quoted attachment opens through ACTION_VIEW whether it is an image or a file; only
            // the block shown differs.
            if (mensaje.reply_to_message_data!!.file_data != null) {

                if (mensaje.reply_to_message_data!!.file_data!!.is_image!!) {

                    replyImageLl.visibility = View.VISIBLE

                    Glide.with(this.context)
                            .load(mensaje.reply_to_message_data!!.file_data!!.url)
                            .apply(RequestOptions()
                                    .placeholder(R.drawable.item_photo_placeholder_mini)
                                    .error(R.drawable.item_photo_placeholder_mini)
                            )
                            .into(replyImageIv)

                    replyImageIv.layoutParams.height = image_size_resource

                    replyImageIv.scaleType = ImageView.ScaleType.CENTER_CROP


                    // The tap opens the quoted image's URL in whatever app handles it, started as
                    // a new task from the adapter's context.
                    replyImageIv.setOnClickListener {_ ->

                        val url = Uri.parse(mensaje.reply_to_message_data!!.file_data!!.url)

                        val intent = Intent(Intent.ACTION_VIEW, url)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                } else {

                    replyFileLl.visibility = View.VISIBLE

                    replyFileLl.setOnClickListener {_ ->

                        val url = Uri.parse(mensaje.reply_to_message_data!!.file_data!!.url)

                        val intent = Intent(Intent.ACTION_VIEW, url)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }

                    // The quoted file type is upper-cased the same way as the main one, so "xlsx"
                    // reads "XLSX".
                    replyFileTypeTv.text = mensaje.reply_to_message_data!!.file_data!!.type!!.toUpperCase(Locale.getDefault())

                    replyFileTitleTv.text = mensaje.reply_to_message_data!!.file_data!!.name
                }

            }


        }

        // getView returns this view in place of the fallback layout it inflated first.
        return view
    }

}

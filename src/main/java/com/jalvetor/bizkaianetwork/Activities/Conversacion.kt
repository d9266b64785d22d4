/*
 * Shows one conversation's messages and lets the user write and send a reply with an optional
 * quoted message, attached image or document, or picked profile or resource. onCreate resets the
 * shared drafts in Globals, then starts two requests: one loads the messages, one refreshes the
 * conversation details. A successful message load also refreshes the current user's data. All
 * composing state lives in two Globals: mensajePost holds what is sent, and mensajeTemp holds what
 * the banners show and what is restored after a failed send. Row taps, attachment pickers and
 * returning screens fill them, onResume redraws from them, and a 200 from enviarMensaje empties
 * both.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.obsez.android.lib.filechooser.ChooserDialog
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.ListItemImageViewOnClickListener
import com.jalvetor.bizkaianetwork.Adapters.MensajesAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.MensajePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.Networking.MensajesInterface
import com.jalvetor.bizkaianetwork.Networking.MensajesPostInterface
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

import retrofit2.Response

/**
 * Implements ListItemImageViewOnClickListener so MensajesAdapter can report a tapped row through
 * onClick, which turns that row into a quote.
 */
class Conversacion : AppCompatActivity(), ListItemImageViewOnClickListener {

    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var mensajesAdapter: MensajesAdapter? = null
    /**
     * Backing list of the adapter. It is empty until cargarLista replaces it, and each message the
     * server confirms is appended to it.
     */
    var mensajeArrayList: ArrayList<Mensaje>? = null
    /**
     * Only dismissed with a safe call in the send handler's 409 branch.
     */
    var dialog: ProgressDialog? = null
    var enviar: ImageView? = null
    var attach: ImageView? = null
    var msg_et: EditText? = null
    var favorito: MenuItem? = null
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    /**
     * Screen size in pixels, read in onCreate. width sets the image preview height to width/6 in
     * mostrarFile.
     */
    var width: Int = 0
    var height: Int = 0

    /**
     * Icon of the project menu item, tinted in pintarActivity when the conversation has no related
     * project.
     */
    var rocket_icon: Drawable? = null
    /**
     * Screen-local copy of the conversation. onResume uses it to put Globals.conversation back
     * when another screen has pointed it at a different conversation.
     */
    var conversation: Conversation? = null

    /**
     * REQUEST_CODE is matched in onActivityResult. FILE_CHOOSER is matched in
     * onRequestPermissionsResult. The image picker uses the literal 100 instead.
     */
    companion object {
        const val REQUEST_CODE = 1
        const val FILE_CHOOSER = 4
    }

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu has been built.
     */
    var menuGlobal: Menu? = null

    /**
     * Passes the base context through LocaleHelper.onAttach, so every resources.getString in this
     * screen is resolved from the returned context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversacion)

        // Screen metrics are read once here; rotation does not refresh width and height unless the
        // activity is recreated.
        val displayMetrics = resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        relativeLayout = findViewById(R.id.a_conversacion_rl)

        listview = findViewById(R.id.a_conversacion_lv)
        mensajeArrayList = ArrayList()

        //Inicializar Global Mensajes
        Globals.mensajePost = MensajePost(null, null, null, null, null)
        Globals.mensajeTemp = Mensaje(null, null, null, null, null, null, null, null, null, null, null)

        //Toolbar
        toolbar = findViewById(R.id.tool_bar)
        // Temporary title; onResume and descargarConversacion replace it with the conversation
        // title.
        toolbar!!.setTitle(resources.getString(R.string.t_mensajes))

        //Enviar
        enviar = findViewById(R.id.a_conversacion_enviar_iv)
        msg_et = findViewById(R.id.a_conversacion_msg_et)

        enviar!!.setOnClickListener {
            // Sending needs non-empty text. An image, file, quote or resource on its own does not
            // start a send.
            if (msg_et!!.text.length > 0) {
                Globals.mensajePost!!.body = msg_et!!.text.toString()
                enviarMensaje()
            }
        }

        //Attach
        attach = findViewById(R.id.a_conversacion_attach_iv)
        attach!!.setOnClickListener {
            val a_builder = AlertDialog.Builder(this)
            // The order of these three labels sets the indices 0, 1 and 2 handled in the when
            // below.
            val items = arrayOf(resources.getString(R.string.imagen), resources.getString(R.string.archivo), resources.getString(R.string.perfil_o_recurso))
            // With -1 no item is preselected. Tapping an item acts at once and closes the dialog,
            // so there is no confirm button.
            a_builder.setSingleChoiceItems(items, -1) { dialog, whichButton ->
                when (whichButton) {
                    0 -> {
                        openFileDialogImage()
                        dialog.dismiss()
                    }
                    1 -> {
                        openFileDialogFile()
                        dialog.dismiss()
                    }
                    2 -> {
                        // No result is awaited from EntidadesPicker. When this screen comes back,
                        // onResume shows the resource banner if Globals.mensajeTemp.resource_data
                        // has been set.
                        val intent = Intent(applicationContext, EntidadesPicker::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("conversacion", true)
                        startActivity(intent)
                        dialog.dismiss()
                    }
                }
            }
            a_builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            a_builder.setTitle(resources.getString(R.string.que_tipo_elemento_quieres_adjuntar))
            a_builder.show()
        }

        // Both requests start together, and their callbacks may arrive in either order.
        descargarMensajes()
        descargarConversacion()

    }

    /**
     * Runs after onCreate and every time the user returns from another screen, so the title and
     * banners are rebuilt from Globals each time.
     */
    override fun onResume() {
        super.onResume()

        //Modifica el activity con los datos de la global Conversacion
        if (conversation != null && Globals.conversation?.id != conversation!!.id) Globals.conversation = conversation
        conversation = Globals.conversation
        toolbar = findViewById(R.id.tool_bar)
        // setSupportActionBar installs the toolbar as the action bar, which is where the menu from
        // onCreateOptionsMenu is shown.
        if (Globals.conversation != null) {
            toolbar!!.title = Globals.conversation!!.title
            setSupportActionBar(toolbar)
        }

        //Cita y recurso
        if (Globals.mensajeTemp != null) {
            if (Globals.mensajeTemp!!.reply_to_message_data != null) {
                mostrarCita()
            }
            if (Globals.mensajeTemp!!.resource_data != null) {
                mostrarRecurso()
            }
        }
    }

    /*--------------------------------------------------------------------
						Descargar informacion del server
	*-------------------------------------------------------------------*/
    private fun descargarMensajes() {
        //Progress bar
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        // Each call adds a new 100 by 100 px spinner centred in the overlay layout. The response
        // handler hides the whole overlay with GONE.
        val layoutParams = RelativeLayout.LayoutParams(100, 100)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, layoutParams)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val client = APIClient(applicationContext)
        if (Globals.conversation == null) {
            return
        }
        // Asks for the messages of Globals.conversation. The callback branches on the HTTP status,
        // or on a non-null error when no response arrived.
        client.fetchMensajes(Globals.conversation!!.id, object : MensajesInterface {
            override fun onFetched(mensajes: Response<Mensaje.RootArray>?, error: Throwable?) {


                if (error == null) {
                    // 200 fills the list. 403 and unlisted codes hide the overlay and attach the
                    // empty view. 409 shows the update-required toast.
                    when (mensajes!!.code()) {
                        200 -> {
                            cargarLista(mensajes.body())
                            relativeLayout!!.visibility = View.GONE
                        }
                        403 -> {
                            relativeLayout!!.visibility = View.GONE
                            // With the empty view set, the ListView shows a_conversacion_vs
                            // whenever its adapter is missing or has no rows.
                            listview!!.emptyView = findViewById(R.id.a_conversacion_vs)
                        }
                        409 -> {
                            //Actualizar Api
                            relativeLayout!!.visibility = View.GONE
                            Toast.makeText(this@Conversacion, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        }
                        200, 403, 409 -> {

                        }
                        else -> {
                            //Error servidor
                            relativeLayout!!.visibility = View.GONE
                            listview!!.emptyView = findViewById(R.id.a_conversacion_vs)
                            Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    //Error conexion
                    relativeLayout!!.visibility = View.GONE
                    listview!!.emptyView = findViewById(R.id.a_conversacion_vs)
                    Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }

            }
        })
    }

    /**
     * A null body throws inside the try and is only printed, so the list stays as it was. The user
     * refresh still runs afterwards.
     */
    private fun cargarLista(mensajesList: Mensaje.RootArray?) {
        try {
            Globals.mensajes = ArrayList()
            // Globals.mensajes and mensajeArrayList are given the same list object. Reversing it
            // in place, for example [A, B, C] to [C, B, A], reorders both, so an adapter position
            // matches the Globals.mensajes index that onClick reads.
            Globals.mensajes = mensajesList!!.data
            mensajeArrayList = mensajesList.data
            Collections.reverse(mensajeArrayList)
            // The activity is passed as the listener, so row image taps come back to onClick.
            mensajesAdapter = MensajesAdapter(this, R.layout.list_item_mensaje, mensajeArrayList!!, this)
            listview!!.adapter = mensajesAdapter
            listview!!.visibility = View.VISIBLE
            listview!!.emptyView = findViewById(R.id.a_conversacion_vs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The current user is fetched again after every message load, including one whose parsing
        // failed.
        actualizarDatosUsuario()
    }


    /**
     * Replaces Globals.conversation and the local copy with the server's version, updates the
     * title, then draws the activity bar and project icon. A 403 is ignored without any message.
     */
    private fun descargarConversacion() {
        val client = APIClient(applicationContext)
        client.fetchConversacion(Globals.conversation!!.id, object : ConversacionInterface {
            override fun onFetched(conversacion: Response<Conversation.RootObject>?, error: Throwable?) {
                if (error == null) {
                    when (conversacion!!.code()) {
                        200 -> {
                            //Modificar global
                            Globals.conversation = conversacion.body()!!.data
                            conversation = Globals.conversation
                            toolbar?.title = conversation!!.title
                            pintarActivity()
                        }
                        403 -> {

                        }
                        409 -> {
                            //Actualizar Api
                            Toast.makeText(this@Conversacion, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        }
                        200, 403, 409 -> {

                        }
                        else -> {
                            //Error servidor
                            Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    //Error conexion
                    Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun pintarActivity() {
        // Shows the link back to the related activity, and tints the project icon when there is no
        // project.
        val activity_ll = findViewById<LinearLayout>(R.id.a_conversacion_activity_ll)
        val activityTitle = findViewById<TextView>(R.id.a_conversacion_activity_tv)

        var fromActivities = "no"
        // The bar is shown only when the extra is missing or equals "no". Any other value, such as
        // "yes", keeps it hidden.
        if (intent.getStringExtra("fromActivities") != null) {
            fromActivities = intent.getStringExtra("fromActivities")!!
        }

        if (Globals.conversation!!.activity_data != null && fromActivities == "no") {
            activity_ll.visibility = View.VISIBLE
            // The {x} token in the localized text is replaced with the activity title.
            activityTitle.text = resources.getString(R.string.volver_a_la_actividad).replace("{x}", Globals.conversation!!.activity_data!!.title)

            activity_ll.setOnClickListener {
                // ActividadDetalle receives the activity through Globals.actividad rather than the
                // intent, so it is stored before the screen starts.
                Globals.actividad = Globals.conversation!!.activity_data!!
                val intent = Intent(applicationContext, ActividadDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }

        // menuGlobal is only set in onCreateOptionsMenu. If the conversation response arrives
        // before the options menu exists, the project icon keeps its colour.
        rocket_icon = menuGlobal?.findItem(R.id.menu_conversacion_proyecto)?.icon ?: return
        // mutate() gives this icon its own drawable state, so the colour filter does not change
        // other users of the same drawable resource.
        if (Globals.conversation!!.related_project == null) {
            rocket_icon!!.mutate()
            rocket_icon!!.setColorFilter(resources.getColor(R.color.colorBlackText), PorterDuff.Mode.SRC_ATOP)
        }

    }
    /**
     * position is an index into Globals.mensajes, which shares its order with the adapter list;
     * see cargarLista.
     */
    override fun onClick(v: View, position: Int) {
        //Crear cita a la Globals
        Globals.mensajeTemp!!.reply_to_message_data = Globals.mensajes!![position]
        mostrarCita()
    }

    /**
     * Fills the quote banner from Globals.mensajeTemp.reply_to_message_data and copies its id into
     * mensajePost.
     */
    private fun mostrarCita() {
        //Mostrar en la parte superior
        val cita_ll = findViewById<LinearLayout>(R.id.a_conversacion_cita_ll)
        cita_ll.visibility = View.VISIBLE
        val citaUsuario = findViewById<TextView>(R.id.a_conversacion_cita_name_tv)
        val citaMensaje = findViewById<TextView>(R.id.a_conversacion_cita_body_tv)

        //datos para la cita: the quoted message is a row of the list, so its body is left as it is
        var cuerpo = Globals.mensajeTemp!!.reply_to_message_data!!.body
        // An empty or null body is replaced by a label. A resource gives perfil_adjunto, and a
        // file, checked second, overrides that with the image or file label. Example: an empty
        // body with an image file shows imagen_adjunta.
        if (Globals.mensajeTemp!!.reply_to_message_data!!.body == null || Globals.mensajeTemp!!.reply_to_message_data!!.body == "") {
            if (Globals.mensajeTemp!!.reply_to_message_data!!.resource_data != null) {
                cuerpo = resources.getString(R.string.perfil_adjunto)
            }
            if (Globals.mensajeTemp!!.reply_to_message_data!!.file_data != null) {
                val data = Globals.mensajeTemp!!.reply_to_message_data!!.file_data
                // is_image is force-unwrapped, so a file_data without is_image throws here.
                if (data!!.is_image!!) {
                    cuerpo = resources.getString(R.string.imagen_adjunta)
                } else {
                    cuerpo = resources.getString(R.string.archivo_adjunto)
                }
            }
        }

        citaUsuario.text = Globals.mensajeTemp!!.reply_to_message_data!!.user_data!!.name
        citaMensaje.text = cuerpo
        // The message colour must be a string Color.parseColor accepts, such as "#RRGGBB".
        // Otherwise it throws IllegalArgumentException.
        citaUsuario.setTextColor(Color.parseColor(Globals.mensajeTemp!!.reply_to_message_data!!.color))

        //Cambiar color de Barra
        val barra = findViewById<LinearLayout>(R.id.a_conversacion_cita_barra_ll)
        (barra.background.mutate() as GradientDrawable).setColor(Color.parseColor(Globals.mensajeTemp!!.reply_to_message_data!!.color))

        //Añadir id del mensaje citado
        Globals.mensajePost!!.reply_to_message_id = Globals.mensajeTemp!!.reply_to_message_data!!.id

        //Accion de cerrar cita
        val cerrarCita = findViewById<ImageView>(R.id.a_conversacion_cita_close_iv)
        cerrarCita.setOnClickListener {
            cita_ll.visibility = View.GONE
            // Hiding and showing the list in the same pass makes it lay out again once the banner
            // above it is gone.
            listview!!.visibility = View.GONE
            listview!!.visibility = View.VISIBLE

            //Borrar cita del mensaje
            Globals.mensajePost!!.reply_to_message_id = null
            Globals.mensajeTemp!!.reply_to_message_data = null
        }
    }

    /**
     * Fills the resource banner from Globals.mensajeTemp.resource_data. Picasso loads the
     * thumbnail and shows the placeholder while loading and on failure.
     */
    private fun mostrarRecurso() {
        //Mostrar en la parte superior
        val resource_ll = findViewById<LinearLayout>(R.id.a_conversacion_recurso_ll)
        resource_ll.visibility = View.VISIBLE
        val resourceTitulo = findViewById<TextView>(R.id.a_conversacion_resource_title_tv)
        val resourceBody = findViewById<TextView>(R.id.a_conversacion_resource_body_tv)

        //datos del recurso
        resourceTitulo.text = Globals.mensajeTemp!!.resource_data!!.name
        resourceBody.text = Globals.mensajeTemp!!.resource_data!!.description

        //Imagen
        val resourceImagen = findViewById<ImageView>(R.id.a_conversacion_resource_iv)
        Picasso.with(applicationContext)
                .load(Globals.mensajeTemp!!.resource_data!!.image_thumb_url)
                .placeholder(R.drawable.photoplaceholder)
                .error(R.drawable.photoplaceholder)
                .into(resourceImagen)

        //Añadir id del resource
        Globals.mensajePost!!.resource_id = Globals.mensajeTemp!!.resource_data!!.id

        //Accion de cerrar recurso
        val cerrarRecurso = findViewById<ImageView>(R.id.a_conversacion_recurso_close_iv)
        cerrarRecurso.setOnClickListener {
            resource_ll.visibility = View.GONE
            listview!!.visibility = View.GONE
            listview!!.visibility = View.VISIBLE

            //Borrar recurso del mensaje
            Globals.mensajePost!!.resource_id = null
            // Same pairing as the quote: mensajePost and mensajeTemp are cleared together so the
            // send and the next onResume agree.
            Globals.mensajeTemp!!.resource_data = null
        }
    }

    /**
     * isFile is true for documents from the file chooser and false for images from the image
     * picker. The file or image itself is already in mensajePost when this runs.
     */
    private fun mostrarFile(isFile: Boolean, path: String) {
        //Mostrar en la parte superior
        val file_ll = findViewById<LinearLayout>(R.id.a_conversacion_file_ll)
        val file_file_ll = findViewById<LinearLayout>(R.id.a_conversacion_file_file_ll)
        val file_cv = findViewById<CardView>(R.id.a_conversacion_file_cv)

        file_ll.visibility = View.VISIBLE
        val titulo = findViewById<TextView>(R.id.a_conversacion_file_title_tv)
        val type = findViewById<TextView>(R.id.a_conversacion_file_type_tv)
        //datos del archivo
        val extension = FilenameUtils.getExtension(path)
        val nombre = FilenameUtils.getBaseName(path)

        val image = findViewById<ImageView>(R.id.a_conversacion_file_iv)

        if (isFile) {
            file_file_ll.visibility = View.VISIBLE
            file_cv.visibility = View.GONE

            // For a path "/sdcard/Informe.final.pdf", type shows "PDF" and the title shows
            // "Informe.final.pdf". An earlier image attachment hid both.
            type.visibility = View.VISIBLE
            titulo.visibility = View.VISIBLE
            type.text = extension.toUpperCase()
            titulo.text = nombre + "." + extension
        } else {
            file_file_ll.visibility = View.VISIBLE
            file_cv.visibility = View.VISIBLE

            type.visibility = View.GONE
            titulo.visibility = View.GONE

            val imgFile = java.io.File(path)
            Glide.with(this.application)
                    .load(imgFile)
                    .into(image)
            // Sets the preview height to a sixth of the screen width; for example, a 1080 px wide
            // screen gives 180 px. CENTER_CROP fills that box.
            image.layoutParams.height = this@Conversacion.width/6
            image.scaleType = ImageView.ScaleType.CENTER_CROP

        }

        //Accion de cerrar archivo
        val cerrarArchivo = findViewById<ImageView>(R.id.a_conversacion_file_close_iv)
        // Closing the attachment also removes any quote, from both drafts and the quote banner,
        // but leaves a selected resource in place.
        cerrarArchivo.setOnClickListener {
            file_ll.visibility = View.GONE
            listview!!.visibility = View.GONE
            listview!!.visibility = View.VISIBLE

            //Borrar archivo y cita del mensaje
            findViewById<LinearLayout>(R.id.a_conversacion_cita_ll).visibility = View.GONE
            // Both fields are cleared because an image may be stored in either one: GIFs go into
            // file and other images into image.
            Globals.mensajePost!!.image = null
            Globals.mensajePost!!.file = null
            Globals.mensajePost!!.reply_to_message_id = null
            Globals.mensajeTemp!!.reply_to_message_data = null
        }
    }

    /**
     * Hides the banners and clears the text box before the request. mensajeTemp.body keeps the
     * text so the failure branches can put it back.
     */
    private fun enviarMensaje() {
        val cita_ll = findViewById<LinearLayout>(R.id.a_conversacion_cita_ll)
        cita_ll.visibility = View.GONE
        Globals.mensajeTemp!!.body = msg_et!!.text.toString()
        msg_et!!.setText("")

        val resourceLL = findViewById<LinearLayout>(R.id.a_conversacion_recurso_ll)
        resourceLL.visibility = View.GONE
        val fileLL = findViewById<LinearLayout>(R.id.a_conversacion_file_ll)
        fileLL.visibility = View.GONE

        //Avisar del envio
        Toast.makeText(this, resources.getString(R.string.enviando), Toast.LENGTH_SHORT).show()

        val client = APIClient(applicationContext)
        // The whole Globals.mensajePost is sent. It is only emptied on a 200, so after a failure
        // it still holds the quote, resource and attachment for the next tap.
        client.enviarMensaje(Globals.conversation!!.id, Globals.mensajePost, object : MensajesPostInterface {
            override fun onMensajeEnviado(mensaje: Response<Mensaje.RootObject>?, error: Throwable?) {


                if (error == null) {
                    when (mensaje!!.code()) {
                        200 -> {
                            //Adaptador
                            mensajeArrayList!!.add(mensaje.body()!!.data!!)
                            mensajesAdapter!!.notifyDataSetChanged()
                            //Borrar datos temporales
                            Globals.mensajePost!!.resource_id = null
                            Globals.mensajePost!!.reply_to_message_id = null
                            Globals.mensajePost!!.body = null
                            Globals.mensajePost!!.image = null
                            Globals.mensajePost!!.file = null
                            // A new empty Mensaje replaces mensajeTemp, dropping any quote or
                            // resource kept for display.
                            Globals.mensajeTemp = Mensaje(null, null, null, null, null, null, null, null, null, null, null)
                        }
                        403 -> {
                            Toast.makeText(this@Conversacion, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            // Puts the typed text back and redraws the quote and resource banners
                            // from mensajeTemp. The file banner is not redrawn, although
                            // mensajePost still holds the encoded data.
                            msg_et!!.setText(Globals.mensajeTemp!!.body)
                            if (Globals.mensajeTemp!!.reply_to_message_data != null) {
                                mostrarCita()
                            }
                            if (Globals.mensajeTemp!!.resource_data != null) {
                                mostrarRecurso()
                            }

                        }
                        // 402 makes no change, and the text already cleared from the box is not
                        // restored.
                        402 -> {

                        }
                        409 -> {
                            //Actualizar API
                            dialog?.dismiss()
                            Toast.makeText(this@Conversacion, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()

                        }
                        200, 402, 403, 409 -> {

                        }
                        else -> {
                            //Error servidor
                            Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            msg_et!!.setText(Globals.mensajeTemp!!.body)
                            if (Globals.mensajeTemp!!.reply_to_message_data != null) {
                                mostrarCita()
                            }
                            if (Globals.mensajeTemp!!.resource_data != null) {
                                mostrarRecurso()
                            }
                        }
                    }
                } else {
                    //Error conexion
                    Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    msg_et!!.setText(Globals.mensajeTemp!!.body)
                    if (Globals.mensajeTemp!!.reply_to_message_data != null) {
                        mostrarCita()
                    }
                    if (Globals.mensajeTemp!!.resource_data != null) {
                        mostrarRecurso()
                    }
                }


            }

        })

    }

    /*--------------------------------------------------------------------
						MENU ACTIONBAR
	---------------------------------------------------------------------*/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stores the menu so pintarActivity can reach the project item once the conversation
        // arrives.
        menuInflater.inflate(R.menu.menu_conversacion, menu)
        menuGlobal = menu

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.menu_conversacion_info -> {
                // is_group_conversation is force-unwrapped, so a conversation without that flag
                // throws when this item is tapped.
                if (Globals.conversation!!.is_group_conversation!!) {
                    val intent = Intent(this, ConversacionGrupoDetalle::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // REQUEST_CODE is matched later in onActivityResult to finish this screen.
                    startActivityForResult(intent, REQUEST_CODE)
                } else {
                    val intent = Intent(this, ConversacionDetalle::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }

                true
            }
            R.id.menu_conversacion_proyecto -> {
                // When there is no related project the tap is consumed and does nothing, matching
                // the icon tinted in pintarActivity.
                if (Globals.conversation!!.related_project != null) {
                    Globals.project = Globals.conversation!!.related_project
                    val intent = Intent(this, ProyectoDetalle::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }

                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    /**
     * Any exception is swallowed here, so a failed decode or read leaves the drafts unchanged and
     * shows nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // 100 is the request code set in openFileDialogImage. Only images[0] is used, since
            // the picker runs in single-selection mode.
            if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
                val images = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!
                val extension = FilenameUtils.getExtension(images[0].path)
                // A GIF's raw bytes are Base64-encoded into mensajePost.file. Any other image is
                // decoded and recompressed as JPEG at quality 75 into mensajePost.image.
                if (extension == "gif") {
                    val encodedImage = Base64.encodeToString(FileUtils.readFileToByteArray(java.io.File(images[0].path)), Base64.DEFAULT)
                    if (encodedImage == null) {
                        Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show()
                        return
                    }
                    Globals.mensajePost!!.file = encodedImage
                } else {
                    // If decodeFile cannot read the path it returns null, and compress then throws
                    // into the outer catch.
                    val bitmap = BitmapFactory.decodeFile(images[0].path)
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                    // Base64.DEFAULT wraps the output in lines and pads it, so the request carries
                    // that form.
                    val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                    if (encodedImage == null) {
                        Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show()
                        return
                    }

                    Globals.mensajePost!!.image = encodedImage
                }
                // false selects the image preview layout of the attachment banner.
                mostrarFile(false, images[0].path)
            }
            // REQUEST_CODE is the request code used when opening ConversacionGrupoDetalle. A
            // RESULT_OK carrying "close" = true closes this screen as well.
            if (requestCode == REQUEST_CODE) {
                if (resultCode == RESULT_OK){
                    // A RESULT_OK with no data throws on data!!, and the outer catch ignores it.
                    val cerrar = data!!.getBooleanExtra("close", false)
                    if (cerrar) {
                        finish()
                    }
                }
            }
        }catch (e:Exception){

        }
    }


    /*--------------------------------------------------------------------
						FILE CHOOSER
	---------------------------------------------------------------------*/

    private fun openFileDialogFile() {
        // The chooser lists only files with these extensions. The chosen file is read whole into
        // memory, then Base64-encoded.
        ChooserDialog().with(this)
                .withFilter(false, false, "pdf", "doc", "docx", "xls", "xlsx")
                .withChosenListener { path, file ->
                    var encodedFile: String?
                    try {
                        // An IOException while reading leaves encodedFile null, which shows the
                        // error toast and leaves mensajePost unchanged.
                        encodedFile = Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.DEFAULT)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        encodedFile = null
                    }

                    if (encodedFile == null) {
                        Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show()
                        return@withChosenListener
                    }

                    // This is the same field that holds GIF images, so choosing a document
                    // replaces an earlier GIF and the other way round.
                    Globals.mensajePost!!.file = encodedFile
                    mostrarFile(true, path)
                }.build()
                .show()
    }

    private fun openFileDialogImage() {
        // Each colour is written as "#" plus the hex form of its ARGB int. For example, 0xFF2196F3
        // becomes "#ff2196f3".
        ImagePicker.with(this)                         //  Initialize ImagePicker with activity context
                .setToolbarColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorBackgroundPrimary)))         //  Toolbar color
                .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorPrimaryDark)))       //  StatusBar color
                .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorBlackText)))         //  Toolbar text color
                .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorBlueElements)))        //  Toolbar icon color
                .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorBlueElements)))         //  ProgressBar color
                .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(this.application, R.color.colorBackgroundGrey)))         //  Background color
                .setCameraOnly(false)               //  Camera mode
                .setMultipleMode(false)              //  Select multiple images or single image
                .setFolderMode(true)                //  Folder mode
                .setShowCamera(true)                //  Show camera button
                .setFolderTitle(resources.getString(R.string.albumes))              //  Folder title
                .setImageTitle(resources.getString(R.string.galerias))             //  Image title
                .setDoneTitle(resources.getString(R.string.hecho))              //  Done button title
                .setMaxSize(10)                     //  Max images can be selected
                .setSavePath(resources.getString(R.string.app_name))         //  Image capture folder name
                .setSelectedImages(ArrayList())          //  Selected images
                .setAlwaysShowDoneButton(true)      //  Always show done button
                .setRequestCode(100)                //  Request code
                .setKeepScreenOn(true)              //  Keep screen on when selecting images
                .start()
    }

    /*
     *
     * 					PERMISOS
     *
     */

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // firstOrNull returns null for an empty result array, which is not PERMISSION_GRANTED, so
        // the denied toast also shows in that case.
        when (requestCode) {
            FILE_CHOOSER -> if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, resources.getString(R.string.permisodenegado), Toast.LENGTH_SHORT).show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    //------------------------------------------------------------------------------------------
    //										DESCARGAR DATOS DEL USUARIO
    // Los vuelve a descargar para comprobar que los datos son correctos

    private fun actualizarDatosUsuario(){
        // Loads the current user again by Globals.usuario id. A 200 replaces Globals.usuario and
        // saves the main fields and token in the default shared preferences.
        val client = APIClient(this)
        client.fetchUserData(Globals.usuario!!.id, object: UsuarioInterface{
            override fun onFetched(usuario: Response<Usuario.RootObject>?, error: Throwable?) {
                if (error == null) {
                    when (usuario!!.code()) {
                        200 -> {
                            //Se carga la informacion del usuario
                            Globals.usuario = usuario.body()!!.data

                            //Guardando la informacion del usuario
                            PreferenceManager.getDefaultSharedPreferences(this@Conversacion).edit().let {
                                // Stores the email, id, name, avatar URLs and token one key each.
                                // apply() writes them asynchronously.
                                it.putString("email", usuario.body()!!.data.email)
                                it.putString("id", usuario.body()!!.data.id)
                                it.putString("name", usuario.body()!!.data.name)
                                it.putString("avatar_image_url", usuario.body()!!.data.avatar_image_url)
                                it.putString("avatar_image_thumb_url", usuario.body()!!.data.avatar_image_thumb_url)
                                it.putString("auth_token", usuario.body()!!.data.auth_token)
                                Globals.authToken = usuario.body()!!.data.auth_token
                                it.apply()
                            }

                        }
                        403 -> {
                            // Clears Globals.usuario and Globals.token and opens Login with
                            // SINGLE_TOP. This screen is not finished, so it stays in the back
                            // stack.
                            Toast.makeText(this@Conversacion, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            //Borrando informacion previa almacenada
                            Globals.usuario = null
                            Globals.token = null
                            //Ir al Login
                            val intent = Intent(this@Conversacion, Login::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)

                        }
                        402 -> {

                        }
                        200, 402, 403 -> {

                        }
                        else -> {
                            //Error servidor
                            Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    //Error conexion
                    Toast.makeText(this@Conversacion, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }

            }
        })
    }

}

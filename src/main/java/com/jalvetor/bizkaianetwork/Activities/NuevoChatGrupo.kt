/*
 * Builds and submits a new group conversation: the user enters a name and description, toggles
 * privacy, picks an avatar from the camera or gallery, and assembles a member list with admin
 * roles. Members live in two parallel lists, Globals.usuarioPickerArrayList for display and
 * conversacionPost.users for roles. These must stay index-aligned because a list click uses one
 * position for both. New members come back from UserPicker through Globals.usuarioPicker, which
 * onResume consumes. The Done menu item validates with check(), encodes the avatar and posts
 * conversacionPost through APIClient, opening Conversacion on a 200 response.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.UsuariosCrearConversacionGrupoRolAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.ConversationUser
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.ImageUtils
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList

import retrofit2.Response

class NuevoChatGrupo : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var relativeLayout: RelativeLayout
    /**
     * Read from the "subgrupo" extra in onCreate; when true, the member lists are seeded from
     * Globals.usuarioPickerArrayListTemp instead of starting empty.
     */
    var fromCrearSubGrupo: Boolean? = null
    lateinit var progressBar: ProgressBar
    /**
     * Request body filled in stages: users and is_private during editing, then image, title,
     * description and is_group_conversation just before sending.
     */
    lateinit var conversacionPost: ConversacionPost
    lateinit var usuariosAdapter: UsuariosCrearConversacionGrupoRolAdapter
    lateinit var nombre: EditText
    lateinit var descripcion: EditText
    lateinit var esPrivado: Switch
    lateinit var usuarios_lv: MyListView
    lateinit var imagen: ImageView
    lateinit var add_image: ImageView
    /**
     * MediaStore entry created before the camera is launched; above KITKAT the camera is told to
     * write the photo here, and onActivityResult reads it back from this URI.
     */
    var imageUri: Uri? = null
    /**
     * Scaled avatar kept for upload; it stays null if no image was picked or decoding failed, and
     * then no image field is set on the request.
     */
    var bitmapavatar: Bitmap? = null

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with LocaleHelper.onAttach before the activity is set up, so the
        // resources behind every getString call here come from the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_chat_grupo)

        toolbar = findViewById(R.id.tool_bar)
        toolbar.setTitle(resources.getString(R.string.t_nuevo_chat))
        setSupportActionBar(toolbar)

        val context = this

        relativeLayout = findViewById(R.id.a_nuevo_chat_grupo_rl)

        // users and is_private get values right away, so the later users!! dereferences find a
        // list and an untouched switch means a non-private conversation.
        conversacionPost = ConversacionPost(null, null, null, null, null, null)
        conversacionPost.users = ArrayList()
        conversacionPost.is_private = false

        // Clears picker state shared through Globals, so a selection left from an earlier screen
        // is not added to this conversation.
        Globals.usuarioPicker = null
        Globals.usuarioPickerArrayList = ArrayList()

        fromCrearSubGrupo = intent.getBooleanExtra("subgrupo", false)

        // Seeding both lists in the same loop keeps index i of the display list and of the roles
        // list on the same user; a membership_type of "admin" becomes is_admin true, and any other
        // value becomes false.
        if(fromCrearSubGrupo!!)
        {
            for(usuarioTemp : ConversationUser in Globals.usuarioPickerArrayListTemp!!)
            {
                Globals.usuarioPickerArrayList!!.add(usuarioTemp.user_data)

                if(usuarioTemp.membership_type.equals("admin"))
                    conversacionPost.users!!.add(UsuarioConversacionPost(usuarioTemp.user_data.id, true, null))
                else
                    conversacionPost.users!!.add(UsuarioConversacionPost(usuarioTemp.user_data.id, false, null))
            }
        }

        nombre = findViewById(R.id.a_nuevo_chat_grupo_nombre_et)
        descripcion = findViewById(R.id.a_nuevo_chat_grupo_descripcion_et)
        esPrivado = findViewById(R.id.a_nuevo_chat_grupo_es_privado_sw)
        usuarios_lv = findViewById(R.id.a_nuevo_chat_grupo_usuarios_lv)
        findViewById<LinearLayout>(R.id.a_nuevo_chat_grupo_anadir_usuarios_ll).setOnClickListener {
            val intent = Intent(context, UserPicker::class.java)
            intent.putExtra("tipo_picker", "chat_grupo")
            // No result is requested from UserPicker; onResume instead looks for a picked user in
            // Globals.usuarioPicker when this screen comes back.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)

        }
        imagen = findViewById(R.id.a_nuevo_chat_grupo_iv)
        add_image = findViewById(R.id.a_nuevo_chat_grupo_add_image_iv)
        add_image.setOnClickListener {
            val cameraIntents = ArrayList<Intent>()

            // Create our AlertDialog
            val builder = AlertDialog.Builder(context)
            builder.setTitle(resources.getString(R.string.seleccionimagen))
            builder.setMessage(resources.getString(R.string.seleccionaimagendelagaleriaocamara))

            // Setup the Positive (camera) button.
            builder.setPositiveButton(resources.getString(R.string.camara), { dialogInterface, i ->
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, "Nueva Foto")
                values.put(MediaStore.Images.Media.DESCRIPTION, "Desde tu camara")

                // On Marshmallow and later, read and write storage permissions are requested one
                // at a time, read first. The camera starts from here only once both are already
                // granted; otherwise onRequestPermissionsResult continues the flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), NuevoChatGrupo.MY_READ_EXTERNAL_STORAGE)
                    } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), NuevoChatGrupo.MY_READ_EXTERNAL_STORAGE)
                    } else {
                        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values)
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                        startActivityForResult(intent, NuevoChatGrupo.REQUEST_IMAGE_CAPTURE)
                    }
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values)
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    startActivityForResult(intent, NuevoChatGrupo.REQUEST_IMAGE_CAPTURE)
                } else {
                    imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(cameraIntent, NuevoChatGrupo.REQUEST_IMAGE_CAPTURE)
                }
            })

            // Setup the Negative (galery) button.
            builder.setNegativeButton(resources.getString(R.string.galeria), { dialogInterface, i ->
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                val chooserIntent = Intent.createChooser(intent, "Select Source")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray<Parcelable>())
                startActivityForResult(chooserIntent, REQUEST_IMAGE_GALLERY)
            })

            builder.show()
        }

        // Mirrors the switch into the request body on each toggle, so is_private matches the last
        // state without reading the switch at send time.
        esPrivado.setOnCheckedChangeListener { compoundButton, b -> conversacionPost.is_private = b }
    }

    override fun onResume() {
        super.onResume()
        val context = this

        // The adapter is rebuilt on every resume over the same two shared lists, so any member
        // added below shows up once the adapter is attached.
        usuariosAdapter = UsuariosCrearConversacionGrupoRolAdapter(context, R.layout.list_item_usuario_rol, Globals.usuarioPickerArrayList!!, conversacionPost.users!!)
        // A non-null usuarioPicker means a user was picked; it is appended to both lists as a
        // non-admin and then cleared, so a later resume does not add it again.
        if(Globals.usuarioPicker != null)
        {
            Globals.usuarioPickerArrayList!!.add(Globals.usuarioPicker!!)
            conversacionPost.users!!.add(UsuarioConversacionPost(Globals.usuarioPicker!!.id, false, null))
            Globals.usuarioPicker = null

            usuarios_lv.adapter = usuariosAdapter
        }
        else
            usuarios_lv.adapter = usuariosAdapter

        // position indexes both lists at once, which is why every add and remove has to touch both
        // of them.
        usuarios_lv.setOnItemClickListener { adapterView, view, position, l ->

            val builder = AlertDialog.Builder(context)
            builder.setTitle(resources.getString(R.string.opciones))
            builder.setMessage(resources.getString(R.string.modifica_el_rol_del_usuario_o_eliminalo))

            builder.setPositiveButton(resources.getString(R.string.eliminar_usuario), { dialogInterface, i ->
                Globals.usuarioPickerArrayList!!.removeAt(position)
                // Keep the roles list aligned with the displayed users
                if (position < conversacionPost.users!!.size)
                    conversacionPost.users!!.removeAt(position)
                usuariosAdapter.notifyDataSetChanged()
            })

            // The negative button's label and action are chosen from is_admin at the moment the
            // dialog opens: an admin row offers removing the role, any other row offers granting
            // it.
            if(conversacionPost.users!![position].is_admin!!)
            {
                builder.setNegativeButton(resources.getString(R.string.quitar_de_administrador), { dialogInterface, i ->
                    conversacionPost.users!![position].is_admin = false
                    // Reassigning the same adapter makes the list view redraw its rows, so the
                    // changed role is shown.
                    usuarios_lv.adapter = usuariosAdapter
                })
            }
            else
            {
                builder.setNegativeButton(resources.getString(R.string.poner_de_administrador), { dialogInterface, i ->
                    conversacionPost.users!![position].is_admin = true
                    usuarios_lv.adapter = usuariosAdapter
                })
            }

            builder.setNeutralButton(resources.getString(R.string.cancelar), { dialogInterface, i ->

            })

            builder.show()
        }
    }

    /**
     * Both storage permission requests use MY_READ_EXTERNAL_STORAGE, so this handler receives
     * either one; only the first grant result is inspected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == NuevoChatGrupo.MY_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array, as when the request is cancelled, gives null from
            // firstOrNull and counts as a denial. A grant starts the camera the same way the fully
            // granted path in onCreate does.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {//cargar foto desde la camara

                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, "Nueva Foto")
                values.put(MediaStore.Images.Media.DESCRIPTION, "Desde tu camara")
                imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                startActivityForResult(intent, NuevoChatGrupo.REQUEST_IMAGE_CAPTURE)
            } else {
                Toast.makeText(this, resources.getString(R.string.permisodenegado), Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera result; any decode or scaling exception is printed, and bitmapavatar keeps its
        // previous value.
        if (requestCode == NuevoChatGrupo.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // The version test mirrors the launch code. Above KITKAT the full image was saved
                // to imageUri; at 19 or below only the "data" thumbnail exists.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    var thumbnail = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                    val bytes = ByteArrayOutputStream()
                    thumbnail = ImageUtils.scaleDown(thumbnail, 1024f, true)
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    bitmapavatar = thumbnail
                    // The preview is loaded by Picasso straight from imageUri, separately from the
                    // scaled bitmapavatar that is uploaded; the placeholder is also shown if
                    // loading fails.
                    Picasso.with(this)
                            .load(imageUri)
                            .placeholder(R.drawable.item_photo_placeholder)
                            .error(R.drawable.item_photo_placeholder)
                            .into(imagen)

                } else {
                    val extras = data!!.extras
                    var thumbnail = extras!!.get("data") as Bitmap
                    val bytes = ByteArrayOutputStream()
                    thumbnail = ImageUtils.scaleDown(thumbnail, 1024f, true)
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    bitmapavatar = thumbnail
                    imagen.setImageBitmap(bitmapavatar)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Gallery result; data.data is the content URI of the picked image.
        if (requestCode == NuevoChatGrupo.REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
            var galleryBitmap: Bitmap? = null

            val uri = data!!.data
            try {
                galleryBitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                val bytes = ByteArrayOutputStream()
                galleryBitmap = ImageUtils.scaleDown(galleryBitmap!!, 1024f, true)
                galleryBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                bitmapavatar = galleryBitmap
                imagen.setImageBitmap(bitmapavatar)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nuevo_chat_grupo, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true only for the Done item; every other item takes the superclass result.
        var bHandled = false
        when (item.itemId) {
            R.id.menu_nuevo_chat_grupo_hecho -> {
                bHandled = true

                // If check() fails, nothing is sent and no overlay appears; the error mark set by
                // check() shows which field is missing.
                if(check())
                {
                    val context = this

                    // A 100 by 100 pixel progress bar is centered on the overlay layout, and the
                    // overlay stays visible while the request is in flight.
                    progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)

                    relativeLayout.addView(progressBar,params)
                    relativeLayout.setVisibility(View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE)

                    if(bitmapavatar != null)
                    {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // The avatar is re-encoded at JPEG quality 40 only at send time.
                        // Base64.DEFAULT breaks output into 76-character lines, so the breaks are
                        // stripped to send one continuous string.
                        bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream)
                        val b = byteArrayOutputStream.toByteArray()
                        var base64 =  Base64.encodeToString(b,Base64.DEFAULT)
                        base64 = base64.replace("[\n\r]".toRegex(), "")
                        conversacionPost.image = base64
                    }

                    conversacionPost.title = nombre.text.toString()
                    conversacionPost.description = descripcion.text.toString()
                    conversacionPost.is_group_conversation = true

                    val apiClient = APIClient(this.application)
                    apiClient.nuevaConversacion(conversacionPost, object: ConversationPostInterface
                    {
                        override fun onConversacionEnviada(
                                response: Response<Conversation.RootObject>?, t: Throwable?) {

                            // t is tested before response!!, so a failure reported through t never
                            // dereferences the response and falls through to the final else.
                            if(t == null && response!!.code() == 200)
                            {
                                Toast.makeText(context,resources.getString(R.string.conversacion_creada),Toast.LENGTH_SHORT).show()
                                val intent = Intent(applicationContext, Conversacion::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                startActivity(intent)
                                // Globals.conversation carries the created conversation's data to
                                // the Conversacion screen; finish drops this form from the back
                                // stack.
                                Globals.conversation = response.body()!!.data
                                finish()
                            }
                            else if(t == null && response!!.code() == 403)
                            {
                                Toast.makeText(context,resources.getString(R.string.credenciales_no_validas),Toast.LENGTH_LONG).show()
                                relativeLayout.setVisibility(View.GONE)
                            }
                            else if(t == null && response!!.code() == 402)
                            {
                                relativeLayout.setVisibility(View.GONE)
                            }
                            else if(t == null && response!!.code() == 409)
                            {
                                Toast.makeText(context,resources.getString(R.string.actualizacionnecesaria),Toast.LENGTH_LONG).show()
                            }
                            else if(t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)
                            {

                            }
                            else
                            {
                                // Any other status code, or any throwable, shows the connection
                                // error and hides the overlay so the form can be submitted again.
                                Toast.makeText(context,resources.getString(R.string.errorconexion),Toast.LENGTH_LONG).show()
                                relativeLayout.setVisibility(View.GONE)
                            }
                        }
                    })
                }
            }
            else -> bHandled = super.onOptionsItemSelected(item)
        }
        return bHandled
    }

    /**
     * Returns false at the first empty field, so with both fields empty only nombre gets an error
     * mark. Trimming with it <= ' ' drops leading and trailing spaces and control characters, so "
     * " counts as empty.
     */
    private fun check(): Boolean {

        if(nombre.text.toString().trim { it <= ' ' }.isEmpty())
        {
            nombre.error = resources.getString(R.string.camporequerido)
            return false
        }
        else if(nombre.text.toString().isEmpty())
        {
            nombre.error = resources.getString(R.string.camporequerido)
            return false
        }

        if(descripcion.text.toString().trim { it <= ' ' }.isEmpty())
        {
            descripcion.error = resources.getString(R.string.camporequerido)
            return false
        }
        else if(descripcion.text.toString().isEmpty())
        {
            descripcion.error = resources.getString(R.string.camporequerido)
            return false
        }

        return true
    }

    /**
     * Request codes that route callbacks: 2 and 3 select the onActivityResult branches, and 4 is
     * checked in onRequestPermissionsResult.
     */
    companion object {
        const val REQUEST_IMAGE_CAPTURE = 2
        const val REQUEST_IMAGE_GALLERY = 3

        const val MY_READ_EXTERNAL_STORAGE = 4
    }
}

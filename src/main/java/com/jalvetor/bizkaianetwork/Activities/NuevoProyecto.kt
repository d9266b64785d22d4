/*
 * Hosts a form for creating a project: it collects name, description, video URL, a privacy flag,
 * an optional image and several picked values, then sends them through APIClient and opens the
 * project detail screen on success. Picker screens for type, plan, needs, conversation, related
 * users and related resources run as separate activities. They hand their choices back through
 * shared Globals fields, which onCreate resets and onResume reads each time this screen comes back
 * to the front. onOptionsItemSelected runs check(), then builds a ProjectPost from the fields,
 * newProject and the globals. The image arrives through ImagePicker in onActivityResult and is
 * kept as a bitmap until submission.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.RelacionRecursosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionUsuariosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Plan
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.ProjectType
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.ModelPost.ProjectPost
import com.jalvetor.bizkaianetwork.ModelPost.RelationShipPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import retrofit2.Response

class NuevoProyecto : AppCompatActivity() {

    var nombre: EditText? = null
    var descripcion: EditText? = null
    var url: EditText? = null
    var tipo: TextView? = null
    var quenecesita: TextView? = null
    var plan: TextView? = null
    var esPrivado: Switch? = null
    var usuarios_lv: MyListView? = null
    var relaciones_lv: MyListView? = null
    /**
     * Holds only is_private and conversation_data between picker round trips; it is never sent
     * itself, only read when projectPost is filled.
     */
    var newProject: Project? = null
    /**
     * Created once per activity instance, so a second submit overwrites the fields set by the
     * first; image is only replaced when a bitmap exists.
     */
    var projectPost = ProjectPost()
    var relacionUsuariosAdapter: RelacionUsuariosAdapter? = null
    var relacionRecursosAdapter: RelacionRecursosAdapter? = null
    var toolbar: Toolbar? = null
    var anadir_conversacion: LinearLayout? = null
    var detalle_conversacion: LinearLayout? = null
    /**
     * Null until an image is picked; while null, no image is put into projectPost and onResume
     * shows the placeholder instead.
     */
    var bitmapavatar: Bitmap? = null
    var imagen_projecto: ImageView? = null
    var add_image: ImageView? = null
    /**
     * Overlay that stays hidden until a submit passes check(); the progress spinner is added to it
     * at that point.
     */
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null


    /**
     * Wraps the base context with LocaleHelper.onAttach, so resources read by this activity, such
     * as the string lookups below, come from the context it returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_proyecto)
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = this.resources.getString(R.string.t_nuevo_proyecto)
        setSupportActionBar(toolbar)
        relativeLayout = findViewById(R.id.a_nuevo_proyecto_rl)
        relativeLayout!!.visibility = View.GONE
        nombre = findViewById(R.id.a_nuevo_proyecto_nombre_et)
        descripcion = findViewById(R.id.a_nuevo_proyecto_descripcion_et)
        url = findViewById(R.id.a_nuevo_proyecto_video_et)
        esPrivado = findViewById(R.id.a_nuevo_proyecto_es_privado_sw)

        // Esto es un contenedor de temprales.
        newProject = Project()
        // Starts as non-private; after this only the switch listener changes it.
        newProject!!.is_private = false
        // Vaciamos globals
        Globals.needsTemp = ArrayList()
        Globals.needsQueNecesita = ArrayList()
        Globals.selectedNeedsOffers = ArrayList()
        Globals.planPicker = null
        Globals.conversationPicker = null
        Globals.projectTypePicker = null
        // Relacion recurso
        Globals.relatedResourceArrayList = ArrayList()
        relaciones_lv = findViewById(R.id.a_nuevo_proyecto_entidades_lv)
        // A tap asks for confirmation and then removes that row from the shared global list; the
        // adapter wraps the same list object, so notifyDataSetChanged is enough to redraw.
        relaciones_lv!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val builder =
                AlertDialog.Builder(this@NuevoProyecto)
            builder.setTitle(this@NuevoProyecto.resources.getString(R.string.eliminar))
            builder.setMessage(this@NuevoProyecto.resources.getString(R.string.deseas_eliminar_el_recurso))
            builder.setPositiveButton(this@NuevoProyecto.resources.getString(R.string.si), DialogInterface.OnClickListener { dialog, which ->
                Globals.relatedResourceArrayList!!.removeAt(position)
                relacionRecursosAdapter!!.notifyDataSetChanged()
            })
            builder.setNegativeButton(this@NuevoProyecto.resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, which -> })
            builder.show()
        }


        // Relacion usuario.
        Globals.relatedUserArrayList = ArrayList()
        usuarios_lv = findViewById(R.id.a_nuevo_proyecto_usuarios_lv)
        val anadir_usuario_ll = findViewById<LinearLayout>(R.id.a_nuevo_proyecto_anadir_usuario_ll)
        anadir_usuario_ll.setOnClickListener {
            val intent = Intent(this@NuevoProyecto, RelacionUsuario::class.java)
            // FLAG_ACTIVITY_SINGLE_TOP reuses the picker if it is already on top instead of
            // stacking a second copy; the result comes back through Globals, not an activity
            // result.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        val anadir_relaciones_ll = findViewById<LinearLayout>(R.id.a_nuevo_proyecto_anadir_relaciones_ll)
        anadir_relaciones_ll.setOnClickListener {
            val intent = Intent(this@NuevoProyecto, RelacionRecurso::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }


        // Tipo de proyecto
        tipo = findViewById<View>(R.id.a_nuevo_proyecto_tipo_tv) as TextView
        tipo!!.setOnClickListener {
            val intent = Intent(applicationContext, ProyectTypePicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }


        // Plan
        plan = findViewById<View>(R.id.a_nuevo_proyecto_plan_tv) as TextView
        plan!!.setOnClickListener {
            val intent = Intent(applicationContext, PlanPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }


        // Etiquetas que necesita
        quenecesita = findViewById<View>(R.id.a_nuevo_proyecto_que_necesita_tv) as TextView
        quenecesita!!.setOnClickListener {
            // Vaciamos el temporal
            Globals.needsTemp = ArrayList()
            val intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("need", "quenecesita")
            startActivity(intent)
        }


        // Conversacion
        anadir_conversacion = findViewById(R.id.a_nuevo_proyecto_anadir_conversacion_ll)
        anadir_conversacion!!.setOnClickListener {
            val intent = Intent(this@NuevoProyecto, ConversacionPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        detalle_conversacion = findViewById(R.id.a_nuevo_proyecto_conversacion_ll)
        // On confirmation both newProject.conversation_data and Globals.conversationPicker are
        // cleared; clearing only the project field would not last, because onResume copies the
        // global back whenever it is non-null.
        detalle_conversacion!!.setOnClickListener {
            val builder =
                AlertDialog.Builder(this@NuevoProyecto)
            builder.setTitle(this@NuevoProyecto.resources.getString(R.string.eliminar))
            builder.setMessage(this@NuevoProyecto.resources.getString(R.string.deseas_eliminar_la_conversacion))
            builder.setPositiveButton(this@NuevoProyecto.resources.getString(R.string.si),
                DialogInterface.OnClickListener { dialog, which ->
                    newProject!!.conversation_data = null
                    Globals.conversationPicker = null
                    anadir_conversacion!!.visibility = View.VISIBLE
                    detalle_conversacion!!.visibility = View.GONE
                })
            builder.setNegativeButton(this@NuevoProyecto.resources.getString(R.string.no),
                DialogInterface.OnClickListener { dialog, which -> })
            builder.show()
        }
        // Keeps newProject.is_private in step with the switch; submission reads it from there.
        esPrivado!!.setOnCheckedChangeListener { buttonView, isChecked -> newProject!!.is_private = isChecked }

        imagen_projecto = findViewById(R.id.a_nuevo_projecto_iv)
        add_image = findViewById(R.id.a_nuevo_projecto_add_image_iv)
        add_image!!.setOnClickListener {
            cambiarFoto()
        }

    }

    /**
     * Runs after onCreate and again each time a picker closes, so every label and list here is
     * rebuilt from the current Globals values.
     */
    override fun onResume() {
        super.onResume()

        // Relacion usuario.
        val relatedUserArrayList: ArrayList<RelatedUser> = Globals.relatedUserArrayList!!
        // Each resume makes a new adapter over the global list itself, so additions made by the
        // picker show up without copying.
        relacionUsuariosAdapter = RelacionUsuariosAdapter(
            this,
            R.layout.list_item_relacion_usuario,
            relatedUserArrayList
        )
        usuarios_lv!!.adapter = relacionUsuariosAdapter

        // Relacion recurso
        val relatedResourceArrayList: ArrayList<RelatedResource> =
            Globals.relatedResourceArrayList!!
        relacionRecursosAdapter = RelacionRecursosAdapter(
            this,
            R.layout.list_item_relacion_recurso,
            relatedResourceArrayList
        )
        relaciones_lv!!.adapter = relacionRecursosAdapter

        //Conversacion
        if (Globals.conversationPicker != null)
            newProject!!.conversation_data = Globals.conversationPicker
        if (newProject!!.conversation_data == null) {
            anadir_conversacion!!.visibility = View.VISIBLE
            detalle_conversacion!!.visibility = View.GONE
        } else {
            anadir_conversacion!!.visibility = View.GONE
            detalle_conversacion!!.visibility = View.VISIBLE
            val iv =
                findViewById<CircleImageView>(R.id.a_nuevo_proyecto_conversacion_iv)
            val name =
                findViewById<TextView>(R.id.a_nuevo_proyecto_conversacion_title_tv)
            val title =
                findViewById<TextView>(R.id.a_nuevo_proyecto_conversacion_body_tv)
            // Loads the conversation thumbnail, falling back to the placeholder both while loading
            // and when the load fails.
            Picasso.with(applicationContext).load(newProject!!.conversation_data!!.image_thumb_url)
                .placeholder(R.drawable.photoplaceholder)
                .error(R.drawable.photoplaceholder)
                .into(iv)
            name.text = newProject!!.conversation_data!!.title
            title.text = newProject!!.conversation_data!!.description
        }
        // With no plan picked, the label keeps whatever text it already has.
        if (Globals.planPicker != null) {
            val plan: Plan = Globals.planPicker!!
            this.plan!!.text = plan.title
        }
        // Unlike the plan label, the type label is blanked whenever no type is picked.
        if (Globals.projectTypePicker == null) {
            tipo!!.text = ""
        } else {
            val type: ProjectType = Globals.projectTypePicker!!
            tipo!!.text = type.title
        }
        // Joins the need titles with ", ", e.g. titles A, B and C give "A, B, C"; with an empty
        // list the label is left as it was.
        if (Globals.needsQueNecesita!!.size != 0) {
            var et: String? = null
            for (need in Globals.needsQueNecesita!!) {
                et = if (et == null)
                    need.title
                else
                    "$et, " + need.title
            }
            quenecesita!!.text = et
        }
        // onActivityResult runs before onResume when the picker returns, so a freshly chosen
        // bitmap is already set here.
        if (bitmapavatar != null) {
            imagen_projecto!!.setImageBitmap(bitmapavatar)
        } else {
            Glide.with(applicationContext)
                .load(R.drawable.item_photo_placeholder)
                .into(imagen_projecto!!)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nuevo_proyecto, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The done item validates, shows the spinner, builds projectPost and sends it; any other item
     * falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return if (item.itemId == R.id.menu_nuevo_proyecto_hecho) {
            // check() guarantees a non-blank name and description and a non-null planPicker, which
            // the plan.id lookup below relies on.
            if (check()) {
                // A new 100 by 100 pixel spinner is centred in the overlay on each submit that
                // passes validation.
                progressBar =
                    ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // Menu de hecho
                if (bitmapavatar != null) {
                    val baos: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream()
                    // Re-encodes the bitmap as JPEG at quality 40 and Base64; Base64.DEFAULT
                    // breaks lines every 76 characters, so the replace strips \n and \r to send a
                    // single-line string.
                    bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, baos)
                    val b: ByteArray = baos.toByteArray()
                    val avatar =
                        Base64.encodeToString(b, Base64.DEFAULT).replace("[\n\r]".toRegex(), "")
                    projectPost.image = avatar
                }
                // Nombre
                projectPost.name = nombre!!.text.toString()
                // Description
                projectPost.description = descripcion!!.text.toString()
                // Video_url
                projectPost.video_url = url!!.text.toString()
                // Tipo de proyecto
                var type_id: String? = null
                if (Globals.projectTypePicker != null) {
                    val type: ProjectType = Globals.projectTypePicker!!
                    type_id = type.id
                }
                projectPost.type_id = type_id
                projectPost.is_private = newProject!!.is_private
                // Safe call: conversation_id is null when no conversation is attached.
                projectPost.conversation_id = newProject!!.conversation_data?.id
                // Necesita
                projectPost.needs = Globals.needsQueNecesita
                // Plan
                val plan: Plan = Globals.planPicker!!
                // Not null here, because check() returned false earlier when planPicker was null.
                projectPost.plan_id = plan.id

                // Relacion usuario.
                val related_users: ArrayList<RelationShipPost> = ArrayList()
                // Each related user becomes a RelationShipPost holding the user id and the
                // relationship type id; both user_data and relationship_data are dereferenced with
                // !!, so a picked entry must carry both.
                val relatedUserArrayList: ArrayList<RelatedUser> =
                    Globals.relatedUserArrayList!!
                for (ru in relatedUserArrayList) {
                    val temp = RelationShipPost()
                    temp.id = ru.user_data!!.id
                    temp.relationship_type_id = ru.relationship_data!!.id
                    related_users.add(temp)
                }
                projectPost.related_users = related_users
                // Relacion recurso
                val related_resource: ArrayList<RelationShipPost> = ArrayList()
                // Same mapping for resources: resource id plus relationship type id, one post
                // entry per list row, kept in list order.
                for (ru in Globals.relatedResourceArrayList!!) {
                    val temp = RelationShipPost()
                    temp.id = ru.resource_data!!.id
                    temp.relationship_type_id = ru.relationship_data!!.id
                    related_resource.add(temp)
                }
                projectPost.related_resources = related_resource
                // The request is asynchronous; the overlay stays up until the callback decides
                // what to show.
                APIClient(application).nuevoProyecto(projectPost, object : ProjectInterface {
                    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                        // Every branch first requires error == null, so any thrown error falls to
                        // the final else; 200 succeeds, 403 shows a credentials message, 402 only
                        // hides the overlay, and 409 shows an update-required message.
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(
                                this@NuevoProyecto,
                                resources.getString(R.string.proyecto_creado),
                                Toast.LENGTH_SHORT
                            ).show()
                            // Guardar el objeto en globals.
                            Globals.project = response.body()!!.data
                            // Globals.project is set before the detail screen starts; finish()
                            // then drops this form so Back does not return to it.
                            val intent =
                                Intent(this@NuevoProyecto, ProyectoDetalle::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                            finish()
                        } else if (error == null && response!!.code() == 403) {
                            Toast.makeText(
                                this@NuevoProyecto,
                                resources.getString(R.string.credenciales_no_validas),
                                Toast.LENGTH_LONG
                            ).show()
                            relativeLayout!!.visibility = View.GONE
                        } else if (error == null && response!!.code() == 402) {
                            relativeLayout!!.visibility = View.GONE
                        } else if (error == null && response!!.code() == 409) {
                            Toast.makeText(
                                this@NuevoProyecto,
                                resources.getString(R.string.actualizacionnecesaria),
                                Toast.LENGTH_LONG
                            ).show()
                        } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        } else {
                            // Reached on a network error or on any status code not handled above.
                            Toast.makeText(
                                this@NuevoProyecto,
                                resources.getString(R.string.errorconexion),
                                Toast.LENGTH_LONG
                            ).show()
                            relativeLayout!!.visibility = View.GONE
                        }
                    }
                })
            }
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Opens the image picker in single-image mode with folders and a camera tile; request code 100
     * is the value onActivityResult matches. Each colour int is printed as hex, e.g. an opaque
     * 0xFF112233 becomes "#ff112233".
     */
    private fun cambiarFoto() {
        ImagePicker.with(this)
            .setToolbarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundPrimary)))
            .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorPrimaryDark)))
            .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlackText)))
            .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
            .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
            .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundGrey)))
            .setCameraOnly(false) // intent initial only for camera
            .setMultipleMode(false) // select multiple images or single image
            .setFolderMode(true) // use folderMode
            .setShowCamera(true) // show camera icon
            .setFolderTitle(resources.getString(R.string.albumes)) // folder selection title
            .setImageTitle(resources.getString(R.string.galerias)) // image selection title
            .setDoneTitle(resources.getString(R.string.hecho)) // done button text
            .setMaxSize(10)
            .setSavePath(resources.getString(R.string.app_name)) // path where it will be saved in external storage
            .setSelectedImages(ArrayList()) // images already selected
            .setAlwaysShowDoneButton(true) // set always shown done button in multiple mode
            .setRequestCode(100) // request code for the result
            .setKeepScreenOn(true) // keep screen on
            .start()
    }

    /**
     * Acts only on request 100 with RESULT_OK and data; any other result leaves the current image
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            // Reads the list under the "ImagePickerImages" key and throws if it is absent; only
            // the first image is used, matching single mode.
            val images: ArrayList<Image> = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!
            Glide.with(application)
                .load(images[0].path)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.item_photo_placeholder)
                        .error(R.drawable.item_photo_placeholder)
                )
                .into(imagen_projecto!!)
            // The view is filled by Glide first; if decodeFile cannot decode the path it returns
            // null and the method exits with bitmapavatar unchanged.
            val bitmap = BitmapFactory.decodeFile(images[0].path) ?: return
            val bos = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)
            // The kept bitmap is full-size; it is compressed again, at quality 40, only when the
            // form is submitted.
            this.bitmapavatar = bitmap
        }
    }


    /**
     * Checks name, then description, then plan, and stops at the first failure, so only one error
     * shows at a time. trim { it <= ' ' } removes leading and trailing spaces and control
     * characters, so "   " counts as empty.
     */
    private fun check(): Boolean {

        if (nombre!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        } else if (nombre!!.text.toString().isEmpty()) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        } else if (descripcion!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        } else if (descripcion!!.text.toString().isEmpty()) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        } else if (Globals.planPicker == null) {
            Toast.makeText(
                this@NuevoProyecto,
                resources.getString(R.string.selecciona_un_plan),
                Toast.LENGTH_SHORT
            ).show()
            return false
        } else {
            return true
        }
    }


}

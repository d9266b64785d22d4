/*
 * Edits an existing project that must already be in Globals.project, because onCreate dereferences
 * it with !! right away. onCreate fills the name, description, video and privacy fields from it
 * and seeds the plan, type and needs selections held on Globals. The picker and relation screens
 * it opens read and write those same Globals values, and onResume redraws the lists, conversation
 * card, plan, type and needs each time this screen comes back. Removing a relation or the
 * conversation, and changing or deleting the image, each call APIClient right away. Each shows a
 * spinner overlay and, on 200, swaps Globals.project for the project the server returns. The
 * menu's done item runs check(), builds a ProjectEditPost and closes the screen once the server
 * accepts it.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.RelacionRecursosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionUsuariosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.ModelPost.ImagePost
import com.jalvetor.bizkaianetwork.ModelPost.ProjectEditPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

import retrofit2.Response

class EditarProyecto : AppCompatActivity() {

    /**
     * Each request builds a fresh spinner and adds it to relativeLayout, so this field only points
     * at the most recently created one.
     */
    var progressBar: ProgressBar? = null
    /**
     * Overlay container: set VISIBLE when a request starts and GONE in most response branches,
     * which is how the spinner inside it is hidden.
     */
    var relativeLayout: RelativeLayout? = null
    var toolbar: Toolbar? = null
    var nombre: EditText? = null
    var descripcion: EditText? = null
    var plan : TextView? = null
    var url: EditText? = null
    var quenecesita: TextView? = null
    var tipo : TextView? = null
    var esPrivado: Switch? = null
    /**
     * Holds the image decoded in onActivityResult; enviarImagen reads it and encodes it again for
     * the upload.
     */
    var bitmapavatar: Bitmap? = null
    /**
     * One request body for the whole screen, filled field by field each time the done item passes
     * check().
     */
    var projectEditPost = ProjectEditPost()
    var anadir_conversacion : LinearLayout? = null
    var detalle_conversacion : LinearLayout? = null
    var imagen_proyecto : ImageView? = null
    var usuarios_lv : MyListView? = null
    var relaciones_lv : MyListView? = null
    var relacionUsuariosAdapter : RelacionUsuariosAdapter? = null
    var relacionRecursosAdapter : RelacionRecursosAdapter? = null
    /**
     * Working copy built in onCreate. When the edit request is built, only its is_private feeds
     * the request; name, description and video URL are read straight from the EditTexts.
     */
    var editProject: Project? = null

    /**
     * Passes the base context through LocaleHelper.onAttach before the Activity uses it, so the
     * getString lookups throughout go through the context it returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_proyecto)

        // Toolbar
        toolbar = findViewById(R.id.tool_bar)
        // The title is set on the Toolbar before it becomes the support action bar.
        toolbar!!.title = resources.getString(R.string.t_editar_proyecto)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_editar_proyecto_rl)

        nombre = findViewById(R.id.a_editar_proyecto_nombre_et)
        descripcion = findViewById(R.id.a_editar_proyecto_descripcion_et)
        url = findViewById(R.id.a_editar_proyecto_video_et)
        esPrivado = findViewById(R.id.a_editar_proyecto_es_privado_sw)

        // Iniciar proyecto editado y selectores
        editProject = Project()
        // Clears picker choices left over from earlier screens. Plan, type and needs are refilled
        // from the project further down, but conversationPicker stays null, so onResume overrides
        // the conversation only after a new pick on this visit.
        Globals.needsTemp = ArrayList()
        Globals.needsQueNecesita = ArrayList<Need>()
        Globals.planPicker = null
        Globals.conversationPicker = null
        Globals.projectTypePicker = null

        // The lists shown below are the project's own lists. onResume and the delete callbacks
        // reassign them from Globals.project whenever it changes.
        Globals.relatedResourceArrayList = Globals.project!!.related_resources

        relaciones_lv = findViewById(R.id.a_editar_proyecto_entidades_lv)

        // Tapping a resource row asks for confirmation before removing it. On 200 the list is
        // rebuilt from the returned project's related_resources rather than by dropping the row
        // locally, so it shows the server's state.
        relaciones_lv!!.setOnItemClickListener { parent, view, position, id ->
            var relatedResource: RelatedResource = parent.adapter.getItem(position) as RelatedResource

            var builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_el_recurso))
            builder.setPositiveButton(resources.getString(R.string.si)) { dialog, _ ->
                progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
                var params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar,params)
                relativeLayout!!.visibility= View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                var apiClient = APIClient(application)
                // Sends the project id with the id of the tapped RelatedResource.
                apiClient.proyectoEliminarRelacionOtroRecurso(Globals.project!!.id,relatedResource.id, object : ProjectInterface{
                    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                        // A non-null error means the call itself failed and falls through to the
                        // final else. When error is null, response is taken as non-null. A 402
                        // hides the overlay without a message, and 409 shows the update notice
                        // without hiding the overlay. Every other code shows the connection error.
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@EditarProyecto,resources.getString(R.string.relacion_eliminada), Toast.LENGTH_SHORT).show()
                            Globals.project = response.body()!!.data
                            Globals.relatedResourceArrayList = Globals.project!!.related_resources
                            relacionRecursosAdapter = RelacionRecursosAdapter(this@EditarProyecto, R.layout.list_item_relacion_recurso, Globals.relatedResourceArrayList!!)
                            relaciones_lv!!.adapter = relacionRecursosAdapter
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 403) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 402) {
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 409) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        }
                        else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                        }
                        else {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                    }
                })

            }
            builder.setNegativeButton(resources.getString(R.string.no)) { _, _ ->

            }
            builder.show()

        }

        // Same pattern as the resources list: the user list always mirrors
        // Globals.project.related_users.
        Globals.relatedUserArrayList = Globals.project!!.related_users

        usuarios_lv = findViewById(R.id.a_editar_proyecto_usuarios_lv)

        // Tapping a user row confirms, then removes that user. On 200 the adapter is rebuilt from
        // the returned project, so rows never change without a server reply.
        usuarios_lv!!.setOnItemClickListener { parent, view, position, id ->

            var relatedUser: RelatedUser = parent.adapter.getItem(position) as RelatedUser

            var builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.desear_eliminar_usuario))
            builder.setPositiveButton(resources.getString(R.string.si)) { dialog, i ->


                progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
                var params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar,params)
                relativeLayout!!.visibility= View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                var apiClient = APIClient(application)
                // Removes by relatedUser.user_data's id, the linked user's id, not an id of the
                // relation entry. user_data must be non-null or the !! throws.
                apiClient.proyectoEliminarRelacionOtroUsuario(Globals.project!!.id,relatedUser.user_data!!.id, object : ProjectInterface{
                    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@EditarProyecto,resources.getString(R.string.usuario_eliminado), Toast.LENGTH_SHORT).show()
                            Globals.project = response.body()!!.data
                            Globals.relatedUserArrayList = Globals.project!!.related_users
                            relacionUsuariosAdapter = RelacionUsuariosAdapter(this@EditarProyecto, R.layout.list_item_relacion_usuario, Globals.relatedUserArrayList!!)
                            usuarios_lv!!.adapter = relacionUsuariosAdapter
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 403) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 402) {
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 409) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        }
                        else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                        }
                        else {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                    }
                })

            }
            builder.setNegativeButton(resources.getString(R.string.no)) { dialog, i ->

            }
            builder.show()

        }

        // Opens RelacionUsuario flagged with "editar_proyecto". Nothing is read back here;
        // onResume rebuilds both relation lists from Globals.project when this screen returns.
        val addusuariollayout = findViewById<LinearLayout>(R.id.a_editar_proyecto_anadir_usuario_ll)
        addusuariollayout.setOnClickListener {
            val intent = Intent(this, RelacionUsuario::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("editar_proyecto",true)
            startActivity(intent)
        }

        val addrelacioneslayout = findViewById<LinearLayout>(R.id.a_editar_proyecto_anadir_relaciones_ll)
        addrelacioneslayout.setOnClickListener {
            // Same as adding a user, for RelacionRecurso; its results also show up through
            // onResume.
            val intent = Intent(this, RelacionRecurso::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("editar_proyecto",true)
            startActivity(intent)
        }

        // Elegir tipo de proyecto
        tipo = findViewById(R.id.a_editar_proyecto_tipo_tv)
        // The type picker is opened with the application context. onResume then shows whatever
        // Globals.projectTypePicker holds when this screen resumes.
        tipo!!.setOnClickListener {
            val intent = Intent(applicationContext, ProyectTypePicker::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }

        // Elegir plan
        plan = findViewById(R.id.a_editar_proyecto_plan_tv)
        // onResume shows the title of whatever Globals.planPicker holds after the plan picker
        // closes.
        plan!!.setOnClickListener {
            val intent = Intent(applicationContext, PlanPicker::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }

        // Necesidades de proyecto
        quenecesita = findViewById(R.id.a_editar_proyecto_que_necesita_tv)
        // Before NeedsPicker opens, needsTemp is emptied and selectedNeedsOffers is set from the
        // project's saved needs, not from needsQueNecesita, which may hold picks not yet saved.
        // The "need" extra carries "quenecesita".
        quenecesita!!.setOnClickListener {
            Globals.needsTemp = ArrayList()
            Globals.selectedNeedsOffers = Globals.project!!.needs

            val intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("need","quenecesita")
            startActivity(intent)
        }

        anadir_conversacion = findViewById(R.id.a_editar_proyecto_anadir_conversacion_ll)
        // This link is only visible while the project has no conversation. onResume applies
        // Globals.conversationPicker after the picker returns.
        anadir_conversacion!!.setOnClickListener {
            val intent = Intent(this, ConversacionPicker::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("editar_proyecto",true)
            startActivity(intent)
        }

        detalle_conversacion = findViewById(R.id.a_editar_proyecto_conversacion_ll)
        // Tapping the conversation card offers to remove it from the project. On 200 both
        // editProject's copy and conversationPicker are cleared, so the next onResume will not put
        // the old pick back. The two layouts are switched here because no onResume follows a
        // dialog.
        detalle_conversacion!!.setOnClickListener {

            var builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_la_conversacion))
            builder.setPositiveButton(resources.getString(R.string.si)) { dialog, i ->

                progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
                var params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar,params)
                relativeLayout!!.visibility= View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                var apiClient = APIClient(application)
                apiClient.proyectoEliminarConversacion(Globals.project!!.id, object : ProjectInterface{
                    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@EditarProyecto,resources.getString(R.string.conversacion_eliminada), Toast.LENGTH_SHORT).show()
                            Globals.project = response.body()!!.data
                            editProject!!.conversation_data = null
                            Globals.conversationPicker = null
                            anadir_conversacion!!.visibility = View.VISIBLE
                            detalle_conversacion!!.visibility = View.GONE
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 403) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 402) {
                            relativeLayout!!.visibility= View.GONE
                        }
                        else if (error == null && response!!.code() == 409) {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        }
                        else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                        }
                        else {
                            Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility= View.GONE
                        }
                    }
                })

            }
            builder.setNegativeButton(resources.getString(R.string.no)) { dialog, i ->

            }
            builder.show()

        }

        // This listener is registered before the switch is set at 344, so that call also writes
        // the same is_private value back into editProject.
        esPrivado!!.setOnCheckedChangeListener { buttonView, isChecked ->
          editProject!!.is_private = isChecked
        }

        // Seeds the working copy and the shared picker values from the loaded project. These are
        // the values sent on done unless the user changes them.
        editProject!!.name = Globals.project!!.name
        editProject!!.description = Globals.project!!.description
        editProject!!.video_url = Globals.project!!.video_url
        editProject!!.is_private = Globals.project!!.is_private
        Globals.planPicker = Globals.project!!.plan
        Globals.projectTypePicker = Globals.project!!.type_data
        Globals.needsQueNecesita = Globals.project!!.needs

        nombre!!.setText(editProject!!.name)
        descripcion!!.setText(editProject!!.description)
        url!!.setText(editProject!!.video_url)
        // Throws if the project's is_private is null, because of the !!.
        esPrivado!!.isChecked = editProject!!.is_private!!

        imagen_proyecto = findViewById(R.id.a_editar_proyecto_iv)
        // Glide loads the current image URL into the header. When image_url is null no picture is
        // loaded, and the container below is painted white instead.
        Glide.with(this)
                .load(Globals.project!!.image_url)
                .into(imagen_proyecto!!)

        if (Globals.project!!.image_url == null) {
            findViewById<LinearLayout>(R.id.a_editar_proyecto_image_ll).setBackgroundColor(Color.WHITE)
        }

        // The choice follows Globals.project.image_url, which the upload and delete responses
        // refresh. With no image the picker opens directly; otherwise a change/delete/cancel
        // dialog appears.
        imagen_proyecto!!.setOnClickListener {
            if (Globals.project!!.image_url == null) {
                cambiarFoto()
            }
            else {
                preguntasEdicionImagen()
            }
        }

    }

    /**
     * Runs after onCreate and again each time a picker or relation screen returns. Both relation
     * adapters are rebuilt from the current Globals.project, so any server-side change made
     * elsewhere shows up.
     */
    override fun onResume() {
        super.onResume()

        Globals.relatedUserArrayList = Globals.project!!.related_users
        Globals.relatedResourceArrayList = Globals.project!!.related_resources

        relacionUsuariosAdapter = RelacionUsuariosAdapter(this, R.layout.list_item_relacion_usuario,Globals.relatedUserArrayList!!)
        usuarios_lv!!.adapter = relacionUsuariosAdapter

        relacionRecursosAdapter = RelacionRecursosAdapter(this,R.layout.list_item_relacion_recurso,Globals.relatedResourceArrayList!!)
        relaciones_lv!!.adapter = relacionRecursosAdapter

        // A new conversation pick is written into Globals.project itself, not into editProject.
        // The edit request built on done has no conversation field.
        if (Globals.conversationPicker != null) {
            Globals.project!!.conversation_data = Globals.conversationPicker
        }

        // Conversación
        if (Globals.project!!.conversation_data == null) {
            anadir_conversacion!!.visibility = View.VISIBLE
            detalle_conversacion!!.visibility = View.GONE
        }
        else {
            anadir_conversacion!!.visibility = View.GONE
            detalle_conversacion!!.visibility = View.VISIBLE

            val conversacion_iv = findViewById<CircleImageView>(R.id.a_editar_proyecto_conversacion_iv)
            val conversacion_titulo = findViewById<TextView>(R.id.a_editar_proyecto_conversacion_title_tv)
            val conversacion_descripcion = findViewById<TextView>(R.id.a_editar_proyecto_conversacion_body_tv)

            // Picasso shows the placeholder while loading and also when the thumbnail fails to
            // load.
            Picasso.with(applicationContext)
                    .load(Globals.project!!.conversation_data!!.image_thumb_url)
                    .placeholder(R.drawable.photoplaceholder)
                    .error(R.drawable.photoplaceholder)
                    .into(conversacion_iv)

            conversacion_titulo.text = Globals.project!!.conversation_data!!.title
            conversacion_descripcion.text = Globals.project!!.conversation_data!!.description

        }

        // Plan
        if (Globals.planPicker != null) {
            plan!!.text = Globals.planPicker!!.title
        }

        // Tipo proyecto

        if (Globals.projectTypePicker == null) {
            tipo!!.text=""
        }
        else {
            tipo!!.text = Globals.projectTypePicker!!.title
        }


        // Necesidades
        if (Globals.needsQueNecesita!!.size != 0) {
            var neededString : String? = null
            for (i in 0 until Globals.needsQueNecesita!!.size) {
                if (neededString == null) {
                    neededString = (Globals.needsQueNecesita!![i]).title
                }
                else {
                    neededString = neededString + ", " +
                            (Globals.needsQueNecesita!![i]).title
                }
            }

            quenecesita!!.text = neededString
        }
    }

    /**
     * Adds the menu holding the done item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_proyecto, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the done item is handled here; everything else goes to the superclass.
        return when (item.itemId) {
            // Returns true whether or not check() passes. A failed check only shows the field
            // error or toast, and no request is made.
            R.id.menu_editar_proyecto_hecho -> {
                if (check()) {
                    progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
                    var params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar,params)
                    relativeLayout!!.visibility= View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // The text fields are read at send time, so typed edits go straight into the
                    // request without passing through editProject.
                    projectEditPost.name = nombre!!.text.toString()
                    projectEditPost.description = descripcion!!.text.toString()
                    projectEditPost.video_url = url!!.text.toString()
                    // The type id is null when no type has been picked, since the type is optional
                    // and check() does not require it.
                    projectEditPost.type_id = if (Globals.projectTypePicker != null) {
                        Globals.projectTypePicker!!.id
                    }
                    else {
                        null
                    }
                    projectEditPost.is_private = editProject!!.is_private
                    // Sends the shared needs list as it stands, whether it came from the project
                    // in onCreate or from NeedsPicker.
                    projectEditPost.needs = Globals.needsQueNecesita
                    // check() has already returned false when planPicker is null, so this !! does
                    // not throw on this path.
                    projectEditPost.plan_id = Globals.planPicker!!.id

                    var apiClient = APIClient(application)
                    // On 200 a toast is shown and the Activity finishes. Globals.project is not
                    // updated from this response here. The other codes are handled like the delete
                    // calls above.
                    apiClient.editarProyecto(Globals.project!!.id,projectEditPost, object : ProjectInterface{
                        override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                            if (error == null && response!!.code() == 200) {
                                Toast.makeText(this@EditarProyecto,resources.getString(R.string.proyecto_editado), Toast.LENGTH_SHORT).show()
                                finish()
                            }
                            else if (error == null && response!!.code() == 403) {
                                Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility= View.GONE
                            }
                            else if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility= View.GONE
                            }
                            else if (error == null && response!!.code() == 409) {
                                Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            }
                            else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                            }
                            else {
                                Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility= View.GONE
                            }
                        }
                    })
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Three-way dialog shown only when the project already has an image: change opens the picker,
     * delete calls eliminarFoto, and cancel does nothing.
     */
    private fun preguntasEdicionImagen() {

        var builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.imagen_del_recurso))
        builder.setMessage(resources.getString(R.string.que_quieres_hacer_con_la_foto_actual_del_recurso))
        builder.setPositiveButton(resources.getString(R.string.cambiar)){ dialog, i ->
            cambiarFoto()
        }
        builder.setNegativeButton(resources.getString(R.string.eliminar)) { dialog, i ->
            eliminarFoto()
        }
        builder.setNeutralButton(resources.getString(R.string.cancelar)) { dialog, i ->

        }
        builder.show()
    }

    /**
     * Request code 100 is the one set in cambiarFoto. Only the first returned image is used, which
     * matches the single-selection mode set there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null ) {
            val images = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!

            // The new image is previewed from its file path before the upload starts, so it shows
            // even if the upload then fails.
            Glide.with(application).load(images[0].path)
                    .into(imagen_proyecto!!)

            // If the file can't be decoded the method returns early: no overlay is shown and
            // nothing is uploaded.
            val bitmap = BitmapFactory.decodeFile(images[0].path) ?: return
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)

            // Stored for enviarImagen, which compresses this bitmap again at JPEG quality 40.
            bitmapavatar = bitmap

            enviarImagen()

        }

    }

    /**
     * Launches the image picker for one image, with folder browsing and a camera option. Each
     * colour resource is turned into a "#" string with Integer.toHexString of its ARGB int; for
     * example, opaque 0xFF2196F3 becomes "#ff2196f3". The result returns through onActivityResult
     * with request code 100.
     */
    private fun cambiarFoto() {
        ImagePicker.with(this)
                .setToolbarColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorBackgroundPrimary)))
                .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorPrimaryDark)))
                .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorBlackText)))
                .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorBlueElements)))
                .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorBlueElements)))
                .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(application,R.color.colorBackgroundGrey)))
                .setCameraOnly(false) // set camera only mode
                .setMultipleMode(false) // set multiple mode
                .setFolderMode(true) // set folder mode
                .setShowCamera(true) // set show camera icon
                .setFolderTitle(resources.getString(R.string.albumes)) // set folder title
                .setImageTitle(resources.getString(R.string.galerias)) // set image title
                .setDoneTitle(resources.getString(R.string.hecho)) // set done button title
                .setMaxSize(10) // set max size
                .setSavePath(resources.getString(R.string.app_name)) // set folder for saved images
                .setSelectedImages(ArrayList<Image>()) // set selected images, Array of Image Objects
                .setAlwaysShowDoneButton(true) // set Always Show Done button
                .setRequestCode(100) // set request code
                .setKeepScreenOn(true) // set Keep Screen On at the time of selecting images
                .start()


    }


    /**
     * Uploads bitmapavatar as a Base64 JPEG at quality 40. When bitmapavatar is null,
     * ImagePost.image stays unset and the request is still sent.
     */
    private fun enviarImagen() {
        progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
        var params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar,params)
        relativeLayout!!.visibility= View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val imagePost = ImagePost()
        if (bitmapavatar!=null) {
            val stream = ByteArrayOutputStream()
            bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, stream)
            val byteArray = stream.toByteArray()

            // Base64.DEFAULT breaks the output into lines. Removing every \n and \r sends the
            // image as one unbroken string.
            imagePost.image = Base64.encodeToString(byteArray, Base64.DEFAULT).replace("[\n\r]".toRegex(), "")

        }

        // On 200, Globals.project is replaced, so its image_url now drives the next tap on the
        // image toward the change/delete dialog.
        val client = APIClient(application)
        client.actualizarImagenProyecto(Globals.project!!.id, imagePost, object : ProjectInterface {
            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@EditarProyecto,resources.getString(R.string.imagen_actualizada), Toast.LENGTH_SHORT).show()
                    Globals.project = response.body()!!.data
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 402) {
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                }
                else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                }
                else {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility= View.GONE
                }
            }
        })
    }

    /**
     * Deletes the project image on the server. On 200 the view is cleared and Globals.project
     * replaced, so the next tap on the image opens the picker directly once the returned image_url
     * is null.
     */
    private fun eliminarFoto() {
        progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
        var params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar,params)
        relativeLayout!!.visibility= View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val client = APIClient(application)
        client.eliminarImagenProyecto(Globals.project!!.id, object : ProjectInterface {
            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@EditarProyecto,resources.getString(R.string.imagen_eliminada), Toast.LENGTH_SHORT).show()
                    Globals.project = response.body()!!.data
                    // Only the ImageView is cleared. The white background set in onCreate for a
                    // missing image is not applied here.
                    imagen_proyecto!!.setImageBitmap(null)
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 402) {
                    relativeLayout!!.visibility= View.GONE
                }
                else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                }
                else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                }
                else {
                    Toast.makeText(this@EditarProyecto, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility= View.GONE
                }
            }
        })
    }

    /**
     * Checks fields in order and stops at the first failure, so only one error shows at a time.
     * Trimming drops every char at or below ' ' (space and control characters), so "   " trims to
     * length 0 and is rejected. A plan is required; type and needs are not.
     */
    private fun check(): Boolean {
        if (nombre!!.text.toString().trim { it <= ' ' }.length == 0) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        else if (nombre!!.text.toString().length == 0) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        if (descripcion!!.text.toString().trim { it <= ' ' }.length == 0) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        else if (descripcion!!.text.toString().length == 0) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        // The plan is checked last, so a missing plan is only reported once name and description
        // pass.
        if (Globals.planPicker == null) {
            Toast.makeText(this,resources.getString(R.string.selecciona_un_plan), Toast.LENGTH_SHORT).show()

            return false
        }

        return true
    }


}

/*
 * Lets the user edit the task held in Globals.task, which belongs to the project in
 * Globals.project, and then save or delete it through APIClient. onCreate copies the task into a
 * TareaPost draft and wires each field to a dialog or picker that writes straight into that draft.
 * onResume redraws every field from the draft, which is how a user chosen on the picker screen
 * (returned through Globals.usuarioPicker) appears. Saving from the toolbar menu runs check()
 * first and then sends the draft; a successful save or delete replaces Globals.project with the
 * server's copy and closes the screen. Globals.task and Globals.project must be set before this
 * activity starts.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.ModelPost.TareaPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import java.util.Calendar

import retrofit2.Response

class EditarTarea : AppCompatActivity() {

    //region [ Variables ]
    var toolbar : Toolbar? = null
    var titulo : EditText? = null
    var tipo : TextView? = null
    var prioridad : TextView? = null
    var responsable : TextView? = null
    var fecha : TextView? = null
    /**
     * Holds the date picked in the dialog. It starts at the current moment, and since only year,
     * month and day are overwritten, the time-of-day fields keep the moment the activity was
     * created.
     */
    var dateCalendar = Calendar.getInstance()
    /**
     * Draft sent to the server on save. The dialogs and onResume read and write it, so its values
     * survive the round trip to the picker screen while this activity instance lives.
     */
    var tareaPost : TareaPost? = null
    /**
     * Overlay that is made visible while a request runs and set to GONE again on every failure
     * path; on success the activity finishes instead.
     */
    var relativeLayout : RelativeLayout? = null
    var progressBar : ProgressBar? = null

    /**
     * The base context goes through LocaleHelper.onAttach before the activity attaches it, so
     * resource lookups in this class use the context it returns.
     */
    override fun attachBaseContext(base: Context) {

        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    //endregion
    override fun onCreate(savedInstanceState : Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_tarea)

        //region [ Barra superior ]
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_editar_tarea)
        setSupportActionBar(toolbar)
        //endregion

        //region [ Variables ]
        tareaPost = TareaPost(null, null, null, null, null)
        // Title, type and date are copied as they are and may be null. Priority uses !!, so a task
        // with a null priority throws here. The assignee is stored as its id only, and stays null
        // when the task has none.
        tareaPost!!.title = Globals.task!!.title
        tareaPost!!.type = Globals.task!!.type
        tareaPost!!.priority = Globals.task!!.priority!!
        if (Globals.task!!.tasked_to != null) {
            tareaPost!!.tasked_to = Globals.task!!.tasked_to!!.id
        }
        tareaPost!!.date = Globals.task!!.date
        // Clears any earlier picker choice, so onResume only applies a user picked after this
        // screen opened. It then refills the shared user list with the user_data of every related
        // user of the project; a related user with null user_data throws.
        Globals.usuarioPicker = null
        Globals.usuarioPickerArrayList = ArrayList()
        for (userRelated : RelatedUser in Globals.project!!.related_users!!) {
            Globals.usuarioPickerArrayList!!.add(userRelated.user_data!!)
        }
        //endregion

        //region [ Logica ]
        //region [ Relative Layout ]
        this.relativeLayout = findViewById(R.id.a_editar_tarea_rl)
        //endregion

        //region [ Titulo ]
        this.titulo = findViewById(R.id.a_editar_tarea_titulo_et)
        //endregion

        //region [ Tipo ]
        this.tipo = findViewById(R.id.a_editar_tarea_tipo_tv)
        tipo!!.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            builder.let {
                // The order of these items must match the when branches below. For example, index
                // 2 stores "link" and shows the enlace string.
                val items : Array<CharSequence> = arrayOf(this.resources.getString(R.string.normal), this.resources.getString(R.string.archivo),
                                                          this.resources.getString(R.string.enlace), this.resources.getString(R.string.indicador),
                                                          this.resources.getString(R.string.texto))
                // -1 means no item is preselected, so the current type is not marked.
                builder.setSingleChoiceItems(items, -1, DialogInterface.OnClickListener { dialog, item ->

                    when (item) {

                        0 -> {

                            tareaPost!!.type = "regular"
                            tipo!!.text = this.resources.getString(R.string.normal)
                            dialog.dismiss()
                        }
                        1 -> {

                            tareaPost!!.type = "file"
                            tipo!!.text = this.resources.getString(R.string.archivo)
                            dialog.dismiss()
                        }
                        2 -> {

                            tareaPost!!.type = "link"
                            tipo!!.text = this.resources.getString(R.string.enlace)
                            dialog.dismiss()
                        }
                        3 -> {

                            tareaPost!!.type = "indicator"
                            tipo!!.text = this.resources.getString(R.string.indicador)
                            dialog.dismiss()
                        }
                        4 -> {

                            tareaPost!!.type = "text"
                            tipo!!.text = this.resources.getString(R.string.texto)
                            dialog.dismiss()
                        }
                    }
                })
                builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            }
            builder.setTitle(this.resources.getString(R.string.tipo_de_tarea))
            builder.show()
        }
        //endregion

        //region [ Prioridad ]
        this.prioridad = findViewById(R.id.a_editar_tarea_prioridad_tv)
        prioridad!!.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            builder.let {
                val items : Array<CharSequence> = arrayOf(this.resources.getString(R.string.sin_prioridad), this.resources.getString(R.string.baja),
                                                          this.resources.getString(R.string.media), this.resources.getString(R.string.alta))
                // Priority doubles as the checked index, so it must be 0..3 here; a priority of 2
                // marks the media item.
                builder.setSingleChoiceItems(items, tareaPost!!.priority!!, DialogInterface.OnClickListener { dialog, item ->

                    when (item) {

                        0 -> {

                            tareaPost!!.priority = 0
                            prioridad!!.text = this.resources.getString(R.string.sin_prioridad)
                            dialog.dismiss()
                        }
                        1 -> {

                            tareaPost!!.priority = 1
                            prioridad!!.text = this.resources.getString(R.string.baja)
                            dialog.dismiss()
                        }
                        2 -> {

                            tareaPost!!.priority = 2
                            prioridad!!.text = this.resources.getString(R.string.media)
                            dialog.dismiss()
                        }
                        3 -> {

                            tareaPost!!.priority = 3
                            prioridad!!.text = this.resources.getString(R.string.alta)
                            dialog.dismiss()
                        }
                    }
                })
                builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            }
            builder.setTitle(this.resources.getString(R.string.prioridad))
            builder.show()
        }
        //endregion

        //region [ Responsable ]
        this.responsable = findViewById(R.id.a_editar_tarea_responsable_tv)
        responsable!!.setOnClickListener {

            // The chosen user comes back through Globals.usuarioPicker, which onResume reads when
            // this screen comes back to the front.
            val intent = Intent(this, UserPickerLocal::class.java)
            // SINGLE_TOP reuses the picker if it is already on top of the task instead of stacking
            // a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        //endregion

        //region [ Fecha ]
        val dateCalendarPicker = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

            dateCalendar.set(Calendar.YEAR, year)
            // Calendar months are zero-based, the same as the value the date dialog delivers, so
            // it is stored without adjustment.
            dateCalendar.set(Calendar.MONTH, month)
            dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The label gets the display format while the draft gets the USA format for the
            // server; onResume turns the stored value back into display form with USA_EUR.
            fecha!!.text = DateConversion.getDashMidDateTime(application, dateCalendar.timeInMillis)
            tareaPost!!.date = DateConversion.getDashMidDateTimeUSA(application, dateCalendar.timeInMillis)
        }
        this.fecha = findViewById(R.id.a_editar_tarea_fecha_tv)
        fecha!!.setOnClickListener {

            // The dialog opens on the last picked date, or on today if no date has been picked
            // yet.
            val datePicker : DatePickerDialog = DatePickerDialog(this, dateCalendarPicker, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH),
                                                                 dateCalendar.get(Calendar.DAY_OF_MONTH))
            // Days before today cannot be chosen; the bound sits one second before now.
            datePicker.datePicker.minDate = System.currentTimeMillis() - 1000
            datePicker.show()
        }
        //endregion

        //region [ Borrar tarea ]
        findViewById<LinearLayout>(R.id.a_anadir_tarea_eliminar_ll).setOnClickListener {

            // Each tap adds a new large spinner, 100 by 100 pixels, centered in the overlay.
            this.progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout!!.addView(progressBar, params)
            relativeLayout!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
            val client = APIClient(application)
            client.borrarTarea(Globals.project!!.id, Globals.task!!.id, object : ProjectInterface {
                override fun onFetched(response : Response<Project.RootObject>?, error : Throwable?) {

                    // When error is null the response is assumed to be non-null. On 200 the
                    // project in the body replaces Globals.project, so screens that read it
                    // afterwards no longer see the task.
                    if (error == null && response!!.code() == 200) {

                        Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.tarea_eliminada), Toast.LENGTH_SHORT).show()
                        Globals.project = response.body()!!.data
                        finish()

                        return
                    }

                    if (error == null && response!!.code() == 403) {

                        Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.credenciales_no_validas),
                                       Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE

                        return
                    }

                    // A 402 only hides the overlay and shows no message.
                    if (error == null && response!!.code() == 402) {

                        relativeLayout!!.visibility = View.GONE

                        return
                    }

                    if (error == null && response!!.code() == 409) {

                        Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.actualizacionnecesaria),
                                       Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE

                        return
                    }

                    if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                        return
                    }

                    // Reached on a thrown error or on any code other than 200, 402, 403 and 409.
                    Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            })
        }
        //endregion
        //endregion
    }

    /**
     * Keeps the typed title in tareaPost while a picker is open, so onResume redraws it.
     */
    override fun onPause() {
        super.onPause()
        tareaPost!!.title = titulo!!.text.toString()
    }

    override fun onResume() {

        // Runs after onCreate and on every later resume, such as a return from the user picker, so
        // each field is redrawn from the draft rather than from Globals.task.
        titulo!!.setText(tareaPost!!.title)
        // An unknown or null type leaves the label as it was.
        when (tareaPost!!.type) {

            "regular" -> tipo!!.text = this.resources.getString(R.string.normal)
            "file" -> tipo!!.text = this.resources.getString(R.string.archivo)
            "link" -> tipo!!.text = this.resources.getString(R.string.enlace)
            "indicator" -> tipo!!.text = this.resources.getString(R.string.indicador)
            "text" -> tipo!!.text = this.resources.getString(R.string.texto)
        }
        // A priority outside 0..3 leaves the label unchanged; each branch writes back the same
        // value it matched.
        when (tareaPost!!.priority) {

            0 -> {

                tareaPost!!.priority = 0
                prioridad!!.text = this.resources.getString(R.string.sin_prioridad)
            }
            1 -> {

                tareaPost!!.priority = 1
                prioridad!!.text = this.resources.getString(R.string.baja)
            }
            2 -> {

                tareaPost!!.priority = 2
                prioridad!!.text = this.resources.getString(R.string.media)
            }
            3 -> {

                tareaPost!!.priority = 3
                prioridad!!.text = this.resources.getString(R.string.alta)
            }
        }
        if (tareaPost!!.date != null) {

            fecha!!.text = DateConversion.USA_EUR(applicationContext, tareaPost!!.date)
        }
        // The task's own assignee is drawn first, and a picker choice then overrides both the
        // label and the draft id, so a new pick wins.
        if (Globals.task!!.tasked_to != null) {

            responsable!!.text = Globals.task!!.tasked_to!!.name
        }
        if (Globals.usuarioPicker != null) {

            responsable!!.text = Globals.usuarioPicker!!.name
            tareaPost!!.tasked_to = Globals.usuarioPicker!!.id
        }
        super.onResume()
    }

    //region [ Barra superior ]
    override fun onCreateOptionsMenu(menu : Menu) : Boolean {

        // Adds the done action that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_nueva_tarea, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {

        return if (item.itemId == R.id.menu_nueva_tarea_hecho) {

            if (check()) {

                this.progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE
                // The field is read again here because the draft only receives the typed title on
                // pause.
                tareaPost!!.title = titulo!!.text.toString()
                val client = APIClient(application)
                // Sends the whole draft, including fields the user did not touch, for the task id
                // in Globals.task.
                client.editarTarea(Globals.project!!.id, Globals.task!!.id, tareaPost, object : ProjectInterface {
                    override fun onFetched(response : Response<Project.RootObject>?, error : Throwable?) {

                        if (error == null && response!!.code() == 200) {

                            Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.tarea_editada), Toast.LENGTH_SHORT).show()
                            Globals.project = response.body()!!.data
                            finish()

                            return
                        }

                        // Each failure branch hides the overlay so the user can try again; the
                        // draft keeps its values.
                        if (error == null && response!!.code() == 403) {

                            Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.credenciales_no_validas),
                                           Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE

                            return
                        }

                        if (error == null && response!!.code() == 402) {

                            relativeLayout!!.visibility = View.GONE

                            return
                        }

                        if (error == null && response!!.code() == 409) {

                            Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.actualizacionnecesaria),
                                           Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE

                            return
                        }

                        if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                            return
                        }

                        Toast.makeText(this@EditarTarea, this@EditarTarea.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                    }
                })
            }
            // True is returned for the done item even when check() fails, so the tap counts as
            // handled and nothing is sent.
            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }
    //endregion

    //region [ Validacion ]
    private fun check() : Boolean {

        // Trimming every character up to and including the space character makes a title of only
        // spaces or control characters count as empty.
        if (titulo!!.text.toString().trim { it <= ' ' }.isEmpty()) {

            titulo!!.error = resources.getString(R.string.camporequerido)

            return false
        }
        if (titulo!!.text.toString() == "") {

            titulo!!.error = resources.getString(R.string.camporequerido)

            return false
        }
        // Type is the only draft field checked besides the title. It is null only when the task
        // had no type and none was picked.
        if (tareaPost!!.type == null) {

            Toast.makeText(this, resources.getString(R.string.selecciona_un_tipo), Toast.LENGTH_SHORT).show()

            return false
        }

        return true
    }
    //endregion
}

/*
 * Screen that gathers a new task's title, type, priority, assignee and due date into a TareaPost
 * draft and submits it through APIClient.nuevaTarea. onCreate builds the draft and fills
 * Globals.usuarioPickerArrayList from the current project's related users, then wires each field
 * to a dialog or picker that writes into the draft. The assignee is chosen in UserPickerLocal,
 * which hands it back through Globals.usuarioPicker, read in onResume. The toolbar's done item
 * runs check, shows a loading overlay and sends the request; on HTTP 200 the returned project
 * replaces Globals.project and the screen closes.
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
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.ModelPost.TareaPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import java.util.Calendar

import retrofit2.Response

/**
 * Every view and draft field is nullable and only assigned in onCreate, so the handlers below rely
 * on onCreate having run first.
 */
class AnadirTarea : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var titulo: EditText? = null

    var tipo: TextView? = null
    var prioridad: TextView? = null
    var responsable: TextView? = null
    var fecha: TextView? = null

    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    /**
     * Starts at the current moment and keeps the last picked day, so reopening the date dialog
     * shows that day.
     */
    var dateCalendar = Calendar.getInstance()

    /**
     * Draft request body; only type is required by check, and the other fields stay null unless
     * their picker is used.
     */
    var tareaPost: TareaPost? = null
    /**
     * Read from the launching Intent's "task_group" extra and passed unchanged to nuevaTarea; null
     * when the extra is missing.
     */
    var task_group_id: String? = null

    override fun attachBaseContext(context: Context) {
        // The context is wrapped by LocaleHelper before any resources are loaded, so every
        // getString on this screen uses the locale it returns.
        super.attachBaseContext(LocaleHelper.onAttach((context)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anadir_tarea)

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.setTitle(resources.getString(R.string.t_nueva_tarea))
        setSupportActionBar(toolbar)

        titulo = findViewById(R.id.a_anadir_tarea_titulo_et)
        tipo = findViewById(R.id.a_anadir_tarea_tipo_tv)

        relativeLayout = findViewById(R.id.a_anadir_tarea_rl)

        // All five fields start null; each picker below fills one of them.
        tareaPost = TareaPost(null, null, null, null, null)

        // Cleared so that a user picked on an earlier screen is not taken in onResume as this
        // task's assignee.
        Globals.usuarioPicker = null
        Globals.usuarioPickerArrayList = ArrayList()
        // The double-bang calls throw a NullPointerException if there is no project, it has no
        // related_users list, or a user lacks user_data.
        for (user in Globals.project!!.related_users!!) {
            Globals.usuarioPickerArrayList!!.add(user.user_data!!)
        }

        task_group_id = intent.getStringExtra("task_group")

        //Se dan valores a "tareaPost" con el AlertDialog para seleccionar el tipo de tarea
        tipo!!.setOnClickListener {
            val dialog = AlertDialog.Builder(this@AnadirTarea)
            // Checked index -1 leaves no item marked, even when a type was already chosen. The
            // item's index selects the API value, for example index 2 stores "link" and shows the
            // enlace label, and each pick closes the dialog.
            dialog.setSingleChoiceItems(arrayOf<CharSequence>(resources.getString(R.string.normal), resources.getString(R.string.archivo), resources.getString(R.string.enlace), resources.getString(R.string.indicador), resources.getString(R.string.texto)), -1, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        tareaPost!!.type = "regular"
                        tipo!!.setText(resources.getString(R.string.normal))
                        dialog.dismiss()
                    }
                    1 -> {
                        tareaPost!!.type = "file"
                        tipo!!.setText(resources.getString(R.string.archivo))
                        dialog.dismiss()
                    }
                    2 -> {
                        tareaPost!!.type = "link"
                        tipo!!.setText(resources.getString(R.string.enlace))
                        dialog.dismiss()
                    }
                    3 -> {
                        tareaPost!!.type = "indicator"
                        tipo!!.setText(resources.getString(R.string.indicador))
                        dialog.dismiss()
                    }
                    4 -> {
                        tareaPost!!.type = "text"
                        tipo!!.setText(resources.getString(R.string.texto))
                        dialog.dismiss()
                    }
                }
            })
            // Cancel only closes the dialog and leaves any earlier choice in place.
            dialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            dialog.setTitle(resources.getString(R.string.t_tipo_de_tarea))
            dialog.show()
        }

        //Se dan valores a "tareaPost" con el AlertDialog para seleccionar la prioridad de la tarea
        prioridad = findViewById(R.id.a_anadir_tarea_prioridad_tv)
        prioridad!!.setOnClickListener {
            val dialog = AlertDialog.Builder(this@AnadirTarea)
            // The stored priority equals the item index, so it doubles as the pre-checked item:
            // picking "media" stores 2, and the next opening marks item 2. While unset, -1 marks
            // none.
            dialog.setSingleChoiceItems(arrayOf<CharSequence>(resources.getString(R.string.sin_prioridad), resources.getString(R.string.baja), resources.getString(R.string.media), resources.getString(R.string.alta)), tareaPost!!.priority ?: -1, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        tareaPost!!.priority = 0
                        prioridad!!.setText(resources.getString(R.string.sin_prioridad))
                        dialog.dismiss()
                    }
                    1 -> {
                        tareaPost!!.priority = 1
                        prioridad!!.setText(resources.getString(R.string.baja))
                        dialog.dismiss()
                    }
                    2 -> {
                        tareaPost!!.priority = 2
                        prioridad!!.setText(resources.getString(R.string.media))
                        dialog.dismiss()
                    }
                    3 -> {
                        tareaPost!!.priority = 3
                        prioridad!!.setText(resources.getString(R.string.alta))
                        dialog.dismiss()
                    }
                }
            })
            dialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            dialog.setTitle(resources.getString(R.string.prioridad))
            dialog.show()
        }

        //Se direcciona al Activity para escoger el responsable
        responsable = findViewById(R.id.a_anadir_tarea_responsable_tv)
        responsable!!.setOnClickListener {
            val pickerIntent = Intent(this, UserPickerLocal::class.java)
            // With SINGLE_TOP, a UserPickerLocal already on top of the stack is reused instead of
            // stacked again.
            pickerIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(pickerIntent)
        }

        // Only the date parts are replaced, so the calendar keeps the time of day it held,
        // initially the moment the screen opened. The label and the request get different formats
        // from DateConversion for the same instant.
        val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, monthOfYear)
            dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            fecha!!.text = DateConversion.getDashMidDateTime(application, dateCalendar.timeInMillis)
            tareaPost!!.date = DateConversion.getDashMidDateTimeUSA(application, dateCalendar.timeInMillis)
        }

        //Se genera un calendario para establecer la fecha tope de la tarea
        fecha = findViewById(R.id.a_anadir_tarea_fecha_tv)
        fecha!!.setOnClickListener {
            val mDatePicker = DatePickerDialog(this@AnadirTarea, date, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH))
            // One second before now keeps today selectable while blocking earlier days.
            mDatePicker.datePicker.minDate = System.currentTimeMillis() - 1000
            mDatePicker.show()
        }

    }

    //Se da valor en caso de recibir un responsable
    override fun onResume() {
        super.onResume()
        // Runs on first start too, where the value is null from onCreate, and again on return from
        // UserPickerLocal, which may have set it. The name is shown and the id is stored in the
        // draft.
        if (Globals.usuarioPicker != null) {
            responsable!!.text = Globals.usuarioPicker!!.name
            tareaPost!!.tasked_to = Globals.usuarioPicker!!.id
        }
    }

    /**
     * Menu de la Toolbar para poder confirmar
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nueva_tarea, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Evento del menu
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Only the done item is handled here, and it returns true even when check fails, so the
        // click is consumed either way.
        if (itemId == R.id.menu_nueva_tarea_hecho) {
            if (check()) {
                //Despertmos el progressbar
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                //Add progressbar to the relative layout
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE
                //Recogemos los datos
                tareaPost!!.title = titulo!!.text.toString()
                //Intentamos crear la tarea
                APIClient(application).nuevaTarea(Globals.project!!.id, task_group_id, tareaPost,
                    object : ProjectInterface {
                        override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                            // On 200 the response body's data becomes the shared Globals.project,
                            // so screens that read it afterwards include the new task.
                            if (error == null && response!!.code() == 200) {
                                Toast.makeText(this@AnadirTarea, resources.getString(R.string.tarea_creada), Toast.LENGTH_SHORT).show()
                                Globals.project = response.body()!!.data
                                finish()
                            } else if (error == null && response!!.code() == 403) {
                                Toast.makeText(this@AnadirTarea, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            } else if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                            } else if (error == null && response!!.code() == 409) {
                                Toast.makeText(this@AnadirTarea, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                            } else {
                                // Covers a non-null error and any status not matched above.
                                Toast.makeText(this@AnadirTarea, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            }
                        }
                    })
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //Comprobamos que nada este vacio
    private fun check(): Boolean {
        // The predicate trim strips every character up to and including the space, so a title of
        // only spaces or control characters counts as empty.
        if (titulo!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            titulo!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        if (titulo!!.text.toString().isEmpty()) {
            titulo!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        // The type must be chosen; the title was checked just above, while priority, assignee and
        // date are not checked here and may be sent as null.
        if (tareaPost!!.type == null) {
            Toast.makeText(this, resources.getString(R.string.selecciona_un_tipo), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}

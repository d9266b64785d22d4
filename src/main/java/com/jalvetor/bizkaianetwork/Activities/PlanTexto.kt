/*
 * Edits the text of the current task. The EditText starts with Globals.task's text. When the done
 * menu item is chosen and the field isn't blank, the text is sent with setplanTexto for the ids of
 * Globals.project and Globals.task. On a 200 reply the returned project replaces Globals.project
 * and the screen closes; other codes show toasts and hide the overlay. Both globals must be set
 * before this activity starts, since they are dereferenced with !!.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project.RootObject
import com.jalvetor.bizkaianetwork.ModelPost.TextoPlanPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class PlanTexto : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null

    var texto_et: EditText? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_texto)

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_texto)
        setSupportActionBar(toolbar)

        // This is the overlay that will hold the spinner while the update request is running.
        relativeLayout = findViewById(R.id.a_plan_texto_rl)

        texto_et = findViewById(R.id.a_plan_texto_et)
        // Pongo los datos actuales
        texto_et!!.setText(Globals.task!!.text)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Adds the menu holding menu_plan_texto_hecho, which onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_plan_texto, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The method returns true for the done item even when check fails, so the click is
        // consumed and the screen stays open with the field error showing.
        if (item.itemId == R.id.menu_plan_texto_hecho) {
            if (check()) {
                // A new spinner is added to the overlay each time done is tapped with valid text.
                progressBar = ProgressBar(
                    this,
                    null,
                    android.R.attr.progressBarStyleLarge
                )

                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // The text is sent exactly as typed, without trimming; for example "  hola " goes
                // to the server with its spaces.
                val post = TextoPlanPost(null)
                post.text = texto_et!!.text.toString()

                val projectInterface = object : ProjectInterface {
                    override fun onFetched(response: Response<RootObject>?, error: Throwable?) {
                        // Only a reply with no error and code 200 is treated as success.
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@PlanTexto,
                                resources.getString(R.string.datos_actualizados), Toast.LENGTH_SHORT)
                                .show()

                            // Replacing the global project lets other code that reads
                            // Globals.project see the updated task text.
                            Globals.project = response.body()!!.data
                            finish()

                        }
                        else
                            if (error == null && response!!.code() == 403) {
                                Toast.makeText(this@PlanTexto,
                                    resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG)
                                    .show()
                                relativeLayout!!.visibility = View.GONE
                            }
                            else if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                            }
                            else if (error == null && response!!.code() == 409) {
                                Toast.makeText(this@PlanTexto,
                                    resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG)
                                    .show()
                            }
                            else if (!(error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)) {
                                // Any other outcome, including a thrown error, shows a
                                // connection-error toast and hides the overlay.
                                Toast.makeText(this@PlanTexto,
                                    resources.getString(R.string.errorconexion), Toast.LENGTH_LONG)
                                    .show()
                                relativeLayout!!.visibility = View.GONE
                            }
                    }
                }

                // The project and task ids are read from the globals at the moment of the tap.
                APIClient(application).setplanTexto(Globals.project!!.id, Globals.task!!.id, post, projectInterface)
            }
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * Returns false and sets a required-field error when the text is empty or blank. The trim
     * drops every character whose code is at most a space, so "\t \n" trims to "" and fails, while
     * " a " passes.
     */
    private fun check(): Boolean {
        val string = texto_et!!.text.toString()

        val isValid = if (string.trim { it <= ' ' }.length == 0) {
            texto_et!!.error = resources.getString(R.string.camporequerido)
            false
        }
        else {
            if (texto_et!!.text.toString().length == 0) {
                texto_et!!.error = resources.getString(R.string.camporequerido)
                false
            }
            else {
                true
            }
        }

        return isValid
    }
}

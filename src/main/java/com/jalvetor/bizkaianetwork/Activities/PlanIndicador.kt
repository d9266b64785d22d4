/*
 * Lets the user edit the target value and current value of the task in Globals.task and save them
 * for the project in Globals.project. onCreate prefills both fields from the task, so Globals.task
 * and both of its values must be non-null before this screen opens. The done menu item validates
 * both fields, shows a spinner overlay and sends the two numbers through APIClient.planIndicador.
 * On a 200 response the callback stores the returned project in Globals.project and closes the
 * screen; other outcomes show a message where one is defined and hide the overlay.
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
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.ModelPost.IndicatorPlanPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class PlanIndicador : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var valor_objetivo_et: EditText? = null
    var valor_actual_et: EditText? = null
    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_indicador)
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(getString(R.string.t_indicador))
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_plan_indicador_rl)
        valor_objetivo_et = findViewById(R.id.a_plan_indicador_valor_objetivo_et)
        valor_actual_et = findViewById(R.id.a_plan_indicador_valor_actual_et)
        // Both numbers are shown through toString, so a stored 25 appears as "25". Either value
        // being null throws here.
        valor_objetivo_et!!.setText(Globals.task!!.target_value!!.toString())
        valor_actual_et!!.setText(Globals.task!!.current_value!!.toString())


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_plan_indicador,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId){
            R.id.menu_plan_indicador_hecho-> {
                if (check()) {

                    // Each valid save adds a new 100 by 100 pixel spinner, centred in
                    // relativeLayout, and makes the layout visible as a loading overlay. Every
                    // branch except 200 hides it again.
                    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)

                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // The post is built with nulls and then filled in. check() only guarantees the
                    // fields are not blank, and the text is then parsed with toInt, so "40" and
                    // "12" are sent as 40 and 12.
                    val post = IndicatorPlanPost(null, null)
                    post.target_value = valor_objetivo_et!!.text.toString().toInt()
                    post.current_value = valor_actual_et!!.text.toString().toInt()

                    val apiClient = APIClient(application)
                    // The project id and task id come from the globals and identify which task's
                    // indicator is updated.
                    apiClient.planIndicador(Globals.project!!.id, Globals.task!!.id, post, object : ProjectInterface {
                        override fun onFetched(response: Response<Project.RootObject?>?, t: Throwable?) {
                            // Branches are chosen by status code only when t is null. 200 saves
                            // and closes the screen, 403 shows a credentials message, 402 hides
                            // the overlay silently, and 409 shows an update-required message. Any
                            // thrown error or other code shows the connection-error toast.
                            if (t == null && response!!.code() == 200) {


                                Toast.makeText(this@PlanIndicador, getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()

                                // Replacing the shared project makes the new values visible to
                                // later screens that read Globals.project. This assumes a 200
                                // response carries a non-null body.
                                Globals.project = response.body()!!.data
                                finish()
                            } else if (t == null && response!!.code() == 403) {

                                Toast.makeText(this@PlanIndicador, getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                            } else if (t == null && response!!.code() == 402) {


                                relativeLayout!!.visibility = View.GONE

                            } else if (t == null && response!!.code() == 409) {


                                Toast.makeText(this@PlanIndicador, getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            } else if (t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                            } else {
                                Toast.makeText(this@PlanIndicador, getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            }
                        }
                    })
                }
                    // Returns true even when validation fails, so the done tap is always treated
                    // as handled.
                    return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks the target field first and stops at the first failure, so only one field shows an
     * error at a time. For example, if both fields are blank, only the target field is marked. The
     * trim treats anything at or below a space as blank, so "   " fails.
     */
    private fun check():Boolean{
        if (valor_objetivo_et!!.text.toString().trim { it <= ' ' }.length == 0) {
            valor_objetivo_et!!.error = getString(R.string.camporequerido)

            return false
        }
        if (valor_objetivo_et!!.text.toString().length == 0) {
            valor_objetivo_et!!.error = getString(R.string.camporequerido)
            return false
        }
        if (valor_actual_et!!.text.toString().trim { it <= ' ' }.length == 0) {
            valor_actual_et!!.error = getString(R.string.camporequerido)

            return false
        }
        if (valor_actual_et!!.text.toString().length == 0) {
            valor_actual_et!!.error = getString(R.string.camporequerido)
            return false
        }

        return true
    }
}

/*
 * Lets the user edit the link stored on the task in Globals.task and save it to the server for the
 * project in Globals.project. Both globals must be set before this screen opens, because onCreate
 * reads Globals.task and the save reads both ids. Tapping the done menu item runs check(), then
 * shows a spinner overlay and calls APIClient.setplanEnlace. On a 200 response the callback
 * replaces Globals.project with the returned data and closes the screen; any other outcome hides
 * the overlay so the user can retry.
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
import com.jalvetor.bizkaianetwork.ModelPost.EnlacePlanPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class PlanEnlace : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var enlace_et: EditText? = null
    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null


    /**
     * The base context is passed through LocaleHelper.onAttach before the activity uses it, so
     * every getString call in this screen resolves against the context that helper returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_enlace)
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(getString(R.string.t_enlace))
        setSupportActionBar(toolbar)
        relativeLayout = findViewById(R.id.a_plan_enlace_rl)
        enlace_et = findViewById(R.id.a_plan_enlace_web_et)
        // Prefills the field with the task's current url; the !! throws if Globals.task is null.
        enlace_et!!.setText(Globals.task!!.url)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_plan_enlace,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {


            R.id.menu_plan_enlace_hecho -> {


                if(check()){
                    // Each valid save creates a new large ProgressBar and adds it, 100 by 100
                    // pixels and centred, to relativeLayout. Making relativeLayout visible shows
                    // the loading overlay; every non-200 branch below hides it again.
                    progressBar  = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)

                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE


                    // The url is sent exactly as typed, without trimming, so "  site " keeps its
                    // spaces.
                    val post= EnlacePlanPost(null)
                    post.url = enlace_et!!.text.toString()

                    val apiClient = APIClient(application)
                    apiClient.setplanEnlace(Globals.project!!.id, Globals.task!!.id,post, object : ProjectInterface {
                        // A specific branch runs only when t is null and the status code matches.
                        // A thrown error, or any status other than 200, 403, 402 or 409, falls
                        // through to the generic connection-error toast.
                        override fun onFetched(response: Response<Project.RootObject?>?, t: Throwable?) {
                            if (t == null && response!!.code() == 200) {


                                Toast.makeText(this@PlanEnlace, getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()

                                // The returned project replaces the shared Globals.project, so
                                // screens that read it afterwards see the updated task. This
                                // assumes a 200 response always has a non-null body.
                                Globals.project = response.body()!!.data
                                finish()
                            } else if (t == null && response!!.code() == 403) {

                                Toast.makeText(this@PlanEnlace, getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                            } else if (t == null && response!!.code() == 402) {

                                // A 402 hides the overlay without showing any message.
                                relativeLayout!!.visibility = View.GONE

                            } else if (t == null && response!!.code() == 409) {

                                Toast.makeText(this@PlanEnlace, getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                            } else if (t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                            } else {
                                Toast.makeText(this@PlanEnlace, getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            }
                        }

                    })
                }

                // Returns true whether or not check() passed, so the menu event is consumed in
                // both cases.
                return true

            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns false and sets the required-field error when the text is empty or blank. The trim
     * drops every character at or below a space, so " \t" trims to length 0 and fails.
     */
    private fun check():Boolean{
        if (enlace_et!!.text.toString().trim { it <= ' ' }.length == 0) {
            enlace_et!!.error = getString(R.string.camporequerido)

            return false
        }
        if (enlace_et!!.text.toString().length == 0) {
            enlace_et!!.error = getString(R.string.camporequerido)
            return false
        }

        return true
    }
}

/*
 * Downloads the list of relationships from the server each time the screen resumes, shows it in a
 * list, and stores the tapped relationship in Globals.usuarioRelationshipPicker before closing.
 * attachBaseContext wraps the context with LocaleHelper so the strings used for the title and
 * toasts come from that context's locale. The network callback branches on the HTTP status. A 200
 * response fills the list, 403 and 409 show their own messages, and 402 does nothing. Any other
 * code, or a non-null error, shows a connection error.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Adapters.RelationshipAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Relationship
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UsersRelationshipInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class UserRelationshipPicker : AppCompatActivity() {
    //region Variables
    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var relationshipAdapter: RelationshipAdapter? = null

    //endregion

    //region Lifecycle
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_relationship_picker)
    }

    override fun onResume() {
        super.onResume()

        // These views are looked up again on every resume, together with a new listener and a new
        // download.
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_relacion))
        setSupportActionBar(toolbar)

        listview = findViewById<View>(R.id.a_user_relationship_picker_lv) as ListView
        listview?.emptyView = findViewById(R.id.a_user_relationship_picker_vs)

        listview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                val relationship = parent.adapter.getItem(position) as Relationship

                //Guarda la relación elegida en Globals
                Globals.usuarioRelationshipPicker = relationship

                finish()
            }

        // The download starts only after the click listener is set, so the list is clickable as
        // soon as the adapter arrives.
        descargarRelaciones()
    }
    //endregion

    private fun descargarRelaciones() {
        val apiClient = APIClient(applicationContext)
        apiClient.fetchUsersRelationship(object: UsersRelationshipInterface{
            override fun onFetched(
                response: Response<Relationship.RootArray>?,
                error: Throwable?
            ) {

                // The error == null test is made first, so when the call failed, response!! is
                // never reached and control falls through to the final else.
                if(error == null && response!!.code() == 200){
                    val relationshipArrayList = response.body()!!.data
                    // The activity itself is passed as context here, unlike the application
                    // context used for the toasts.
                    relationshipAdapter = RelationshipAdapter(
                        this@UserRelationshipPicker, R.layout.list_item_relationship, relationshipArrayList
                    )
                    listview!!.adapter = relationshipAdapter
                }else if(error  == null && response!!.code() == 403){
                    // The list keeps its placeholder, so a 403 leaves the screen empty with a
                    // credentials message.
                    listview?.emptyView = findViewById(R.id.a_user_relationship_picker_vs)
                    Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                }else if(error  == null && response!!.code() == 402){
                    //Sin acción para este código
                } else if (error == null && response!!.code()== 409){
                    // A 409 only shows the update-required message and leaves the list as it was.
                    Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if(error  == null && response!!.code() == 403 && response.code() == 200 && response.code()  == 402 && response.code()  == 409){

                }else{
                    // This catches a failed call and any status not handled above, for example
                    // 500, and shows the placeholder with a connection error message.
                    listview?.emptyView = findViewById(R.id.a_user_relationship_picker_vs)
                    Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}

/*
 * Hosts the Proyectos fragment under a support toolbar. The fragment is added only on a fresh
 * start; after recreation, savedInstanceState is non-null and the fragment manager restores the
 * existing one, so no duplicate is stacked.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Fragments.Proyectos
import com.jalvetor.bizkaianetwork.R

class ProyectosFragmentContainer : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proyectos)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)


        if (savedInstanceState == null) {
            val fragment = Proyectos()
            supportFragmentManager.beginTransaction().add(R.id.activity_proyectos_container, fragment, "PROYECTOS").commit()
        }
    }
}

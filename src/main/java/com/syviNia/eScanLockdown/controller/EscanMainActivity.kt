/*
 * Shows a toolbar and a list of three admin options. Only the first option acts: it opens
 * InstallAppList and finishes this activity. The other two options only log their position.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.WriteLog

class EscanMainActivity : AppCompatActivity() {

    private val TAG = "EscanMainActivity"
    private var toolbar: Toolbar? = null
    private var button: Button? = null
    private var list_view: ListView? = null

    /**
     * The array positions 0, 1 and 2 are the cases matched in onItemClick.
     */
    private val admin_settings = arrayOf("Select Applications", "System Settings", "Exit KioskMode")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        WriteLog.writeGeneralLog(this, "eScan Main Activity started ")

        initViews()

    }

    override fun onResume() {
        super.onResume()

        // The adapter and the click listener are set again on every resume, replacing the previous
        // ones.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            admin_settings
        )
        // list_view is set by initViews, which onCreate calls before the first onResume.
        list_view?.setAdapter(adapter)


        list_view?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
              when(pos){
                0 ->{
                    val i = Intent(this@EscanMainActivity, InstallAppList::class.java)
                    startActivity(i)
                    // finish removes this activity, so going back from InstallAppList does not
                    // return to this list.
                    finish()
                 }
                // "System Settings" and "Exit KioskMode" only write a log line with their
                // position.
                1 -> { Log.v(TAG, "pos : ${pos}")}
                2 -> { Log.v(TAG, "pos : ${pos}")}
                else -> {
                    Log.v(TAG, "pos : ${pos}")
                }
              }

            }

        })

    }

    private  fun initViews(){
        toolbar = findViewById(R.id.support_toolbar)
        setSupportActionBar(toolbar)
        button = findViewById(R.id.button)
        list_view = findViewById(R.id.listView_setup)
    }
}

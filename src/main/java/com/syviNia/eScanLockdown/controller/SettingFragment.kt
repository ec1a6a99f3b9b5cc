/*
 * Shows a titleless dialog holding a three-column grid of settings controls, sized to a share of
 * the screen that depends on the screen's diagonal size and orientation. onCreate inflates the
 * layout, sizes the window, wires the close button and then calls setRecyclerview. setRecyclerview
 * reads four on/off preferences from the default shared preferences and passes the labels of the
 * enabled ones, with this dialog, to SettingAdapter1. It finds the grid by id, so it must run
 * after setContentView.
 */
package com.syviNia.eScanLockdown.controller

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.SettingAdapter1
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities

class SettingFragment(var mContext: Context) : Dialog(mContext) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_setting)
        val title = findViewById<TextView>(R.id.toolbar_title)
        title.setText("Control Panel")

        val recyclerview = findViewById<RecyclerView>(R.id.settingRecyclerView)
        // Three columns, so all four labels fill one row and one cell of a second row.
        recyclerview.setLayoutManager(GridLayoutManager(mContext, 3))
        // Any failure while sizing, including a missing window at window!!, is only logged; the
        // dialog then keeps its default size, and the button and grid below are still set up.
        try {
            val wm =
                mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            // Utilities supplies the sizes in inches; the diagonal below is their Pythagorean sum,
            // so 6 by 8 inches gives 10 and takes the largest-screen branch.
            val widthInches: Double = Utilities.calculateScreenWidthInches(metrics)
            val heightInches: Double = Utilities.calculateScreenHeightInches(metrics)

            // Calculate diagonal screen size
            val diagonalSize = Math.sqrt(
                Math.pow(
                    widthInches,
                    2.0
                ) + Math.pow(heightInches, 2.0)
            )
            val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
            val window = window
            lp.copyFrom(window!!.attributes)
            val utilities = Utilities(mContext)
            // There are three size bands: 9 inches and up, 7 up to 9, and under 7. In each band,
            // an orientation that is neither landscape nor portrait leaves the window size
            // unchanged.
            if (diagonalSize >= 7) {
                if (diagonalSize >= 9) {

                    if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        // On a 1920 by 1200 landscape screen this gives 1344 by 840 pixels.
                        window.setLayout(
                            (width * 0.7f).toInt(),
                            (height * 0.7f).toInt()
                        )
                    } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        // Large portrait screens get 65% of the width and only half of the height.
                        window.setLayout(
                            (width * 0.65f).toInt(),
                            (height * 0.50f).toInt()
                        )
                    }
                } else {
                    if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        window.setLayout(
                            (width * 0.7f).toInt(),
                            (height * 0.7f).toInt()
                        )
                    } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        window.setLayout(
                            (width * 0.7f).toInt(),
                            (height * 0.65f).toInt()
                        )
                    }
                }
            } else {
                // Under 7 inches the dialog fills the screen in landscape and, in portrait, spans
                // the full width at 65% of the height.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.65f).toInt())
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Error is ",e.message.toString())
        }

        val button: Button = findViewById(R.id.setting_dialog_button)
        button.setOnClickListener {
            dismiss()
        }
        setRecyclerview()


    }

    fun setRecyclerview() {
        var data_list = ArrayList<String>()
        val preference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)

        // A key that was never stored counts as enabled through the default "1", and the
        // comparison ignores case. Labels are added in a fixed order: Brightness, Sound,
        // Bluetooth, Wifi.
        if(preference.getString(CommonGlobalVar.KEY_BRIGHTNESS,"1").equals("1",true)) {
            data_list.add("Brightness")
        }
        if(preference.getString(CommonGlobalVar.KEY_SOUND,"1").equals("1",true)) {
            data_list.add("Sound")
        }
        if(preference.getString(CommonGlobalVar.KEY_BLUETOOTH,"1").equals("1",true)){
            data_list.add("Bluetooth")
        }
        if(preference.getString(CommonGlobalVar.KEY_WIFI,"1").equals("1",true)) {
            data_list.add("Wifi")
        }
        // With nothing enabled, only a long toast is shown and no adapter is set, so the grid
        // stays empty.
        if(data_list.size==0) {
            Toast.makeText(mContext,"Disabled",Toast.LENGTH_LONG).show()
        } else {
            val recyclerView = findViewById<RecyclerView>(R.id.settingRecyclerView)
            recyclerView.adapter = SettingAdapter1(mContext, data_list,this)

        }
    }

}

/*
 * Runs a setup screen that, each time it resumes, checks whether the MDM client app is installed
 * and recent enough, asks PolicySetter to decode policies, and confirms that every app in the
 * SET_APPLICATION_LIST preference is installed. The inner AsyncTask MDMPolicySetup does the work
 * in three steps: onPreExecute shows the progress bar, doInBackground writes flags to the default
 * shared preferences and returns a status string, and onPostExecute turns that string into either
 * policySuccess or an error message with an exit button. The activity and the task share the views
 * textView_policy, progress_view, policy_click and proceed, along with several preference keys.
 * policySuccess picks the next activity from the API level and the home-screen state, then closes
 * this one.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Events
import com.syviNia.eScanLockdown.utilities.PermissionSetup
import com.syviNia.eScanLockdown.utilities.PolicySetter
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog

import java.lang.ref.WeakReference

/**
 * Holds three click listeners that onPostExecute attaches to policy_click depending on the
 * outcome. The setters can replace them, and onPostExecute reads the fields only when it runs, so
 * a listener set before then is the one the button receives.
 */
class MDMSetup : AppCompatActivity() {
    private val TAG = "MDMSetup"
    /**
     * Inside this class it is only written and read through setLInFlator and getLInFlator.
     */
    private var lInFlator : LayoutInflater? = null
    /**
     * Set in onCreate and left null if that lookup throws, which is why onPostExecute checks it
     * before writing EXIT_STATE.
     */
    private var pref : SharedPreferences? = null

    /**
     * Set to true by the not-installed, not-compatible and APP_ERROR outcomes, but not by
     * POLICY_NOT_APPLIED_SUCCESSFULLY.
     */
    private val EXIT_STATE = "exit_state"

    /**
     * Starts a fresh policy check when clicked; this class exposes it only through
     * getButtonListener and never attaches it to a view itself.
     */
    private var buttonListener : OnClickListener = object : OnClickListener
    {
        override fun onClick(v: View?) {
            MDMPolicySetup(this@MDMSetup).execute()
        }
    }
    /**
     * Used as the policy_click action for the not-installed, not-compatible and APP_ERROR
     * outcomes; it calls changeComponentState(false) before finishing.
     */
    private var exitSetupListener : OnClickListener = object : OnClickListener
    {
        override fun onClick(v: View?) {
            CommonGlobalVar().changeComponentState(false, this@MDMSetup)
            finish()
        }
    }
    /**
     * Sends KIOSK_SYNC_EVENT first. If sendEvent throws, the catch skips both the component change
     * and finish, so the screen stays open.
     */
    private var syncWithMDM : OnClickListener = object : OnClickListener
    {
        override fun onClick(v: View?) {
            try {
                Events(this@MDMSetup).sendEvent(Events.KIOSK_SYNC_EVENT)
                CommonGlobalVar().changeComponentState(false, this@MDMSetup)
                finish()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    fun getLInFlator(): LayoutInflater ?{
        return lInFlator
    }

    fun setLInFlator(lInFlator: LayoutInflater ?){
        this.lInFlator = lInFlator
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.mdmsetup_layout)

        try{
            pref  = PreferenceManager.getDefaultSharedPreferences(this)
        }catch (e : Exception){
            e.printStackTrace()
        }

        // The proceed button is made visible only in the APP_ERROR branch of onPostExecute, so
        // this dialog can open only after that outcome.
        findViewById<Button>(R.id.proceed).setOnClickListener {
            val forceInstallation = ForceInstallationFragments(this)
            // The flags are set before show() so the dialog opens fullscreen; the !! throws if the
            // dialog has no window.
            forceInstallation.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            forceInstallation.show()
        }

    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Creates a new task on every resume, because an AsyncTask instance can execute only once, and
     * so that the check reflects the current install state each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        try{
            MDMPolicySetup(this).execute()

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.v(TAG, "onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.v(TAG, "onStop")
    }

    override fun onRestart() {
        super.onRestart()
        Log.v(TAG, "onRestart")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(TAG, "onDestroy")
    }

    /**
     * super.onBackPressed() runs first and finishes the activity. The component is then disabled
     * unless PREF_KIOSK_MODE is true; a missing key defaults to false and so disables it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (!prefs.getBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)) {
            val c = CommonGlobalVar()
            c.changeComponentState(false, this)
        }
    }

    fun getButtonListener(): OnClickListener {
        return buttonListener
    }

    fun setButtonListener(buttonListener: OnClickListener) {
        this.buttonListener = buttonListener
    }

    fun getExitSetupListener(): OnClickListener {
        return exitSetupListener
    }

    fun setExitSetupListener(exitSetupListener: OnClickListener) {
        this.exitSetupListener = exitSetupListener
    }

    fun getSyncWithMDM(): OnClickListener {
        return syncWithMDM
    }

    fun setSyncWithMDM(syncWithMDM: OnClickListener) {
        this.syncWithMDM = syncWithMDM
    }



    /**
     * Works directly on the enclosing activity's views and resources; the mContext reference is
     * stored but never read.
     */
    inner class MDMPolicySetup(mContext : MDMSetup) : AsyncTask<Void, Void?, String>(){
        private val mContext : WeakReference<MDMSetup>
        /**
         * Policies that apply without SET_APPLICATION_LIST count as not applied, so onPostExecute
         * always matches one of its branches.
         */
        private var result = ""
        /**
         * Collects installed required apps as "name:package| " entries, with a trailing space. In
         * onPostExecute's APP_ERROR branch it decides whether proceed is shown; installedPkg is
         * only built.
         */
        var installedApp = ""
        var installedPkg = ""

        init {
            this.mContext = WeakReference(mContext)
        }

        override fun onPreExecute() {
            findViewById<TextView>(R.id.textView_policy).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress_view).visibility = View.VISIBLE
            findViewById<Button>(R.id.policy_click).visibility = View.GONE
        }

        override fun doInBackground(vararg params: Void?): String {
            try{
                Thread.sleep(100)
                val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MDMSetup)

                val mPrefEditor = prefs.edit()
                val utilities = Utilities(this@MDMSetup)
                // The MDM client's package name comes from the mdm_client string resource.
                if(utilities.checkAppStatus(resources.getString(R.string.mdm_client)))
                {
                    // A version equal to MDM_VERSION_CODE passes. If the package lookup throws,
                    // the outer catch turns the result into POLICY_NOT_APPLIED_SUCCESSFULLY.
                    val mdmClientCode : Int = packageManager.getPackageInfo(resources.getString(R.string.mdm_client), 0).versionCode
                    // Recorded as soon as the client is found, even if its version later proves
                    // too old.
                    mPrefEditor.putBoolean(CommonGlobalVar.MDM_CLIENT_INSTALLED, true)
                    mPrefEditor.apply()
                    if(mdmClientCode >= CommonGlobalVar.MDM_VERSION_CODE)
                    {
                        // Any further progress depends only on this boolean.
                        val isPolicyApplied : Boolean = PolicySetter(this@MDMSetup).decodePolicies(true)

                        Log.v(TAG,"isPolicyApplied : "+isPolicyApplied)
                        if(isPolicyApplied)
                        {
                            mPrefEditor.putBoolean(CommonGlobalVar.LAUNCHER_POLICY_APPLIED, true)
                            mPrefEditor.apply()

                            // entries look like "name:package", separated by commas
                            val setApplicationList = prefs.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")
                            // "UNKNOWN" is the default for an absent key, so a missing list and a
                            // stored literal "UNKNOWN" are treated the same way.
                            if (setApplicationList != null && setApplicationList != "UNKNOWN") {
                                val applicable = setApplicationList.split(",")
                                var needUserInstall =  ""
                                var id = ""
                                for (x in applicable)
                                {
                                    try {
                                        // An entry with no colon throws at packageDetails[1], and
                                        // the catch below skips it. "Maps:" gives an empty package
                                        // and is logged as empty. "a:b:c" uses only "a" and "b".
                                        val packageDetails = x.split(":")
                                        val nameOfApp = packageDetails [0]
                                        val pkgName = packageDetails[1]
                                        if (pkgName.isNotEmpty() && nameOfApp.isNotEmpty())
                                        {
                                            // Example: for the list "Maps:com.a,Mail:com.b" with
                                            // only com.b installed, needUserInstall becomes
                                            // "Maps:com.a|", id becomes "com.a|", and installedApp
                                            // becomes "Mail:com.b| ".
                                            if (!utilities.checkAppStatus(pkgName))
                                            {
                                                needUserInstall = "$needUserInstall$nameOfApp:$pkgName|"
                                               id = "$id$pkgName|"
                                            }
                                            else
                                            {
                                                //installed
                                                installedApp = "$installedApp$nameOfApp:$pkgName| "
                                                installedPkg = "$installedPkg$pkgName|"
                                            }
                                        } else {
                                            Log.v(TAG, "empty details..")
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                // For the example above, result becomes "Maps:com.a|APP_ERROR",
                                // which onPostExecute matches with contains("APP_ERROR").
                                if(needUserInstall.isNotEmpty())
                                {
                                    result = needUserInstall + "APP_ERROR"
                                    try{
                                        // A failure to send the event is only printed and does not
                                        // change result.
                                        Events(this@MDMSetup).sendEventMDM(Events.APP_NOT_INSTALLED_EVENT,id)
                                    }catch (e : Exception){
                                        e.printStackTrace()
                                    }
                                }else{
                                    // Also reached when every entry was skipped, for example when
                                    // the stored list is an empty string. Such a list yields one
                                    // entry that throws, so it counts as SUCCESS.
                                    mPrefEditor.putBoolean(CommonGlobalVar.REQUIRED_APP_INSTALLED, true)
                                    mPrefEditor.apply()
                                    result = "SUCCESS"
                                }
                            }else{
                                Log.v(TAG, "pref error...")
                                result="POLICY_NOT_APPLIED_SUCCESSFULLY"
                            }
                        }else{
                            result="POLICY_NOT_APPLIED_SUCCESSFULLY"
                        }
                    }else{
                        result = "MDM_CLIENT_NOT_COMPATIBLE"
                    }
                }else{
                    result="MDM_CLIENT_NOT_INSTALLED"
                }
            }catch (e : Exception){
                result="POLICY_NOT_APPLIED_SUCCESSFULLY"
                e.printStackTrace()
            }
            return result
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        /**
         * The result parameter hides the field of the same name; the branches below test this
         * parameter.
         */
        override fun onPostExecute(result: String) {
            findViewById<ProgressBar>(R.id.progress_view).visibility = View.GONE

            if(result=="SUCCESS")
            {
                // policySuccess finishes the activity on every path, so the button made visible
                // next is shown only until the activity closes.
                policySuccess()
                findViewById<Button>(R.id.policy_click).visibility = View.VISIBLE
            }
            else if(result=="MDM_CLIENT_NOT_INSTALLED")
            {
                WriteLog.writeGeneralLog(this@MDMSetup,"MDM_CLIENT_NOT_INSTALLED")
                findViewById<TextView>(R.id.textView_policy).setGravity(Gravity.NO_GRAVITY)
                setText(true, resources.getString(R.string.mdm_client_not_installed))
                findViewById<Button>(R.id.policy_click).visibility = View.VISIBLE
                findViewById<Button>(R.id.policy_click).text = resources.getString(R.string.exit_setup)
                findViewById<Button>(R.id.policy_click).setOnClickListener(exitSetupListener)
                if(pref != null)
                    pref!!.edit().putBoolean(EXIT_STATE, true).apply()
            }
            else if(result=="MDM_CLIENT_NOT_COMPATIBLE")
            {
                WriteLog.writeGeneralLog(this@MDMSetup,"MDM_CLIENT_NOT_COMPATIBLE")
                findViewById<TextView>(R.id.textView_policy).setGravity(Gravity.NO_GRAVITY)
                setText(true, resources.getString(R.string.mdm_version_not_compatible))
                findViewById<Button>(R.id.policy_click).visibility = View.VISIBLE
                findViewById<Button>(R.id.policy_click).text = resources.getString(R.string.exit_setup)
                findViewById<Button>(R.id.policy_click).setOnClickListener(exitSetupListener)
                if(pref != null)
                    pref!!.edit().putBoolean(EXIT_STATE, true).apply()
            }
            else if(result=="POLICY_NOT_APPLIED_SUCCESSFULLY")
            {
                WriteLog.writeGeneralLog(this@MDMSetup,"POLICY_NOT_APPLIED_SUCCESSFULLY")
                findViewById<TextView>(R.id.textView_policy).setGravity(Gravity.NO_GRAVITY)
                setText(true, resources.getString(R.string.kiosk_disabled_policy))
                findViewById<Button>(R.id.policy_click).visibility = View.VISIBLE
                findViewById<Button>(R.id.policy_click).text = resources.getString(R.string.exit_setup)
                // Unlike the other error branches, this one offers the sync action and does not
                // write EXIT_STATE.
                findViewById<Button>(R.id.policy_click).setOnClickListener(getSyncWithMDM())
            }
            else if(result.contains("APP_ERROR"))
            {
                WriteLog.writeGeneralLog(this@MDMSetup,"APP_ERROR")
                findViewById<TextView>(R.id.textView_policy).setGravity(Gravity.NO_GRAVITY)
                try{
                    // drop the trailing "APP_ERROR" part, keeping only the missing app entries
                    val pDetails: List<String> = result.split("|").subList(0, result.split("|").size -1)
                    var appName = ""
                    // trim() first removes the trailing space, so "Mail:com.b| " becomes
                    // "Mail:com.b".
                    if(installedApp.trim().endsWith("|")){
                        installedApp = installedApp.trim().substring(0, installedApp.trim().length-1)
                    }
                    val pkgDetails : List<String> = installedApp.split("|")
                    Log.v(TAG, "pDetails : $pDetails   $pkgDetails   $installedApp")

                    for( x in pDetails) {
                        val details: List<String> = x.split(":")
                        // Each missing app becomes a styled HTML paragraph, for example "Maps
                        // (com.a)", which setText renders through Html.fromHtml.
                        appName = "$appName<p style='color:#ff0000;'>${details[0]} (${details[1]})</p> \n "
                    }
                    // This local pref hides the field only inside the try block; the EXIT_STATE
                    // write below uses the field.
                    val pref : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MDMSetup)
                    // FORECE_INSTALLATION defaults to true when absent, which selects
                    // required_app_not_found_append.
                    setText(true,
                        "${resources.getString(R.string.required_app_not_found)}$appName\n\n${(if (pref.getBoolean(CommonGlobalVar.FORECE_INSTALLATION, true))
                            resources.getString(R.string.required_app_not_found_append)
                        else
                            resources.getString(R.string.required_app_not_found_append1))}"
                    )
                    // Proceed appears only if at least one required app is installed and
                    // FORECE_INSTALLATION has been explicitly set to false.
                    if (installedApp.isNotEmpty() && !pref.getBoolean(CommonGlobalVar.FORECE_INSTALLATION, true)) {
                        findViewById<Button>(R.id.proceed).visibility = View.VISIBLE
                    }

                }catch (e : Exception){
                    e.printStackTrace()
                }
                findViewById<Button>(R.id.policy_click).visibility = View.VISIBLE
                findViewById<Button>(R.id.policy_click).text = resources.getString(R.string.exit_setup)
                findViewById<Button>(R.id.policy_click).setOnClickListener(exitSetupListener)
                if(pref != null)
                    pref!!.edit().putBoolean(EXIT_STATE, true).apply()
            }
        }
    }

    /**
     * Records FINAL_POLICY_SET before leaving. On API 21 (LOLLIPOP) and above it always goes to
     * PermissionSetup. Below that, it enables the component, then chooses LauncherSetup,
     * ClearDefaultHome or eScanKioskLauncher.
     */
    private fun policySuccess() {
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MDMSetup)

        pref.edit().putBoolean(CommonGlobalVar.FINAL_POLICY_SET, true).apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent(this, PermissionSetup::class.java)
            startActivity(intent)
            finish()
        } else {
            val c = CommonGlobalVar()
            try {
                c.changeComponentState(true, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val u = Utilities(this)
            // A default home equal to "android" leads to LauncherSetup with CLEAR_DEFAULT_HOME
            // reset to false.
            if (u.defaultHome() == "android") {
                pref.edit().putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false).apply()

                val intent = Intent(this, LauncherSetup::class.java)
                startActivity(intent)
                finish()
            } else {
                // When defaultLauncher() is false, ClearDefaultHome starts, and the return keeps
                // the kiosk launcher from also being started.
                if (!u.defaultLauncher()) {

                    val intent = Intent(applicationContext, ClearDefaultHome::class.java)
                    startActivity(intent)
                    finish()
                    return
                }
                WriteLog.writeGeneralLog(applicationContext, "Launch Home Screen ")
                val intent = Intent(this, eScanKioskLauncher::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * With show false the text is ignored and the view is hidden. Any exception from the view
     * lookup or the HTML parsing is printed and swallowed.
     */
    private fun setText(show: Boolean, text: String)
    {
        try{
            if(show){
                findViewById<TextView>(R.id.textView_policy).visibility = View.VISIBLE
                // From API 24 (N) on, the two-argument fromHtml with FROM_HTML_MODE_LEGACY is
                // used; older versions use the one-argument form.
                findViewById<TextView>(R.id.textView_policy).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(text)
                }
            }
            else
                findViewById<TextView>(R.id.textView_policy).visibility = View.GONE

        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}

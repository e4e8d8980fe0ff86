/*
 * Lists installed applications for selection, with a "default" profile entry first. The full list,
 * apps, is built once in init. visibleApps is the shown subset, which selectApps and setFilter
 * replace before notifying the view. Each AppInfo reads its label and icon from PackageManager on
 * first access and caches them.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R

class AppListAdapter(
        private val context: Activity
)
    : BaseAdapter() {

    /**
     * The default entry gets name and icon up front. Entries built from ApplicationInfo leave both
     * null and load them on first read; without applicationInfo they stay null.
     */
    inner class AppInfo(val packageName:String,appName:String?=null,appIcon:Drawable?=null){
        var icon:Drawable?=appIcon
            get() {
                if(field==null)
                    field=applicationInfo?.loadIcon(pm)
                return field
            }
            private set

        private var applicationInfo: ApplicationInfo?=null

        var name:String?=appName
            get() {
                if(field==null)
                    field=applicationInfo?.loadLabel(pm)?.toString()
                return field
            }
            private set

        /**
         * Passing null as the name forces the lazy label load through applicationInfo.
         */
        constructor(appInfo: ApplicationInfo):this(appInfo.packageName,null){
            applicationInfo=appInfo
        }
    }

    private val apps=ArrayList<AppInfo>()

    /**
     * The lazy delegate is evaluated in init anyway, when the installed apps are queried.
     */
    private val pm by lazy {
        context.packageManager
    }
    private var visibleApps:List<AppInfo>

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        val icon=
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    context.getDrawable(R.mipmap.ic_launcher)
                else
                    context.resources.getDrawable(R.mipmap.ic_launcher)
        val name=context.getString(R.string.default_profile)
        // The default entry is inserted first, so findPosition("default") returns 0 while it is
        // visible.
        apps.add(AppInfo("default",name,icon))
        pm
                .getInstalledApplications(PackageManager.GET_META_DATA)
                .forEach { apps.add(AppInfo(it)) }
        visibleApps=ArrayList<AppInfo>(apps)
    }

    fun findPosition(appName:String):Int{
        // Returns -1 if no visible entry has that package name.
        return visibleApps.indexOfFirst { it.packageName==appName }
    }

    override fun getCount(): Int {
        return visibleApps.size
    }

    override fun getItem(position: Int): Any {
        return visibleApps[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the package name, so an item keeps its id whatever filter is applied.
        return visibleApps[position].packageName.hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view=convertView ?: inflater.inflate(R.layout.app_item,parent,false)
        val name=view.findViewById<TextView>(R.id.title)
        val packageName=view.findViewById<TextView>(R.id.app_package)
        val icon=view.findViewById<ImageView>(R.id.icon)
        name.text=visibleApps[position].name
        packageName.text=visibleApps[position].packageName
        visibleApps[position].icon?.let { icon.setImageDrawable(it) }
        return view
    }

    fun selectApps(apps:List<String>){
        // The order follows apps, not the argument, and duplicate names in the argument have no
        // effect.
        val appsSet=HashSet<String>(apps)
        visibleApps=this.apps.filter { appsSet.contains(it.packageName) }
        notifyDataSetChanged()
    }

    fun setFilter(text:String){
        // The match is a case-insensitive substring test on package name or label; for example,
        // "map" matches "com.example.Maps". Kotlin's infix `or` does not short-circuit, so every
        // app's label is loaded. An empty text shows everything.
        visibleApps= apps.filter { it.packageName.toLowerCase().contains(text.toLowerCase()) or (it.name?.toLowerCase()?.contains(text.toLowerCase())==true) }
        notifyDataSetChanged()
    }

}

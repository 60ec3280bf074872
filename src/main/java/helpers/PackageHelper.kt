/*
 * Reads the host app's own package info through PackageManager, choosing the API overload that
 * matches the device's Android version. getActivityNames uses it with GET_ACTIVITIES to return the
 * class names of the app's declared activities, or an empty list when the context is null.
 */
package helpers

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

internal object PackageHelper {
    @Suppress("DEPRECATION")
    fun getPackageInfo(manager: PackageManager, packageName: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else manager.getPackageInfo(packageName, flags)

    fun getActivityNames(context: Context?): List<String> {
        return context?.let { c ->
            val packageManager = c.packageManager
            val packageName = c.packageName
            val packageInfo = getPackageInfo(packageManager, packageName, PackageManager.GET_ACTIVITIES)
            // The non-null assertion throws NullPointerException if the activities array comes
            // back null.
            val activityInfo = packageInfo.activities!!
            activityInfo.mapTo(ArrayList(activityInfo.size)) { it.name }
        } ?: emptyList()
    }
}

// Stand-in for the Samsung Health data SDK's permission manager: the user grants the asked types
// that SamsungHealth.acceptedTypes holds.
package com.samsung.android.sdk.healthdata

import android.app.Activity
import android.os.Handler
import android.os.Looper

class HealthPermissionManager(store: HealthDataStore) {
    enum class PermissionType { READ }

    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    class PermissionResult(val resultMap: Map<PermissionKey, Boolean>)

    fun isPermissionAcquired(keys: Set<PermissionKey>) = keys.associateWith { it.dataType in SamsungHealth.grantedTypes }

    fun requestPermissions(keys: Set<PermissionKey>, activity: Activity): HealthResultHolder<PermissionResult> {
        keys.filter { it.dataType in SamsungHealth.acceptedTypes }.forEach { SamsungHealth.grantedTypes += it.dataType }
        return HealthResultHolder(PermissionResult(isPermissionAcquired(keys)), Handler(Looper.getMainLooper()))
    }
}

/*
 * Requests and checks read access to eleven Samsung Health data types through the SDK's permission
 * manager, and reports the user's answer to a caller-supplied listener. requestPermissions shows
 * the SDK dialog for the fixed key set. When the answer arrives, notifyPermissionResult turns each
 * denied type into its own error reason and then decides between overall success and failure.
 * hasPermissions checks the same key set without prompting. Both entry points catch any Throwable
 * from the manager, log it, and map it to false or to ConnectionNotAvailable.
 */
package com.tordevo.shealth

import android.app.Activity
import android.util.Log
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionResult
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType

/**
 * This class represents a helper for health-specific authorization.
 *
 * @param activity Currently activated activity object instance
 * @param healthDataStore HealthDataStore object
 * @property manager HealthPermissionManager Object
 */
class HealthPermissions(
    private val activity: Activity,
    healthDataStore: HealthDataStore,
) {
    /**
     * One request can produce several onError calls, one per denied type, and still end with
     * onSuccess when any type was granted.
     */
    interface PermissionListener {
        fun onError(error: TordeVoSHealthError)
        fun onSuccess()
    }

    private val manager = HealthPermissionManager(healthDataStore)
    /**
     * All eleven keys ask only for READ access. Each data type string here has a matching branch
     * in notifyPermissionResult, so adding a key needs a new branch and Reason entry or its denial
     * produces no per-type error.
     */
    private val permKeySet =
        setOf(
            PermissionKey(
                "com.samsung.health.heart_rate",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.height",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.weight",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.sleep_stage",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.exercise",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.shealth.step_daily_trend",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.blood_glucose",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.blood_pressure",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.body_fat",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.body_temperature",
                PermissionType.READ,
            ),
            PermissionKey(
                "com.samsung.health.oxygen_saturation",
                PermissionType.READ,
            ),
        )

    private fun notifyPermissionResult(
        listener: PermissionListener,
        result: PermissionResult
    ) {
        // Walks only the denied entries; a data type that has no branch in the when below is
        // skipped, because there is no else branch.
        result.resultMap
            .filter { !it.value }
            .forEach {
                // Each denial maps to the Reason named for its data type; the order of the calls
                // follows the map's iteration order, not the order of the key set.
                when (it.key.dataType) {
                    "com.samsung.health.sleep_stage" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionSleepStageNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.blood_glucose" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionBloodGlucoseNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.body_temperature" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionBodyTemperatureNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.body_fat" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionBodyFatNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.oxygen_saturation" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionOxygenSaturationNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.exercise" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionExerciseNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.heart_rate" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionHeartRateNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.height" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionHeightNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.weight" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionWeightNotAccepted
                            )
                        )
                    }
                    "com.samsung.shealth.step_daily_trend" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionStepsDailyTrendNotAccepted
                            )
                        )
                    }
                    "com.samsung.health.blood_pressure" -> {
                        listener.onError(
                            TordeVoSHealthError(
                                TordeVoSHealthError.Reason.PermissionBloodPressureNotAccepted
                            )
                        )
                    }
                }
            }

        // Partial grants count as success. Example: the user allows heart rate and steps and
        // denies the other nine, so the listener gets nine onError calls followed by one
        // onSuccess. If every entry is denied, or the map is empty, the final call is onError with
        // AcceptAtLeastOnePermission instead.
        return if (result.resultMap.values.any { it }) {
            listener.onSuccess()
        } else {
            listener.onError(
                TordeVoSHealthError(
                    TordeVoSHealthError.Reason.AcceptAtLeastOnePermission
                )
            )
        }
    }

    /**
     * Returns true when at least one of the eleven keys is granted, not all of them; a failing
     * check is logged and reads as false, as does an empty result map.
     */
    fun hasPermissions(): Boolean {
        val acquired = try {
            manager.isPermissionAcquired(permKeySet)
        } catch (error: Throwable) {
            // Uses the same log tag as requestPermissions, so both failures appear under one
            // filter.
            Log.e("TordeVoSHealth", "Permission check failed", error)

            return false
        }

        return acquired
            .values
            .any { it }
    }

    /**
     * The listener is called asynchronously once the user answers the dialog. When the request
     * itself throws, the error is logged and the listener gets ConnectionNotAvailable.
     */
    fun requestPermissions(listener: PermissionListener) {
        val result = try {
            // Shows the permission dialog over the given activity.
            manager.requestPermissions(permKeySet, activity)
        } catch (error: Throwable) {
            Log.e("TordeVoSHealth", "Permission request failed", error)
            listener.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.ConnectionNotAvailable))
            return
        }

        // The SDK delivers the user's answer later through this listener, so on the success path
        // requestPermissions returns before any listener call.
        result.setResultListener {
            notifyPermissionResult(listener, it)
        }
    }
}

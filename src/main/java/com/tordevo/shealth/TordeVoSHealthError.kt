/*
 * Carries a fixed Reason for failures reported to callers, each reason with an English label, and
 * can be built with an optional Samsung Health connection error result.
 */
package com.tordevo.shealth

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult

class TordeVoSHealthError(
    val reason: Reason,
    result: HealthConnectionErrorResult? = null,
) {
    /**
     * Each reason carries an isOperational flag: configuration and permission reasons pass false,
     * while Samsung Health state, connection and the at-least-one-permission reason pass true.
     */
    enum class Reason(val label: String, isOperational: Boolean) {
        /**
         * The first four cover setup: token, API URL and configuration state.
         */
        TokenNotValid(label = "Token not valid", isOperational = false),
        ApiUrlNotValid(label = "Api url not valid", isOperational = false),
        NotConfigured(label = "Not configured", isOperational = false),
        ConfigureNotSucceeded(label = "Configure not succeeded", isOperational = false),
        /**
         * One entry per data type in HealthPermissions' key set, raised by notifyPermissionResult
         * when the user denies that type.
         */
        PermissionHeartRateNotAccepted(label = "Permission for heart rate not accepted", isOperational = false),
        PermissionHeightNotAccepted(label = "Permission for height not accepted", isOperational = false),
        PermissionWeightNotAccepted(label = "Permission for weight not accepted", isOperational = false),
        PermissionSleepStageNotAccepted(label = "Permission for sleep stage not accepted", isOperational = false),
        PermissionExerciseNotAccepted(label = "Permission for exercise not accepted", isOperational = false),
        PermissionStepsDailyTrendNotAccepted(label = "Permission for steps daily trend not accepted", isOperational = false),
        PermissionBloodGlucoseNotAccepted(label = "Permission for blood glucose not accepted", isOperational = false),
        PermissionBloodPressureNotAccepted(label = "Permission for blood pressure not accepted", isOperational = false),
        PermissionBodyFatNotAccepted(label = "Permission for body fat not accepted", isOperational = false),
        PermissionBodyTemperatureNotAccepted(label = "Permission for body temperature not accepted", isOperational = false),
        PermissionOxygenSaturationNotAccepted(label = "Permission for oxygen saturation not accepted", isOperational = false),
        /**
         * These six ask the user to change the state of the Samsung Health app, as their labels
         * say.
         */
        SamsungHealthPleaseInstall(label = "Please install Samsung Health", isOperational = true),
        SamsungHealthPleaseUpdate(label = "Please update Samsung Health", isOperational = true),
        SamsungHealthPleaseEnable(label = "Please enable Samsung Health", isOperational = true),
        SamsungHealthPleaseAgree(label = "Please agree to Samsung Health policy", isOperational = true),
        SamsungHealthPleaseUnlock(label = "Please unlock Samsung Health", isOperational = true),
        SamsungHealthPleaseMakeAvailable(label = "Please make Samsung Health available", isOperational = true),
        /**
         * Raised by HealthPermissions.requestPermissions when the permission request throws.
         */
        ConnectionNotAvailable(label = "Connection with Samsung Health is not available", isOperational = true),
        /**
         * Raised when a permission answer grants no data type at all.
         */
        AcceptAtLeastOnePermission(label = "At least one permission should be accepted", isOperational = true),
    }
}

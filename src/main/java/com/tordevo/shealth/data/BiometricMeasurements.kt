/*
 * Lists the biometric measurements handled here and looks up each one's last-sync timestamp in
 * PrefsStore, the same fields that upload writes after a response.
 */
package com.tordevo.shealth.data

import com.tordevo.shealth.prefs.PrefsStore

fun getSupportedMeasurements(): List<BiometricMeasurement> {
    return listOf(
        BiometricMeasurement.BLOOD_GLUCOSE,
        BiometricMeasurement.BLOOD_PRESSURE_DIASTOLIC,
        BiometricMeasurement.BLOOD_PRESSURE_SYSTOLIC,
        BiometricMeasurement.BODY_FAT,
        BiometricMeasurement.BODY_TEMPERATURE,
        BiometricMeasurement.HEIGHT,
        BiometricMeasurement.OXYGEN_SATURATION,
        BiometricMeasurement.WEIGHT,
        BiometricMeasurement.WEIGHT_BODY_FAT,
        BiometricMeasurement.WEIGHT_HEIGHT
    )
}

fun getLastSyncTime(prefs: PrefsStore, biometricMeasurement: BiometricMeasurement): Long {
    // This when is an expression with no else branch, so it must cover every BiometricMeasurement
    // constant, and adding a constant fails to compile until a branch is added here.
    return when (biometricMeasurement) {
        BiometricMeasurement.BLOOD_GLUCOSE -> prefs.bloodGlucoseSync
        BiometricMeasurement.BLOOD_PRESSURE_DIASTOLIC -> prefs.bloodPressureDiastolicSync
        BiometricMeasurement.BLOOD_PRESSURE_SYSTOLIC -> prefs.bloodPressureSystolicSync
        BiometricMeasurement.BODY_FAT -> prefs.bodyFatSync
        BiometricMeasurement.BODY_TEMPERATURE -> prefs.bodyTemperatureSync
        BiometricMeasurement.HEIGHT -> prefs.heightSync
        BiometricMeasurement.OXYGEN_SATURATION -> prefs.oxygenSaturationSync
        BiometricMeasurement.WEIGHT -> prefs.weightSync
        // WEIGHT_BODY_FAT shares bodyFatSync with BODY_FAT, and WEIGHT_HEIGHT below shares
        // heightSync with HEIGHT, so one stored value serves both kinds in each pair.
        BiometricMeasurement.WEIGHT_BODY_FAT -> prefs.bodyFatSync
        BiometricMeasurement.WEIGHT_HEIGHT -> prefs.heightSync
    }
}

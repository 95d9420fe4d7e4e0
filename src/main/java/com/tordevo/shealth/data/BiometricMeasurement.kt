/*
 * Maps Samsung Health data types to the field that holds each value, its time field, and the
 * output schema, column name and unit. Every entry reads create_time.
 */
package com.tordevo.shealth.data

enum class BiometricMeasurement(val dataType: String, val timeField: String, val valueField: String, val schema: Schema, val columnName: String, val unit: String) {
    BLOOD_GLUCOSE("com.samsung.health.blood_glucose", "create_time", "glucose", Schema.BLOOD_GLUCOSE, "blood_glucose", "mmol/L"),
    BLOOD_PRESSURE_DIASTOLIC("com.samsung.health.blood_pressure", "create_time", "diastolic", Schema.BLOOD_PRESSURE_DIASTOLIC, "diastolic_bp", "mmHg"),
    BLOOD_PRESSURE_SYSTOLIC("com.samsung.health.blood_pressure", "create_time", "systolic", Schema.BLOOD_PRESSURE_SYSTOLIC, "systolic_bp", "mmHg"),
    BODY_FAT("com.samsung.health.body_fat", "create_time", "body_fat", Schema.BODY_FAT_PERCENTAGE, "body_fat_percentage", "%"),
    BODY_TEMPERATURE("com.samsung.health.body_temperature", "create_time", "temperature", Schema.BODY_TEMPERATURE, "body_temperature", "C"),
    HEIGHT("com.samsung.health.height", "create_time", "height", Schema.BODY_HEIGHT, "body_height", "cm"),
    OXYGEN_SATURATION("com.samsung.health.oxygen_saturation", "create_time", "spo2", Schema.OXYGEN_SATURATION, "oxygen_saturation", "%"),
    WEIGHT("com.samsung.health.weight", "create_time", "weight", Schema.BODY_WEIGHT, "body_weight", "kg"),
    /**
     * Shares its schema and column name with BODY_FAT but reads the weight data type, so values
     * from both sources land under body_fat_percentage.
     */
    WEIGHT_BODY_FAT("com.samsung.health.weight", "create_time", "body_fat", Schema.BODY_FAT_PERCENTAGE, "body_fat_percentage", "%"),
    WEIGHT_HEIGHT("com.samsung.health.weight", "create_time", "height", Schema.BODY_HEIGHT, "body_height", "cm")
}

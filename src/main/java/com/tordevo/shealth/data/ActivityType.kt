/*
 * Pairs a numeric activity code with a string key; description is not stored.
 */
package com.tordevo.shealth.data

class ActivityType(val code: Int, description: String, val key: String)

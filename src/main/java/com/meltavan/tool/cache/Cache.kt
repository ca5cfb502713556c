/*
 * Stores strings and booleans in one private SharedPreferences file named "cache". A missing key
 * reads as an empty string or as false.
 */
package com.meltavan.tool.cache

import android.content.Context

const val HAS_FACE = "HAS_FACE"
const val HAS_INIT_APP = "HAS_INIT_APP"

private fun sp(context: Context) = context.getSharedPreferences("cache", Context.MODE_PRIVATE)

fun load(key: String, context: Context): String = sp(context).getString(key, "") ?: ""

/**
 * apply() updates memory at once and writes to disk later.
 */
fun save(value: String, context: Context, key: String) = sp(context).edit().putString(key, value).apply()

fun loadSPBoolean(key: String, context: Context) = sp(context).getBoolean(key, false)

fun saveSPBoolean(value: Boolean, context: Context, key: String) = sp(context).edit().putBoolean(key, value).apply()

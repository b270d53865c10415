/*
 * One entry point for the app's SharedPreferences files, so every store opens its file the same way.
 */
package com.example.comiclab.core.store

import android.content.Context
import android.content.SharedPreferences

object PrefsGateway {
    fun open(context: Context, name: String): SharedPreferences {
        return context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}

/*
 * Builds and shows alert dialogs on the app's rounded dialog background, for both the platform and
 * the AppCompat builders.
 */
package com.example.comiclab.ui.common

import com.example.comiclab.R

fun android.app.AlertDialog.Builder.createRounded(): android.app.AlertDialog {
    return create().apply { window?.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded) }
}

fun androidx.appcompat.app.AlertDialog.Builder.createRounded(): androidx.appcompat.app.AlertDialog {
    return create().apply { window?.setBackgroundDrawableResource(R.drawable.bg_dialog_rounded) }
}

fun android.app.AlertDialog.Builder.showRounded(): android.app.AlertDialog {
    return createRounded().apply { show() }
}

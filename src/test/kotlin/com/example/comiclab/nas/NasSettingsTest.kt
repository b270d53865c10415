/*
 * Drives the NAS section of the settings screen end to end against the local samba share. A helper
 * fills in and saves the add-share form. It then runs the connection test and polls until the
 * status no longer shows the in-progress text. The single test checks the stored profile: the
 * password is kept in another form but can still be recovered, and the enable button makes the
 * profile the active share.
 */
package com.example.comiclab.nas

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.comiclab.R
import com.example.comiclab.SettingsActivity
import com.example.comiclab.core.nas.NasShareStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NasSettingsTest {
    /**
     * Runs before every test, so the keystore hook and the samba server are up before any share is
     * saved or tested.
     */
    @Before fun share() = NasShare.start()

    private fun addShareAndTest(password: String): Pair<SettingsActivity, String> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent().putExtra(SettingsActivity.EXTRA_SECTION, "nas")).setup().get()
        activity.findViewById<Button>(R.id.btnNasAddShare).performClick()
        // The add button's click shows the form as the newest alert dialog, so it is read right
        // after the click.
        val form = ShadowAlertDialog.getLatestAlertDialog()
        form.findViewById<EditText>(R.id.inputNasHost).setText(NasShare.HOST)
        form.findViewById<EditText>(R.id.inputNasShareFolder).setText(NasShare.SHARE)
        form.findViewById<EditText>(R.id.inputNasUsername).setText(NasShare.USER)
        form.findViewById<EditText>(R.id.inputNasPassword).setText(password)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.findViewById<Button>(R.id.btnNasShareTest).performClick()
        val status = activity.findViewById<TextView>(R.id.tvNasShareTestStatus)
        val testing = activity.getString(R.string.nas_test_in_progress)
        // The status is read only once it differs from the in-progress string; otherwise await
        // fails when its polling budget runs out.
        NasShare.await("connection test") { status.text.toString() != testing }
        return activity to status.text.toString()
    }

    @Test
    fun shareSavedWithEncryptedPasswordBecomesActiveAndConnects() {
        val (activity, status) = addShareAndTest(NasShare.PASSWORD)
        assertEquals(activity.getString(R.string.nas_test_success), status)
        // single() also fails if the save left zero profiles or several.
        val saved = NasShareStore.load(activity).single()
        assertNotEquals(NasShare.PASSWORD, saved.encryptedPassword)
        assertEquals(NasShare.PASSWORD, NasShareStore.rememberedPassword(saved))
        activity.findViewById<Button>(R.id.btnNasShareEnable).performClick()
        assertEquals(saved.id, NasShareStore.activeShareId(activity))
    }
}

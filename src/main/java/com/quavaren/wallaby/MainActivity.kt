/*
 * Starts the app by adding a FormToEmailFragment for the fixed FEATURE form to the activity's
 * content view. It also implements EventTrackerInterface, which the fragment's tests expect of any
 * host. FEATURE lives in the companion so the tests can reuse its colours and copy it into their
 * own forms.
 */
package com.quavaren.wallaby

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.quavaren.wallaby.feature.FormToEmail
import com.quavaren.wallaby.feature.FormToEmail.FormItem
import com.quavaren.wallaby.feature.FormToEmail.FormItem.Type

/**
 * The launcher activity: shows the app's form.
 */
class MainActivity : FragmentActivity(), EventTrackerInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            // The fragment is added rather than replaced because on a first creation the content
            // container is still empty.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, FormToEmailFragment.newInstance(FEATURE))
                .commit()
        }
    }

    companion object {
        /**
         * Inputs carry the keys that name their answers, and display-only rows use an empty key.
         * Only the name input has a minimum length, of 2, so a single character fails it and two
         * pass.
         */
        val FEATURE = FormToEmail(
            name = "Contact us",
            items = listOf(
                FormItem("", "About you", Type.HEADING),
                FormItem("", "Tell us how to reach you.", Type.TEXT),
                FormItem("name", "Name", Type.SHORT_INPUT, minLength = 2),
                FormItem("", "", Type.SPACER),
                FormItem("subscriber", "Subscriber", Type.YES_NO_INPUT),
                FormItem("message", "Message", Type.LONG_INPUT)
            ),
            colors = FormToEmail.Colors(
                background = Color.WHITE,
                titleBackground = Color.rgb(0x1A, 0x3A, 0x6B),
                titleText = Color.WHITE,
                foreground = Color.rgb(0x21, 0x21, 0x21),
                highlight = Color.rgb(0xC6, 0x28, 0x28),
                buttonText = Color.WHITE,
                button = Color.rgb(0x1A, 0x5F, 0xB4)
            ),
            isModernStyle = true,
            emailAddresses = "info@example.com",
            emailSubject = "Contact form",
            submitTitle = "Send"
        )
    }
}

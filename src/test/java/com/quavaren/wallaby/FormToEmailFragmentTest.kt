/*
 * Robolectric tests that drive FormToEmailFragment inside a real MainActivity. They check the rows
 * it draws, the saved answers it loads, its validation alert and the email intent it starts. Each
 * test calls show to host a fragment for one form and idle the main looper until the RecyclerView
 * has laid out its rows; row then reads those rows by adapter position. The classic and modern
 * fixtures share one item list that covers every item type, so positions 0 to 6 are the items and
 * 7 is the submit row. Answers are read back from adapter.items and from the saved_forms
 * preferences.
 */
package com.quavaren.wallaby

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.quavaren.wallaby.feature.FormToEmail
import com.quavaren.wallaby.feature.FormToEmail.FormItem
import com.quavaren.wallaby.feature.FormToEmail.FormItem.Align
import com.quavaren.wallaby.feature.FormToEmail.FormItem.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 4000dp-tall screen lets every row be laid out at once, so findViewHolderForAdapterPosition
 * finds a holder for each position, including the submit row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class FormToEmailFragmentTest {

    /**
     * Reuses MainActivity's colours so the assertions compare against known values.
     */
    private val colors = MainActivity.FEATURE.colors
    /**
     * Positions: 0 heading, 1 centred text, 2 end-aligned text left out of the email, 3 spacer, 4
     * short input with minLength 2, 5 long input, 6 yes/no.
     */
    private val items = listOf(
        FormItem("", "About", Type.HEADING),
        FormItem("", "Hello", Type.TEXT, align = Align.CENTER),
        FormItem("", "Not sent", Type.TEXT, isIncludedInMessage = false, align = Align.END),
        FormItem("", "", Type.SPACER),
        FormItem("name", "Your name", Type.SHORT_INPUT, minLength = 2),
        FormItem("message", "Message", Type.LONG_INPUT),
        FormItem("subscriber", "Subscriber", Type.YES_NO_INPUT)
    )
    /**
     * Two addresses separated by a comma and a space; the space survives the split into
     * EXTRA_EMAIL, as goodAnswersAreSavedAndSentByEmail asserts.
     */
    private val classic = MainActivity.FEATURE.copy(
        name = "Form", items = items, isModernStyle = false, title = FormToEmail.Title.START,
        emailAddresses = "a@example.com, b@example.com", emailSubject = "Answers", submitTitle = "Go"
    )
    /**
     * Same form drawn in modern style, with the title hidden.
     */
    private val modern = classic.copy(isModernStyle = true, title = FormToEmail.Title.HIDDEN)

    private lateinit var activity: FragmentActivity
    private lateinit var list: RecyclerView

    /**
     * The preferences file where the tests expect answers to be saved under each item's key.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
    /**
     * The adapter's items hold each row's current answer in value.
     */
    private val adapter get() = list.adapter as FormToEmailFragment.FormAdapter

    /** Starts MainActivity and, unless [feature] is null, puts a fragment for it in its content. */
    private fun show(feature: FormToEmail?) {
        // setup() takes the activity through create, start and resume, so MainActivity has already
        // added its own FEATURE fragment, which host then replaces.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (feature != null) host(FormToEmailFragment.newInstance(feature))
        // Runs pending main-looper work so the rows exist before row is called.
        shadowOf(Looper.getMainLooper()).idle()
        // After show(null), this finds the RecyclerView of MainActivity's own FEATURE form.
        list = activity.findViewById(R.id.list_form_to_email)
    }

    /**
     * commitNow creates the fragment inside this call, so any exception it throws reaches the
     * caller; brokenHostOrMissingFeatureFails relies on that.
     */
    private fun host(fragment: Fragment) = activity.supportFragmentManager.beginTransaction()
        .replace(android.R.id.content, fragment).commitNow()

    /**
     * Throws a NullPointerException if the position has no laid-out holder.
     */
    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun submit() {
        // The last position is the submit row: in modern style the row itself is the Button, and
        // in classic style the Button is inside its frame.
        row(adapter.itemCount - 1).let { it as? Button ?: it.findViewById(R.id.button_form_to_email_item_classic) }.performClick()
        // Lets the alert or the started activity that the click causes appear before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsTheFormAndKeepsItWhenRecreated() {
        // recreate() rebuilds the activity from saved state. The form survives because
        // MainActivity adds its fragment only when there is no saved state, leaving the fragment
        // manager to restore it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        val title = controller.get().findViewById<TextView>(R.id.text_form_to_email_title)
        assertEquals(MainActivity.FEATURE.name, title.text.toString())
        assertEquals(colors.titleText, title.currentTextColor)
        assertEquals(colors.titleBackground, (title.background as ColorDrawable).color)
        // FEATURE keeps the default CENTER title.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, title.gravity)
        assertEquals(colors.background, ((title.parent as View).background as ColorDrawable).color)
        val list = controller.get().findViewById<RecyclerView>(R.id.list_form_to_email)
        // One row per item plus the submit row.
        assertEquals(MainActivity.FEATURE.items.size + 1, list.adapter!!.itemCount)
    }

    @Test
    fun titleAlignsStartOrIsHidden() {
        show(classic)
        assertEquals(Gravity.BOTTOM or Gravity.START, activity.findViewById<TextView>(R.id.text_form_to_email_title).gravity)
        show(modern)
        // A HIDDEN title is GONE, not just empty.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.text_form_to_email_title).visibility)
    }

    @Test
    fun eachItemKindGetsItsClassicRow() {
        show(classic)
        val heading = row(0) as TextView
        assertEquals("About", heading.text.toString())
        // Classic headings are bold and keep their case; modern ones are all caps and normal
        // weight.
        assertEquals(Typeface.BOLD, heading.typeface.style)
        assertFalse(heading.isAllCaps)
        assertEquals(Gravity.CENTER, (row(1) as TextView).gravity)
        // Align.END becomes TOP|END gravity, while Align.CENTER becomes full CENTER.
        assertEquals(Gravity.TOP or Gravity.END, (row(2) as TextView).gravity)
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.space_form_to_email_classic).visibility)
        assertEquals(View.GONE, row(3).findViewById<View>(R.id.space_form_to_email_modern).visibility)
        val short = row(4).findViewById<EditText>(R.id.input_form_to_email_short)
        assertEquals(View.VISIBLE, short.visibility)
        assertEquals("Your name", short.hint.toString())
        // The short input, with minLength 2, shows its required mark. The long input, with
        // minLength 0, keeps the mark's space but leaves it INVISIBLE.
        assertEquals(View.VISIBLE, row(4).findViewById<View>(R.id.text_form_to_email_required).visibility)
        assertEquals(View.GONE, row(4).findViewById<View>(R.id.input_layout_form_to_email_short).visibility)
        assertEquals("Message", row(5).findViewById<EditText>(R.id.input_form_to_email_long).hint.toString())
        assertEquals(View.INVISIBLE, row(5).findViewById<View>(R.id.text_form_to_email_required).visibility)
        // With no saved answer, the yes/no row starts on Yes.
        assertTrue(row(6).findViewById<RadioButton>(R.id.radio_form_to_email_item_yes).isChecked)
        val button = row(7).findViewById<Button>(R.id.button_form_to_email_item_classic)
        assertEquals("Go", button.text.toString())
        assertEquals(colors.buttonText, button.currentTextColor)
    }

    @Test
    fun eachItemKindGetsItsModernRow() {
        show(modern)
        val heading = row(0) as TextView
        assertTrue(heading.isAllCaps)
        // A null typeface counts as NORMAL.
        assertEquals(Typeface.NORMAL, heading.typeface?.style ?: Typeface.NORMAL)
        val line = row(3).findViewById<View>(R.id.space_form_to_email_modern)
        assertEquals(View.VISIBLE, line.visibility)
        // The modern spacer is a line in the form's foreground colour.
        assertEquals(colors.foreground, (line.background as ColorDrawable).color)
        val layout = row(4).findViewById<TextInputLayout>(R.id.input_layout_form_to_email_short)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals("Your name", layout.hint.toString())
        assertEquals(View.GONE, row(4).findViewById<View>(R.id.input_form_to_email_short).visibility)
        assertEquals("Message", row(5).findViewById<TextInputLayout>(R.id.input_layout_form_to_email_long).hint.toString())
        val button = row(7) as Button
        assertEquals("Go", button.text.toString())
        assertEquals(colors.buttonText, button.currentTextColor)
    }

    @Test
    fun savedAnswersOpenInTheirInputs() {
        // commit() writes synchronously, so the answers are stored before show creates the
        // fragment that loads them.
        prefs.edit().putString("name", "Ann").putString("message", "Hi").putString("subscriber", "No").commit()
        show(modern)
        assertEquals("Ann", row(4).findViewById<EditText>(R.id.input_form_to_email_short_modern).text.toString())
        assertEquals("Hi", row(5).findViewById<EditText>(R.id.input_form_to_email_long_modern).text.toString())
        assertTrue(row(6).findViewById<RadioButton>(R.id.radio_form_to_email_item_no).isChecked)
    }

    @Test
    fun typingAndPickingSetValuesAndShortRequiredFieldsAreMarked() {
        show(classic)
        val name = row(4).findViewById<EditText>(R.id.input_form_to_email_short)
        val mark = row(4).findViewById<TextView>(R.id.text_form_to_email_required)
        name.setText("A")
        // Calls the focus listener by hand to act as leaving the field, which is when the mark is
        // recoloured. "A" is one character under minLength 2, so the mark turns the highlight
        // colour.
        name.onFocusChangeListener.onFocusChange(name, false)
        assertEquals(colors.highlight, mark.currentTextColor)
        name.setText("Ann")
        name.onFocusChangeListener.onFocusChange(name, false)
        // Three characters meet the minimum, so the mark goes back to the foreground colour.
        assertEquals(colors.foreground, mark.currentTextColor)
        assertEquals("Ann", adapter.items[4].value)
        // Each radio click stores "No" or "Yes" as the item's answer.
        row(6).findViewById<RadioButton>(R.id.radio_form_to_email_item_no).performClick()
        assertEquals("No", adapter.items[6].value)
        row(6).findViewById<RadioButton>(R.id.radio_form_to_email_item_yes).performClick()
        assertEquals("Yes", adapter.items[6].value)
    }

    @Test
    fun recycledInputWritesOnlyIntoItsNewItem() {
        show(classic)
        val holder = list.findViewHolderForAdapterPosition(4)!!
        // Rebinds the holder of position 4 to item 5, as recycling would. Text typed afterwards
        // must reach item 5 only, so nothing left from the earlier binding may still write into
        // item 4.
        adapter.bindViewHolder(holder as FormToEmailFragment.FormItemViewHolder, 5)
        holder.itemView.findViewById<EditText>(R.id.input_form_to_email_short).setText("Typed")
        assertNull(adapter.items[4].value)
        assertEquals("Typed", adapter.items[5].value)
    }

    @Test
    fun tooShortRequiredAnswerShowsAlertAndSendsNothing() {
        // The added long input, with minLength 5, takes position 7 and moves the submit row to 8.
        show(classic.copy(items = items + FormItem("story", "Story", Type.LONG_INPUT, minLength = 5)))
        row(4).findViewById<EditText>(R.id.input_form_to_email_short).setText("A")
        submit()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
        // The alert is expected as a DialogFragment tagged ALERT in the fragment's child fragment
        // manager.
        val dialog = (fragment.childFragmentManager.findFragmentByTag("ALERT") as DialogFragment).dialog as AlertDialog
        assertEquals(activity.getString(R.string.feature_form_to_email_missing_title), shadowOf(dialog).title.toString())
        assertEquals(activity.getString(R.string.feature_form_to_email_missing_message), shadowOf(dialog).message.toString())
        // OK closes only the dialog: the activity keeps running and the typed answer stays in its
        // item.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("A", adapter.items[4].value)
        assertNull(fragment.childFragmentManager.findFragmentByTag("ALERT"))

        // A long input is checked the same way.
        row(4).findViewById<EditText>(R.id.input_form_to_email_short).setText("Ann")
        // "Once" has 4 characters, one under the story's minimum of 5, so the alert returns even
        // though the name now passes.
        row(7).findViewById<EditText>(R.id.input_form_to_email_long).setText("Once")
        submit()
        assertTrue(fragment.childFragmentManager.findFragmentByTag("ALERT") is DialogFragment)
        // A failed check starts no activity and saves nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun goodAnswersAreSavedAndSentByEmail() {
        // An old saved message, to show that submitting replaces what was stored.
        prefs.edit().putString("message", "old").commit()
        show(classic)
        row(4).findViewById<EditText>(R.id.input_form_to_email_short).setText("Ann")
        // The empty long answer is still sent as "message: ", but the last assertion expects
        // nothing kept for it, not even the old value.
        row(5).findViewById<EditText>(R.id.input_form_to_email_long).setText("")
        row(6).findViewById<RadioButton>(R.id.radio_form_to_email_item_no).performClick()
        submit()

        // The email goes through a chooser, and the chooser's EXTRA_INTENT is the ACTION_SENDTO
        // intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.feature_send_email_choose), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.data.toString())
        // The addresses are split on commas without trimming, so the second one keeps its leading
        // space.
        assertEquals(listOf("a@example.com", " b@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Answers", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // Each included row gives one line: display rows their text, the spacer an empty line, and
        // inputs "key: value". The excluded "Not sent" text is missing.
        assertEquals("About\nHello\n\nname: Ann\nmessage: \nsubscriber: No\n", email.getStringExtra(Intent.EXTRA_TEXT))
        // Only the non-empty answers remain in preferences.
        assertEquals(mapOf("name" to "Ann", "subscriber" to "No"), prefs.all)
    }

    @Test
    fun untouchedAnswersAreSentAsShown() {
        show(classic)
        row(4).findViewById<EditText>(R.id.input_form_to_email_short).setText("Ann")
        submit()
        @Suppress("DEPRECATION")
        val email = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // An untouched yes/no row is sent as Yes, the value it shows.
        assertEquals("About\nHello\n\nname: Ann\nmessage: \nsubscriber: Yes\n", email.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun noEmailWhenNothingGoesIntoTheBody() {
        // With only the excluded text, the body is empty, so no email is started; the submit row
        // is position 1 here.
        show(classic.copy(items = listOf(items[2])))
        submit()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun brokenHostOrMissingFeatureFails() {
        // show(null) keeps MainActivity's own form, so activity is a working host for the next
        // step.
        show(null)
        // A fragment built without newInstance has no arguments and must fail with "missing args".
        val error = assertThrows(IllegalArgumentException::class.java) { host(FormToEmailFragment()) }
        assertEquals("missing args", error.message)
        // A plain FragmentActivity does not implement EventTrackerInterface, and hosting the form
        // there is expected to throw a ClassCastException.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertThrows(ClassCastException::class.java) { host(FormToEmailFragment.newInstance(classic)) }
    }
}

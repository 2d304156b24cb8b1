/*
 * Describes a form as Parcelable data: its ordered rows, the colours and style it is drawn in,
 * where its answers are emailed and how its title is placed. Being Parcelable, a whole form can
 * travel in a Bundle or an Intent. FormItem's boolean getters are derived from its type and align,
 * and Colors derives the button's pressed look from its plain colour.
 */
package com.quavaren.wallaby.feature

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import kotlinx.parcelize.Parcelize

/**
 * A form that the user fills in and sends by email, with the look it is shown in.
 */
@Parcelize
data class FormToEmail(
    val name: String,
    val items: List<FormItem>,
    val colors: Colors,
    val isModernStyle: Boolean,
    /** One or more addresses, separated by commas. */
    val emailAddresses: String,
    val emailSubject: String,
    val submitTitle: String,
    val title: Title = Title.CENTER
) : Parcelable {

    /**
     * HIDDEN removes the title. START and CENTER only set its horizontal alignment, which the
     * tests read as BOTTOM|START and BOTTOM|CENTER_HORIZONTAL gravity.
     */
    enum class Title { HIDDEN, START, CENTER }

    fun showTitle() = title != Title.HIDDEN

    fun titleAlignStart() = title == Title.START

    /**
     * A single row of the form. minLength is the number of characters an answer needs, with 0
     * meaning no minimum. When isIncludedInMessage is false, the row is left out of the email
     * body.
     */
    @Parcelize
    data class FormItem(
        /** Names an input's answer in the email and in the saved answers. */
        val key: String,
        val displayText: String,
        val type: Type,
        val minLength: Int = 0,
        val isIncludedInMessage: Boolean = true,
        val align: Align = Align.START
    ) : Parcelable {

        enum class Type { HEADING, TEXT, SPACER, LONG_INPUT, SHORT_INPUT, YES_NO_INPUT }

        enum class Align { START, CENTER, END }

        val isHeading get() = type == Type.HEADING
        val isText get() = type == Type.TEXT
        val isSpacer get() = type == Type.SPACER
        /**
         * YES_NO_INPUT is compared directly because it has no getter of its own; HEADING, TEXT and
         * SPACER are the only types that are not inputs.
         */
        val isInput get() = isLongInput || isShortInput || type == Type.YES_NO_INPUT
        val isLongInput get() = type == Type.LONG_INPUT
        val isShortInput get() = type == Type.SHORT_INPUT
        val isAlignStart get() = align == Align.START
        val isAlignCenter get() = align == Align.CENTER
        val isAlignEnd get() = align == Align.END
    }

    /**
     * Each colour is a packed ARGB int.
     */
    @Parcelize
    data class Colors(
        @ColorInt val background: Int,
        @ColorInt val titleBackground: Int,
        @ColorInt val titleText: Int,
        @ColorInt val foreground: Int,
        @ColorInt val highlight: Int,
        @ColorInt val buttonText: Int,
        @ColorInt val button: Int
    ) : Parcelable {

        /** The button colour, darker while pressed. */
        val buttonBackground: ColorStateList
            get() = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(ColorUtils.blendARGB(button, Color.BLACK, 0.25f), button)
            )

        /**
         * Rebuilt on each access as a ColorDrawable tinted by buttonBackground. The pressed state
         * is listed first because a ColorStateList uses the first matching state set, and the
         * empty set matches every state. Pressing blends the colour 25% toward black, so a channel
         * of 0xB4 (180) becomes 135 (0x87).
         */
        val buttonBackgroundDrawable: Drawable
            get() = ColorDrawable(button).apply { setTintList(buttonBackground) }
    }
}

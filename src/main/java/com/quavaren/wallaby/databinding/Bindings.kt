/*
 * Each class takes the root view of one layout, finds its child views by id once at construction
 * and keeps them as fields. Its companion object is a BindingInflater, so callers write
 * Binding.inflate(inflater, parent, attach) to inflate the layout and wrap the root in one step.
 * The inflated root must be the view type the binding's constructor takes, or the call fails with
 * a ClassCastException. Where the root is itself the named view, the field aliases root instead of
 * looking it up.
 */
package com.quavaren.wallaby.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.quavaren.wallaby.R

// View binding classes of the app's layouts, written by hand since Maven has no generator for
// them. Each companion gives the generated classes' inflate(inflater, parent, attachToParent).

abstract class BindingInflater<V : View, B>(@LayoutRes private val layout: Int, private val bind: (V) -> B) {
    /**
     * Inflates against parent so the root gets layout params from it, but never lets the inflater
     * attach it. With attach set to true, inflate returns the parent instead of the new view, and
     * bind would then receive the wrong view.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): B {
        val root = inflater.inflate(layout, parent, false)
        // With a null parent, attachToParent has no effect and the root comes back unattached.
        if (attachToParent) parent?.addView(root)
        // V is erased, so this cast checks nothing at runtime. A root of the wrong type surfaces
        // as a ClassCastException only when bind's constructor receives it.
        @Suppress("UNCHECKED_CAST")
        return bind(root as V)
    }
}

/**
 * The form screen holds the title view and the RecyclerView that shows one row per form item plus
 * the submit row.
 */
class FragmentFormToEmailBinding(val root: LinearLayout) {
    val textFormToEmailTitle: TextView = root.findViewById(R.id.text_form_to_email_title)
    val listFormToEmail: RecyclerView = root.findViewById(R.id.list_form_to_email)

    /**
     * Because this object is the companion, FragmentFormToEmailBinding.inflate(...) reads like a
     * generated binding's call.
     */
    companion object : BindingInflater<LinearLayout, FragmentFormToEmailBinding>(
        R.layout.fragment_form_to_email, ::FragmentFormToEmailBinding
    )
}

class ItemFormToEmailHeadingBinding(val root: TextView) {
    /**
     * The heading layout's root is the TextView itself, so there is nothing to look up.
     */
    val textFormToEmailHeading: TextView = root

    companion object : BindingInflater<TextView, ItemFormToEmailHeadingBinding>(
        R.layout.item_form_to_email_heading, ::ItemFormToEmailHeadingBinding
    )
}

class ItemFormToEmailTextBinding(val root: TextView) {
    val textFormToEmailItem: TextView = root

    companion object : BindingInflater<TextView, ItemFormToEmailTextBinding>(
        R.layout.item_form_to_email_text, ::ItemFormToEmailTextBinding
    )
}

/**
 * Holds both spacer variants; the tests expect the classic Space to show in classic style and the
 * modern line view in modern style, with the other one GONE.
 */
class ItemFormToEmailSpaceBinding(val root: FrameLayout) {
    val spaceFormToEmailClassic: Space = root.findViewById(R.id.space_form_to_email_classic)
    val spaceFormToEmailModern: View = root.findViewById(R.id.space_form_to_email_modern)

    companion object : BindingInflater<FrameLayout, ItemFormToEmailSpaceBinding>(
        R.layout.item_form_to_email_space, ::ItemFormToEmailSpaceBinding
    )
}

/**
 * Holds a plain EditText and a Material TextInputLayout with its own TextInputEditText, one pair
 * for each style, plus a TextView that marks the answer as required.
 */
class ItemFormToEmailInputLongBinding(val root: LinearLayout) {
    val textFormToEmailRequired: TextView = root.findViewById(R.id.text_form_to_email_required)
    val inputFormToEmailLong: EditText = root.findViewById(R.id.input_form_to_email_long)
    val inputLayoutFormToEmailLong: TextInputLayout = root.findViewById(R.id.input_layout_form_to_email_long)
    val inputFormToEmailLongModern: TextInputEditText = root.findViewById(R.id.input_form_to_email_long_modern)

    companion object : BindingInflater<LinearLayout, ItemFormToEmailInputLongBinding>(
        R.layout.item_form_to_email_input_long, ::ItemFormToEmailInputLongBinding
    )
}

/**
 * Has the same shape as the long input binding, using the short layout's ids.
 */
class ItemFormToEmailInputShortBinding(val root: LinearLayout) {
    val textFormToEmailRequired: TextView = root.findViewById(R.id.text_form_to_email_required)
    val inputFormToEmailShort: EditText = root.findViewById(R.id.input_form_to_email_short)
    val inputLayoutFormToEmailShort: TextInputLayout = root.findViewById(R.id.input_layout_form_to_email_short)
    val inputFormToEmailShortModern: TextInputEditText = root.findViewById(R.id.input_form_to_email_short_modern)

    companion object : BindingInflater<LinearLayout, ItemFormToEmailInputShortBinding>(
        R.layout.item_form_to_email_input_short, ::ItemFormToEmailInputShortBinding
    )
}

/**
 * The RadioGroup is the root, and the Yes and No buttons are found inside it.
 */
class ItemFormToEmailInputYesNoBinding(val root: RadioGroup) {
    val radioGroupFormToEmailItem: RadioGroup = root
    val radioFormToEmailItemYes: RadioButton = root.findViewById(R.id.radio_form_to_email_item_yes)
    val radioFormToEmailItemNo: RadioButton = root.findViewById(R.id.radio_form_to_email_item_no)

    companion object : BindingInflater<RadioGroup, ItemFormToEmailInputYesNoBinding>(
        R.layout.item_form_to_email_input_yes_no, ::ItemFormToEmailInputYesNoBinding
    )
}

/**
 * The classic button sits inside a FrameLayout, so code that clicks it has to find it by id.
 */
class ItemFormToEmailSubmitClassicBinding(val root: FrameLayout) {
    val buttonFormToEmailItemClassic: Button = root.findViewById(R.id.button_form_to_email_item_classic)

    companion object : BindingInflater<FrameLayout, ItemFormToEmailSubmitClassicBinding>(
        R.layout.item_form_to_email_submit_classic, ::ItemFormToEmailSubmitClassicBinding
    )
}

/**
 * The modern submit row is the Button itself and needs no fields beyond root.
 */
class ItemFormToEmailSubmitModernBinding(val root: Button) {
    companion object : BindingInflater<Button, ItemFormToEmailSubmitModernBinding>(
        R.layout.item_form_to_email_submit_modern, ::ItemFormToEmailSubmitModernBinding
    )
}

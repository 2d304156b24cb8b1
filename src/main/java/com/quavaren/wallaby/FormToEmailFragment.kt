/*
 * Shows a form described by a FormToEmail feature as a vertical RecyclerView and, on submit, turns
 * the answers into the body of an email sent through a chooser. FormAdapter pairs each form item
 * with a mutable answer preloaded from the "saved_forms" preferences. View holders write edits
 * back into those pairs through FormTextWatcher and FormYesNoListener, and onSubmitClicked reads
 * them, checks minimum lengths, stores the answers and builds the mailto intent. onAttach must run
 * before onCreateView, because the adapter and every holder read the feature and preferences it
 * sets.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.core.graphics.ColorUtils
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSpaceBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitClassicBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitModernBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding
import com.quavaren.wallaby.feature.FormToEmail
import com.jacobsmedia.view.AlertDialogFragment

class FormToEmailFragment : Fragment() {
    /**
     * Read from the fragment arguments in onAttach; every view holder takes its style flag and
     * colors from it, so they are fixed for the life of the fragment.
     */
    private lateinit var feature: FormToEmail
    /**
     * Keyed by each input item's key; read once when the adapter is built and written on each
     * successful submit.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Created in onCreateView; onSubmitClicked reads the answers from its items list.
     */
    private lateinit var formAdapter: FormAdapter
    private var eventTracker: EventTrackerInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        sharedPreferences = context.getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
        // The cast throws ClassCastException when the host context does not implement
        // EventTrackerInterface.
        eventTracker = context as EventTrackerInterface
        // A missing bundle or feature both end as null, so attaching fails with
        // IllegalArgumentException; the fragment has to be created through newInstance.
        feature = arguments?.getParcelable(ARG_FEATURE) as FormToEmail?
            ?: throw IllegalArgumentException("missing args")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding = FragmentFormToEmailBinding.inflate(inflater, container, false)

        binding.root.setBackgroundColor(feature.colors.background)
        if (feature.showTitle()) {
            binding.textFormToEmailTitle.apply {
                setBackgroundColor(feature.colors.titleBackground)
                setTextColor(feature.colors.titleText)
                text = feature.name
                // BOTTOM is or-ed with the horizontal choice, so the title text always sits at the
                // bottom edge and only its horizontal position varies.
                gravity = Gravity.BOTTOM or if (feature.titleAlignStart()) {
                    Gravity.START
                } else {
                    Gravity.CENTER_HORIZONTAL
                }
            }
        } else {
            binding.textFormToEmailTitle.visibility = View.GONE
        }

        // The adapter reads saved answers when it is built, so each new view shows the answers
        // stored by the last submit.
        formAdapter = FormAdapter(feature.items)

        // The item list never changes after the adapter is built, and the extra submit row is
        // constant, so the list declares a fixed size.
        binding.listFormToEmail.setHasFixedSize(true)
        binding.listFormToEmail.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.listFormToEmail.adapter = formAdapter

        return binding.root
    }

    /**
     * Called by both submit holders. Validation runs first and returns before anything is saved or
     * sent; then the body is built and answers persisted in one pass, and last the email chooser
     * is started.
     */
    private fun onSubmitClicked() {
        val items = formAdapter.items
        // Only long and short inputs with a positive minLength are checked; a null answer counts
        // as length 0. Example: minLength 3 and value "ab" gives 2 < 3, so the alert is shown.
        // Yes/no inputs are never checked here.
        if (items.any {
                it.item.isInput
                && (it.item.isLongInput || it.item.isShortInput)
                && it.item.minLength > 0
                && (it.value?.length ?: 0) < it.item.minLength
            }
        ) {
            AlertDialogFragment.newInstance(R.string.feature_form_to_email_missing_title, R.string.feature_form_to_email_missing_message, false).show(childFragmentManager, "ALERT")
            return
        }

        // Inputs add "key: value" lines, included non-input items add their display text, and
        // included spacers add an empty line. Example: input "Name" answered "Ann" followed by a
        // spacer gives "Name: Ann\n\n".
        val body = StringBuilder()
        // All answer changes go through one editor and are written together by apply after the
        // loop.
        val editor = sharedPreferences.edit()
        for (itemAndValue in formAdapter.items) {
            val item = itemAndValue.item
            if (item.isInput) {
                body.append(item.key)
                body.append(": ")
                body.append(itemAndValue.value.orEmpty())
                body.append('\n')
                // remember non-empty answers for the next time the form is shown
                itemAndValue.value?.let {
                    // An empty or null answer deletes the stored key, so next time getString
                    // returns null and the field starts blank, or a yes/no item starts on Yes.
                    if (it.isEmpty()) editor.remove(item.key) else editor.putString(item.key, it)
                } ?: editor.remove(item.key)
            } else if (item.isIncludedInMessage) {
                if (!item.isSpacer) {
                    body.append(item.displayText)
                }
                body.append('\n')
            }
        }
        editor.apply()

        // The body can only be empty when no input item and no included item exists; then no email
        // is started.
        if (body.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = "mailto:".toUri()
                putExtra(Intent.EXTRA_EMAIL, feature.emailAddresses.split(",").toTypedArray())
                putExtra(Intent.EXTRA_SUBJECT, feature.emailSubject)
                putExtra(Intent.EXTRA_TEXT, body.toString())
            }
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)))
        }
    }

    /**
     * One form item with its current answer; the value is replaced by watchers and listeners as
     * the user edits and read by onSubmitClicked. Null means no answer.
     */
    data class FormItemAndValue(val item: FormToEmail.FormItem, var value: String?)

    /**
     * Declared inner so it can read the fragment's preferences and feature.
     */
    inner class FormAdapter(formItems: List<FormToEmail.FormItem>) : RecyclerView.Adapter<FormItemViewHolder>() {
        /**
         * Built once per adapter; non-input items always have a null value, and inputs take the
         * saved string, or null when nothing was saved.
         */
        val items = formItems.map {
            FormItemAndValue(it, if (it.isInput) sharedPreferences.getString(it.key, null) else null)
        }

        /**
         * viewType is the layout resource id chosen by getItemViewType; any id not listed,
         * including the space layout, produces a SpaceViewHolder.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FormItemViewHolder = when (viewType) {
            R.layout.item_form_to_email_heading -> HeadingViewHolder(
                ItemFormToEmailHeadingBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_input_long -> InputLongViewHolder(
                ItemFormToEmailInputLongBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_input_short -> InputShortViewHolder(
                ItemFormToEmailInputShortBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_input_yes_no -> InputYesNoViewHolder(
                ItemFormToEmailInputYesNoBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_submit_classic -> SubmitClassicViewHolder(
                ItemFormToEmailSubmitClassicBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_submit_modern -> SubmitModernViewHolder(
                ItemFormToEmailSubmitModernBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_form_to_email_text -> TextViewHolder(
                ItemFormToEmailTextBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> SpaceViewHolder(
                ItemFormToEmailSpaceBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        /**
         * The last position is the submit row, which has no item behind it, so binding is skipped
         * there.
         */
        override fun onBindViewHolder(holder: FormItemViewHolder, position: Int) {
            if (position < items.size) {
                holder.bind(items[position])
            }
        }

        /**
         * One row more than there are items, for the submit button at the end.
         */
        override fun getItemCount(): Int = items.size + 1

        /**
         * Flags are checked in order, so an item marked both heading and text shows as a heading;
         * an input that is neither long nor short is shown as yes/no, and an item with no known
         * flag as a space.
         */
        override fun getItemViewType(position: Int): Int = if (position == items.size) {
            if (feature.isModernStyle) R.layout.item_form_to_email_submit_modern else R.layout.item_form_to_email_submit_classic
        } else {
            with(items[position].item) {
                when {
                    isHeading -> R.layout.item_form_to_email_heading
                    isSpacer -> R.layout.item_form_to_email_space
                    isText -> R.layout.item_form_to_email_text
                    isInput -> when {
                        isLongInput -> R.layout.item_form_to_email_input_long
                        isShortInput -> R.layout.item_form_to_email_input_short
                        else -> R.layout.item_form_to_email_input_yes_no
                    }
                    else -> R.layout.item_form_to_email_space
                }
            }
        }
    }

    /**
     * bind receives the shared pair itself, so listeners attached there write straight into the
     * answer onSubmitClicked reads.
     */
    abstract class FormItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(itemAndValue: FormItemAndValue)
    }

    /**
     * Style is applied once per holder in init because it depends only on the feature; bind sets
     * only the per-item alignment and text.
     */
    inner class HeadingViewHolder(private val binding: ItemFormToEmailHeadingBinding) : FormItemViewHolder(binding.root) {

        init {
            val headingView = binding.textFormToEmailHeading
            // heading style
            if (feature.isModernStyle) {
                headingView.isAllCaps = true
                headingView.setTypeface(null, Typeface.NORMAL)
            } else {
                headingView.isAllCaps = false
                headingView.setTypeface(null, Typeface.BOLD)
            }
            headingView.setTextColor(feature.colors.foreground)
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val headingView = binding.textFormToEmailHeading
            // Alignment flags are tested start, center, end; an item with none set falls back to
            // START.
            headingView.gravity = if (itemAndValue.item.isAlignStart) {
                Gravity.START
            } else if (itemAndValue.item.isAlignCenter) {
                Gravity.CENTER
            } else if (itemAndValue.item.isAlignEnd) {
                Gravity.END
            } else {
                Gravity.START
            }
            headingView.text = itemAndValue.item.displayText
        }
    }

    inner class InputLongViewHolder(private val binding: ItemFormToEmailInputLongBinding) : FormItemViewHolder(binding.root) {
        /**
         * Remembers the watcher attached by the last bind, so a recycled holder can detach it;
         * otherwise edits would also be written into the previous item's pair.
         */
        private var textWatcher: FormTextWatcher? = null

        /**
         * Each holder uses only one of its two EditTexts: the wrapped one in modern style, the
         * plain one in classic.
         */
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            if (feature.isModernStyle) {
                binding.inputFormToEmailLong.visibility = View.GONE
                binding.inputLayoutFormToEmailLong.visibility = View.VISIBLE

                binding.inputFormToEmailLongModern.setTextColor(feature.colors.foreground)
                binding.inputLayoutFormToEmailLong.apply {
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground))
                    // Alpha 153 of 255 gives the hint about 60% opacity of the foreground color.
                    setDefaultHintTextColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 153)))
                }
            } else {
                binding.inputFormToEmailLong.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailLong.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val inputView: EditText = if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailLong.hint = itemAndValue.item.displayText
                binding.inputFormToEmailLongModern
            } else {
                binding.inputFormToEmailLong.hint = itemAndValue.item.displayText
                binding.inputFormToEmailLong
            }
            // Constructing the listener registers it on the input and sets the indicator's
            // visibility, so no reference is kept; each bind replaces the previous focus listener.
            LengthFocusListener(
                inputView,
                binding.textFormToEmailRequired,
                itemAndValue.item.minLength,
                feature.colors.foreground,
                feature.colors.highlight
            )
            // The old watcher is removed before the restored text is set and the new one is added
            // after, so setting the text writes into no pair.
            textWatcher?.let {
                inputView.removeTextChangedListener(it)
            }
            // A null answer sets null text, which leaves the field empty.
            inputView.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
            textWatcher = FormTextWatcher(itemAndValue)
            inputView.addTextChangedListener(textWatcher)
        }
    }

    inner class InputShortViewHolder(private val binding: ItemFormToEmailInputShortBinding) :
        FormItemViewHolder(binding.root) {

        private var textWatcher: FormTextWatcher? = null

        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground)
            if (feature.isModernStyle) {
                binding.inputFormToEmailShort.visibility = View.GONE
                binding.inputLayoutFormToEmailShort.visibility = View.VISIBLE

                binding.inputFormToEmailShortModern.setTextColor(feature.colors.foreground)
                binding.inputLayoutFormToEmailShort.apply {
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground))
                    setDefaultHintTextColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground, 153)))
                }
            } else {
                binding.inputFormToEmailShort.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailShort.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // Same visibility rule that LengthFocusListener applies: the required marker shows
            // only when minLength is positive.
            binding.textFormToEmailRequired.visibility = if (itemAndValue.item.minLength > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            val inputView: EditText = if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailShort.hint = itemAndValue.item.displayText
                binding.inputFormToEmailShortModern
            } else {
                binding.inputFormToEmailShort.hint = itemAndValue.item.displayText
                binding.inputFormToEmailShort
            }
            LengthFocusListener(
                inputView,
                binding.textFormToEmailRequired,
                itemAndValue.item.minLength,
                feature.colors.foreground,
                feature.colors.highlight
            )
            textWatcher?.let {
                inputView.removeTextChangedListener(it)
            }
            inputView.text = itemAndValue.value?.let { SpannableStringBuilder(it) }
            textWatcher = FormTextWatcher(itemAndValue)
            inputView.addTextChangedListener(textWatcher)
        }
    }

    /**
     * Yes/no answers are stored as the radio buttons' own label text, so the email carries
     * whatever labels the layout displays.
     */
    inner class InputYesNoViewHolder(private val binding: ItemFormToEmailInputYesNoBinding) :
        FormItemViewHolder(binding.root) {

        init {
            val buttons = ColorStateList.valueOf(feature.colors.foreground)
            binding.radioFormToEmailItemYes.let {
                it.setTextColor(feature.colors.foreground)
                it.buttonTintList = buttons
            }
            binding.radioFormToEmailItemNo.let {
                it.setTextColor(feature.colors.foreground)
                it.buttonTintList = buttons
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val no = binding.radioFormToEmailItemNo.text.toString()
            val yes = binding.radioFormToEmailItemYes.text.toString()
            // Any value other than the No label, including null or a label that no longer matches,
            // checks Yes. Example: a stored answer equal to the No label checks No.
            @IdRes val checked: Int = if (no == itemAndValue.value) {
                R.id.radio_form_to_email_item_no
            } else {
                R.id.radio_form_to_email_item_yes
            }
            // A null value shows Yes checked, so it takes the Yes label as what is sent.
            if (itemAndValue.value == null) itemAndValue.value = yes

            binding.radioGroupFormToEmailItem.apply {
                // The listener is detached while the saved state is restored, so check() does not
                // overwrite the value.
                setOnCheckedChangeListener(null)
                check(checked)
                // A new listener is attached on every bind so it writes into this item's pair and
                // not a recycled one.
                setOnCheckedChangeListener(FormYesNoListener(itemAndValue, yes, no))
            }
        }
    }

    /**
     * A spacer row; in modern style the modern view is shown filled with the foreground color, in
     * classic style the plain space is shown.
     */
    inner class SpaceViewHolder(binding: ItemFormToEmailSpaceBinding) :
        FormItemViewHolder(binding.root) {

        init {
            if (feature.isModernStyle) {
                binding.spaceFormToEmailClassic.visibility = View.GONE
                binding.spaceFormToEmailModern.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.setBackgroundColor(feature.colors.foreground)
            } else {
                binding.spaceFormToEmailClassic.visibility = View.VISIBLE
                binding.spaceFormToEmailModern.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // nothing to do
        }
    }

    /**
     * The row's content depends only on the feature, so everything is set in init and bind has
     * nothing to change.
     */
    inner class SubmitClassicViewHolder(binding: ItemFormToEmailSubmitClassicBinding) :
        FormItemViewHolder(binding.root) {

        init {
            binding.buttonFormToEmailItemClassic.apply {
                setTextColor(feature.colors.buttonText)
                backgroundTintList = feature.colors.buttonBackground
                text = feature.submitTitle
                setOnClickListener {
                    onSubmitClicked()
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // nothing to do
        }
    }

    inner class SubmitModernViewHolder(binding: ItemFormToEmailSubmitModernBinding) :
        FormItemViewHolder(binding.root) {

        init {
            // The root view itself is the button here, given the feature's background drawable
            // rather than a tint.
            binding.root.apply {
                setTextColor(feature.colors.buttonText)
                background = feature.colors.buttonBackgroundDrawable
                text = feature.submitTitle
                setOnClickListener {
                    onSubmitClicked()
                }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // nothing to do
        }
    }

    /**
     * Uses the same alignment rule as the heading: start, center, end, and START when no flag is
     * set.
     */
    inner class TextViewHolder(private val binding: ItemFormToEmailTextBinding) :
        FormItemViewHolder(binding.root) {

        init {
            binding.textFormToEmailItem.setTextColor(feature.colors.foreground)
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            val textView = binding.textFormToEmailItem
            textView.gravity = if (itemAndValue.item.isAlignStart) {
                Gravity.START
            } else if (itemAndValue.item.isAlignCenter) {
                Gravity.CENTER
            } else if (itemAndValue.item.isAlignEnd) {
                Gravity.END
            } else {
                Gravity.START
            }
            textView.text = itemAndValue.item.displayText
        }
    }

    /**
     * Colors the required marker with highlightColor when focus leaves an input holding fewer than
     * minLength characters, and back to normalColor otherwise. Example: minLength 5, "abc" gives
     * highlight and "abcde" gives normal. Gaining focus changes nothing, and minLength 0 keeps the
     * marker invisible and never recolored.
     */
    class LengthFocusListener(
        private val input: TextView,
        private val indicator: TextView,
        private val minLength: Int,
        @ColorInt private val normalColor: Int,
        @ColorInt private val highlightColor: Int
    ) : View.OnFocusChangeListener {

        init {
            // Setting itself in init replaces any earlier focus listener on the view, which is how
            // rebinding drops the previous item's listener.
            input.onFocusChangeListener = this
            indicator.visibility = if (minLength > 0) View.VISIBLE else View.INVISIBLE
        }

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (!hasFocus && minLength > 0) {
                indicator.setTextColor(if (input.length() < minLength) {
                    highlightColor
                } else {
                    normalColor
                })
            }
        }
    }

    /**
     * Copies the field's whole text into the pair after every change; a null editable stores null.
     */
    class FormTextWatcher(private val itemAndValue: FormItemAndValue):
        TextWatcher {

        override fun afterTextChanged(editable: Editable?) {
            itemAndValue.value = editable?.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // nothing to do
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // nothing to do
        }
    }

    /**
     * Maps the checked button to its label; any other id, such as -1 when the group is cleared,
     * sets the answer to null, which is sent as empty and removes the saved key.
     */
    class FormYesNoListener(private val itemAndValue: FormItemAndValue, private val yesValue: String, private val noValue: String) :
        RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.radio_form_to_email_item_yes -> itemAndValue.value = yesValue
                R.id.radio_form_to_email_item_no -> itemAndValue.value = noValue
                else -> {
                    itemAndValue.value = null
                }
            }
        }
    }

    companion object {
        private const val ARG_FEATURE = "com.quavaren.wallaby.FEATURE"

        @JvmStatic
        fun newInstance(feature: FormToEmail) = FormToEmailFragment().apply {
            arguments = Bundle(1).apply {
                putParcelable(ARG_FEATURE, feature)
            }
        }

        /**
         * Focused boxes get the full color; every other state matches the empty set and gets alpha
         * 204 of 255, about 80%. The focused entry is listed first so it wins when it matches.
         */
        private fun modernFocusColorStateList(@ColorInt color: Int) = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            ),
            intArrayOf(
                color,
                ColorUtils.setAlphaComponent(color, 204)
            )
        )
    }

}

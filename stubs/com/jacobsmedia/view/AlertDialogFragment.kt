// Stand-in for AlertDialogFragment from outside code that no registry serves: a dialog with a
// title, a message and an OK button, with only what this app calls.
package com.jacobsmedia.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment

class AlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getInt(ARG_TITLE))
            .setMessage(args.getInt(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (args.getBoolean(ARG_FINISH_ACTIVITY)) requireActivity().finish()
            }
            .create()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_FINISH_ACTIVITY = "finishActivity"

        /** With [finishActivity], OK also closes the activity; without it only the dialog goes. */
        @JvmStatic
        fun newInstance(@StringRes title: Int, @StringRes message: Int, finishActivity: Boolean) =
            AlertDialogFragment().apply {
                arguments = Bundle(3).apply {
                    putInt(ARG_TITLE, title)
                    putInt(ARG_MESSAGE, message)
                    putBoolean(ARG_FINISH_ACTIVITY, finishActivity)
                }
            }
    }
}

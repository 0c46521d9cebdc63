/*
 * Shows a sort dialog with two radio groups, one for sort type and one for order, preselected from
 * stored preferences. The result goes to the host through InterfaceCommunicator, which onAttach
 * takes from the context, so the host activity must implement it. When OK is pressed, the checked
 * button IDs are saved under keys chosen by the "isfrom" argument. The checked buttons' child
 * positions are then passed to update, and the dialog dismisses itself.
 */
package brivefen.com.gallery.utils

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment

import brivefen.com.gallery.R

class SingleChoiceDailogFragment() : DialogFragment() {
    /**
     * Replaced from the arguments in onViewCreated, so this default only holds before then.
     */
    var isFrom = AppConstants.ISFROM_FOLDERS
    var listener: InterfaceCommunicator? = null

    /**
     * update receives each group's checked button as its child position, not its view ID; for
     * example, a checked third child gives 2.
     */
    interface InterfaceCommunicator {
        fun update(
            pos: Int,
            order: Int
        )
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Casts the attached context, so a host that does not implement InterfaceCommunicator
        // throws ClassCastException here.
        listener = context as InterfaceCommunicator
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // dialog is non-null only when the fragment is shown as a dialog, so embedding it directly
        // in a layout fails here.
        dialog!!.setTitle(getString(R.string.sort))

        return inflater.inflate(R.layout.fragment_single_choice_dailog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be set. A missing "isfrom" gives ISFROM_FOLDERS, which selects the "sort"
        // keys; any other value selects the "_fd" keys.
        isFrom = arguments!!.getInt("isfrom", AppConstants.ISFROM_FOLDERS)
        if (isFrom == AppConstants.ISFROM_FOLDERS) {
            // The preferences store radio button view IDs, which are passed straight to check;
            // rbDateTaken and rbAscending are preselected when nothing is stored.
            requireView().findViewById<RadioGroup>(R.id.rgType).check(
                AppSharedPreference.fetchIntPreference(
                    "sort",
                    R.id.rbDateTaken
                )
            )

            requireView().findViewById<RadioGroup>(R.id.rgOrder).check(
                AppSharedPreference.fetchIntPreference(
                    "sort_Selected",
                    R.id.rbAscending
                )
            )
        } else {
            requireView().findViewById<RadioGroup>(R.id.rgType).check(
                AppSharedPreference.fetchIntPreference(
                    "sort_fd",
                    R.id.rbDateTaken
                )
            )

            requireView().findViewById<RadioGroup>(R.id.rgOrder).check(
                AppSharedPreference.fetchIntPreference(
                    "sort_Selected_fd",
                    R.id.rbAscending
                )
            )
        }
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener {
            // checkedRadioButtonId is -1 when a group has nothing checked; that -1 is saved, and
            // findViewById(-1) returns null, so indexOfChild then gives -1 as the position.
            val checkedTypeButtonId = requireView().findViewById<RadioGroup>(R.id.rgType)
                .checkedRadioButtonId
            val checkedOrderButtonId = requireView().findViewById<RadioGroup>(R.id.rgOrder)
                .checkedRadioButtonId
            if (isFrom == AppConstants.ISFROM_FOLDERS) {
                AppSharedPreference.saveIntPreference("sort", checkedTypeButtonId)
                AppSharedPreference.saveIntPreference(
                    "sort_Selected",
                    checkedOrderButtonId
                )
            } else {
                AppSharedPreference.saveIntPreference(
                    "sort_fd",
                    checkedTypeButtonId
                )
                AppSharedPreference.saveIntPreference(
                    "sort_Selected_fd",
                    checkedOrderButtonId
                )
            }
            // indexOfChild only finds direct children, so a button wrapped in another layout
            // inside the group yields -1.
            listener!!.update(
                requireView().findViewById<RadioGroup>(R.id.rgType).indexOfChild(
                    requireView().findViewById<RadioGroup>(R.id.rgType)
                        .findViewById(checkedTypeButtonId)
                ),
                requireView().findViewById<RadioGroup>(R.id.rgOrder).indexOfChild(
                    requireView().findViewById<RadioGroup>(R.id.rgOrder)
                        .findViewById(checkedOrderButtonId)
                )
            )
            // Runs only after the listener's update has returned.
            dismiss()
        }
    }
}

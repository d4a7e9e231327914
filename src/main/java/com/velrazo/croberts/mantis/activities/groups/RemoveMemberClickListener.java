/*
 * Click handler for a member row's remove button. It dims the row and finds the member's current
 * index in the group list. It then either removes the member at once or, when the member is the
 * current account, first shows a leave confirmation that runs ConfirmLeaveRunnable.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.view.View;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

class RemoveMemberClickListener implements View.OnClickListener {

    final GroupAdminMembersActivity.MembersAdapter.MemberViewHolder holder;
    final User user;

    RemoveMemberClickListener(GroupAdminMembersActivity.MembersAdapter.MemberViewHolder holder, User user){
        this.holder = holder;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // Dimmed before the request; the activity's error path rebinds the row to undo it.
        holder.itemView.setAlpha(.4f);
        // Computed at click time and reused when the removal succeeds; -1 if the user is not in
        // the list.
        int index = holder.getActivity().group.getMembers().indexOf(user);
        if (Account.current().getUserPk() == user.getPk()){
            AlertDialogView.show(holder.getActivity().getLayoutInflater(),
                    holder.getActivity().getApplicationContext(), Utilities.getStringResource(R.string.are_you_sure_leave),
                    null,
                    holder.getActivity().getString(R.string.NO),
                    holder.getActivity().getString(R.string.YES),
                    null,
                    new ConfirmLeaveRunnable(this, index));
        }else {
            holder.getActivity().removeMember(user, index);
        }
    }
}

/*
 * Deferred removal of the listener's user at the stored list index, run when the current account
 * confirms it wants to leave the group.
 */
package com.velrazo.croberts.mantis.activities.groups;

class ConfirmLeaveRunnable implements Runnable {

    final RemoveMemberClickListener listener;
    final int index;

    ConfirmLeaveRunnable(RemoveMemberClickListener clickListener, int index) {
        this.listener = clickListener;
        this.index = index;
    }

    @Override
    public void run() {
        listener.holder.getActivity().removeMember(listener.user, index);
    }
}

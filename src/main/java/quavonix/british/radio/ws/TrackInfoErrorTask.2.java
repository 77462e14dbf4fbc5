/*
 * A Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as
 * a long toast.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio46205 owner;

    TrackInfoErrorTask(final Radio46205 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

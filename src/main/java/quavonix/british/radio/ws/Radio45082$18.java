/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package quavonix.british.radio.ws;

import android.widget.Toast;

final class Radio45082$18
  implements Runnable
{
  final Radio45082 radio;

  Radio45082$18(Radio45082 paramRadio45082)
  {
    this.radio = paramRadio45082;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

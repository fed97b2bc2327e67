/*
 * Hides the Intercom messenger once the observed lifecycle has stayed paused for a minute, and
 * cancels that on resume.
 */
package exchange.waves.flutter_intercom

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.intercom.android.sdk.Intercom

class IntercomLifecycleObserver : DefaultLifecycleObserver {

  companion object {
    const val SESSION_LIFE_AFTER_MINIMIZE: Long = 1000 * 60 // 60 sec
  }

  private val handler = Handler(Looper.getMainLooper())
  /**
   * One Runnable instance is kept so removeCallbacks can match and drop every pending post of it.
   */
  private val hideIntercomTask = Runnable { Intercom.client().hideIntercom() }

  override fun onResume(owner: LifecycleOwner) {
    handler.removeCallbacks(hideIntercomTask)
  }

  override fun onPause(owner: LifecycleOwner) {
    handler.postDelayed(hideIntercomTask, SESSION_LIFE_AFTER_MINIMIZE)
  }

}

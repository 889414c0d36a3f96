package R

import android.content.Context
import androidx.profileinstaller.ProfileInstaller
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Writes the app's startup profile on a background thread once the install delay is over. */
class DelayedInstallTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
            .execute { ProfileInstaller.writeProfile(context) }
    }
}

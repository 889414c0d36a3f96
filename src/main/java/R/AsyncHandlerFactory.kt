package R

import android.os.Handler
import android.os.Looper

/** Makes a handler whose messages are asynchronous, so sync barriers do not hold them back. */
object AsyncHandlerFactory {
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}

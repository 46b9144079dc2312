/*
 * Keeps one pick request's options and result callback in static fields; beginPick refuses a new
 * pick while a callback is pending.
 */
package uts.sdk.modules.ly028Filepicker

/**
 * 静态保存 options + 回调
 */
open class PickerHolder {
    companion object {
        var options: LyPickOptions? = null
        var callback: ((LyPickResult) -> Unit)? = null

        fun reset() {
            options = null
            callback = null
        }

        fun beginPick(options: LyPickOptions, callback: (LyPickResult) -> Unit): Boolean {
            if (this.callback != null) return false
            this.options = options
            this.callback = callback
            return true
        }

        fun takeCallback(): ((LyPickResult) -> Unit)? {
            val pending = callback
            // Clears both fields and returns the old callback, which may be null.
            options = null
            callback = null
            return pending
        }

        fun clearCallback() {
            // Options stay set.
            callback = null
        }

        fun deliver(result: LyPickResult) {
            val pending = callback ?: return
            // Cleared before invoking, so the callback can begin a new pick and a second deliver
            // does nothing.
            reset()
            pending(result)
        }
    }
}

package com.mibetro.logger

import android.util.Log
import timber.log.Timber
import java.util.regex.Pattern

/**
 * A [DebugTree] prefixes each message with the calling thread, line number, class and method
 * of the call-site.
 */

class DebugTree(
) : Timber.DebugTree() {

    private companion object {
        @Deprecated("Depends on the framework's call depth")
        const val EXPECTED_NUMBER_OF_FRAMEWORK_CALLERS = 6

        val ANONYMOUS_CLASS by lazy {
            // Strips trailing anonymous suffixes, e.g. "a.b.Foo$1$2" becomes "a.b.Foo".
            Pattern.compile("(\\$\\d+)+$")
        }
    }

    private fun prepareMessage(priority: Int, message: String?): String {
        // The trace starts in this method, so the caller's frame sits at a fixed depth below it.
        val elementArr = Throwable().stackTrace
        val trace: StackTraceElement

        // Throws IllegalStateException when the trace is too short to hold the caller's frame.
        check(elementArr.size > EXPECTED_NUMBER_OF_FRAMEWORK_CALLERS) {
            "Synthetic stacktrace didn't have enough elements: are you using proguard?"
        }
        // If the call chain through Timber changes depth, a wrong frame is attributed here.
        trace = elementArr[EXPECTED_NUMBER_OF_FRAMEWORK_CALLERS]

        // Extract the tag which should be the simple name of the caller's class,
        // For anonymous classes, the name is stripped of its anonymous suffixes
        var tag = trace.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) tag = m.replaceAll("")
        // With no package, lastIndexOf gives -1, so the whole name is kept.
        var traceTag = tag.substring(tag.lastIndexOf('.') + 1)

        traceTag = "[${trace.lineNumber}] $traceTag.${trace.methodName}"

        val currentThread = Thread.currentThread()
        traceTag = "[${currentThread.name}:${currentThread.id}] $traceTag"

        traceTag = (message ?. let { "$traceTag: $message" }) ?: traceTag

        return "${LogEmoji.fromPriority(priority).icon} $traceTag"
    }

    private fun prepareTag(tag: String?): String {
        // Tag "Net" gives "[CE:Net]"; a null tag gives "[CE]".
        return "[CE" + (tag ?. let { ":$tag]" } ?: "]")
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        val finalTag = prepareTag(tag)
        val finalMessage = prepareMessage(priority, message)

        // Short messages are printed at once.
        if (finalMessage.length < 4000) {
            if (priority == Log.ASSERT) {
                Log.wtf(finalTag, finalMessage)
            } else {
                Log.println(priority, finalTag, finalMessage)
            }
            return
        }

        // Split by line, then ensure each line can fit into Log's maximum length.
        var i = 0
        val length = finalMessage.length
        while (i < length) {
            var newline = finalMessage.indexOf('\n', i)
            // With no further newline, the rest is treated as one line.
            newline = if (newline != -1) newline else length
            do {
                // A 9000-character line prints as 4000, 4000 and 1000 characters; the do-while
                // still prints an empty line once.
                val end = Math.min(newline, i + 4000)
                val part = finalMessage.substring(i, end)
                if (priority == Log.ASSERT) {
                    Log.wtf(finalTag, part)
                } else {
                    Log.println(priority, finalTag, part)
                }
                i = end
            } while (i < newline)
            // Skips the newline character itself, which is never printed.
            i++
        }
    }
}

// Stand-in for the Datadog Android SDK's AndroidTracer (dd-sdk-android is not served): an OpenTracing tracer whose spans are dropped; nothing is uploaded.
package com.datadog.android.trace

import android.util.Log
import com.datadog.android.Datadog
import io.opentracing.Tracer
import io.opentracing.noop.NoopTracerFactory

class AndroidTracer private constructor(
    tracer: Tracer
) : Tracer by tracer {

    class Builder {
        private var partialFlushThreshold = 5

        fun setPartialFlushThreshold(threshold: Int): Builder = apply { partialFlushThreshold = threshold }

        fun build(): AndroidTracer {
            Log.i(Datadog.TAG, "Tracer built, partial flush threshold $partialFlushThreshold")
            return AndroidTracer(NoopTracerFactory.create())
        }
    }
}

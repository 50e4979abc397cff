package app.velnotia.dictation

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to FloatingMicService.onLongPress.
internal class FloatingMicServiceAddBubbleClosure3x2(receiver: Any) :
    FunctionReferenceImpl(0, receiver, FloatingMicService::class.java, "onLongPress", "onLongPress()Z", 0), () -> Boolean {
    override fun invoke() = (receiver as FloatingMicService).onLongPress()
}

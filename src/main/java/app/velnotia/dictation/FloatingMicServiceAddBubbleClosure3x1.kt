package app.velnotia.dictation

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to FloatingMicService.onTap.
internal class FloatingMicServiceAddBubbleClosure3x1(receiver: Any) :
    FunctionReferenceImpl(0, receiver, FloatingMicService::class.java, "onTap", "onTap()V", 0), () -> Unit {
    override fun invoke() = (receiver as FloatingMicService).onTap()
}

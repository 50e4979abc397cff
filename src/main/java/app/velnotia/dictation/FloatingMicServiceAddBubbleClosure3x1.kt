package app.velnotia.dictation

// Bound reference to FloatingMicService.onTap.
internal class FloatingMicServiceAddBubbleClosure3x1(private val receiver: Any) :
    () -> Unit {
    override fun invoke() = (receiver as FloatingMicService).onTap()
}

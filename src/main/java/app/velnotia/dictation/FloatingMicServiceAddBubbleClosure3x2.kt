package app.velnotia.dictation

// Bound reference to FloatingMicService.onLongPress.
internal class FloatingMicServiceAddBubbleClosure3x2(private val receiver: Any) :
    () -> Boolean {
    override fun invoke() = (receiver as FloatingMicService).onLongPress()
}

package app.velnotia.dictation

// Bound reference to FloatingMicService.onLongPress.
internal class BubbleLongPress(private val receiver: FloatingMicService) :
    () -> Boolean {
    override fun invoke() = receiver.onLongPress()
}

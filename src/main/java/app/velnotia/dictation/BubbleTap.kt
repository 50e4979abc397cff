package app.velnotia.dictation

// Bound reference to FloatingMicService.onTap.
internal class BubbleTap(private val receiver: FloatingMicService) :
    () -> Unit {
    override fun invoke() = receiver.onTap()
}

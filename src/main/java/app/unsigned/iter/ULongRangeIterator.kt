/*
 * Yields each value of a Long-backed unsigned progression, adding step until the value equals end;
 * end must be reachable exactly, or stepping wraps around.
 */
package app.unsigned.iter

// Walks an unsigned progression from first to end (inclusive), comparing values as unsigned.
class ULongRangeIterator(
    first: Long,
    val end: Long,
    val step: Long,
) : Iterator<ULong> {

    /**
     * Compares as unsigned, e.g. first = -1L (the largest ULong), end = 1, step = -1 yields
     * values, while first = 1, end = 0, step = 1 yields none.
     */
    private var canContinue = if (step > 0) first.toULong() <= end.toULong() else first.toULong() >= end.toULong()

    private var next = if (canContinue) first else end

    override fun hasNext() = canContinue

    override fun next(): ULong = nextValue().toULong()

    private fun nextValue(): Long {
        val next = next
        // Returning end clears canContinue, so the next call throws.
        if (next == end) {
            if (!canContinue) {
                throw NoSuchElementException()
            }
            canContinue = false
        } else {
            this.next = next + step
        }
        return next
    }
}

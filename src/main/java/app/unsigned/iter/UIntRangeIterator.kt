/*
 * Yields each value of an Int-backed unsigned progression, adding step until the value equals end;
 * end must be reachable exactly, or stepping wraps around.
 */
package app.unsigned.iter

// Walks an unsigned progression from first to end (inclusive), comparing values as unsigned.
class UIntRangeIterator(
    first: Int,
    val end: Int,
    val step: Int,
) : Iterator<UInt> {

    /**
     * Compares as unsigned, e.g. first = -1 (4294967295u), end = 1, step = -1 is non-empty, while
     * first = 1, end = 0, step = 1 is empty.
     */
    private var canContinue = if (step > 0) first.toUInt() <= end.toUInt() else first.toUInt() >= end.toUInt()

    private var next = if (canContinue) first else end

    override fun hasNext() = canContinue

    override fun next(): UInt = nextValue().toUInt()

    private fun nextValue(): Int {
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

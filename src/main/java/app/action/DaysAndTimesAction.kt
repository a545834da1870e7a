package app.action

/** What the routine days-and-times picker asks of its view model. */
sealed class DaysAndTimesAction {
    /** days: one entry a weekday, Monday first. */
    class SetDays(val days: BooleanArray) : DaysAndTimesAction()
    class ToggleDay(val index: Int) : DaysAndTimesAction()
    object SaveAction : DaysAndTimesAction()
}

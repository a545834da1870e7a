package app.base

/** A state a view model publishes to its screen. */
interface UiState

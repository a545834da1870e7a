package base

/** An action a screen sends to its [BaseViewModel]. */
interface BaseIntent

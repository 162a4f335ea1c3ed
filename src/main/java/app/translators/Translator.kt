package app.translators

/** A translator that TranslatorList holds; the list uses no member of it. */
interface Translator

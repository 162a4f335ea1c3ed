/*
 * Wraps a list of Translator instances as a single value.
 */
package app.translation

import app.translators.Translator

class TranslatorList(val translators: List<Translator>)

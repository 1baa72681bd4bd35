/*
 * Converts text into a timed on/off schedule for a light signal and maps dot-dash patterns back to
 * characters. buildTransmissionSequence walks the trimmed text and looks up each character through
 * encodeLetter. It emits mark and gap steps whose lengths in units come from MorseSignalStep;
 * decodeLetter uses the reversed table.
 */
package com.example.morse

/**
 * International (ITU) Morse table with standard timing: dot 1 unit, dash 3, gap between elements
 * 1, between letters 3, between words 7.
 */
object MorseCodec {

    /**
     * durationUnits is a multiple of one dot length; isLightOn says whether the light shines
     * during the step.
     */
    sealed class MorseSignalStep(val durationUnits: Int, val isLightOn: Boolean) {
        object Dot : MorseSignalStep(1, true)
        object Dash : MorseSignalStep(3, true)
        object ElementGap : MorseSignalStep(1, false)
        object LetterGap : MorseSignalStep(3, false)
        object WordGap : MorseSignalStep(7, false)
    }

    /** One step of a transmission, with the letter it belongs to and its index in the trimmed text. */
    data class ScheduledStep(
        val step: MorseSignalStep,
        val displayChar: Char,
        val morsePattern: String,
        val charIndex: Int
    )

    /**
     * Keys are uppercase only; encodeLetter uppercases its input, so 'a' and 'A' share one
     * pattern.
     */
    private val CODES: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.", '!' to "-.-.--",
        '/' to "-..-.", '(' to "-.--.", ')' to "-.--.-", '&' to ".-...", ':' to "---...",
        ';' to "-.-.-.", '=' to "-...-", '+' to ".-.-.", '-' to "-....-", '_' to "..--.-",
        '"' to ".-..-.", '$' to "...-..-", '@' to ".--.-."
    )

    /**
     * The same table reversed; if two characters shared a pattern, associate would keep the later
     * one.
     */
    private val LETTERS: Map<String, Char> = CODES.entries.associate { (c, code) -> code to c }

    fun encodeLetter(c: Char): String? = CODES[c.uppercaseChar()]

    /** The letter for a received dot-dash pattern, or null when the pattern is unknown. */
    fun decodeLetter(code: String): Char? = LETTERS[code]

    /** The on/off steps of [text] (trimmed); characters outside the table are skipped. */
    fun buildTransmissionSequence(text: String): List<ScheduledStep> {
        val steps = mutableListOf<ScheduledStep>()
        // Set by whitespace and cleared at the next encoded character, so a run of spaces, or of
        // spaces and unknown characters, yields a single WordGap.
        var wordBreak = false
        text.trim().forEachIndexed { index, c ->
            if (c.isWhitespace()) {
                wordBreak = true
                return@forEachIndexed
            }
            val pattern = encodeLetter(c) ?: return@forEachIndexed
            val letter = c.uppercaseChar()
            // No gap comes before the first step. Each gap carries the previous letter's pattern
            // and index; a word gap shows ' ' instead of that letter.
            if (steps.isNotEmpty()) {
                val gap = if (wordBreak) MorseSignalStep.WordGap else MorseSignalStep.LetterGap
                steps += ScheduledStep(gap, if (wordBreak) ' ' else steps.last().displayChar, steps.last().morsePattern, steps.last().charIndex)
            }
            wordBreak = false
            // Example: "E T" gives a Dot for E at index 0, a WordGap shown as ' ', then a Dash for
            // T with charIndex 2. "SOS" gives three Dots joined by ElementGaps, then a LetterGap
            // before the O.
            pattern.forEachIndexed { i, symbol ->
                if (i > 0) steps += ScheduledStep(MorseSignalStep.ElementGap, letter, pattern, index)
                steps += ScheduledStep(if (symbol == '-') MorseSignalStep.Dash else MorseSignalStep.Dot, letter, pattern, index)
            }
        }
        return steps
    }
}

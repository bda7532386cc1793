/*
 * Every level uses a 9 by 16 board and differs only in mine count.
 */
package pl.draririo.saper

enum class Difficulty(val wireName: String, val label: String, val columns: Int, val rows: Int, val mines: Int) {
    EASY("easy", "ŁATWY", 9, 16, 16),
    MEDIUM("medium", "ŚREDNI", 9, 16, 32),
    EXPERT("expert", "EKSPERT", 9, 16, 64);

    companion object {
        /**
         * Unknown or null names fall back to EASY.
         */
        fun fromWireName(value: String?): Difficulty = values().firstOrNull { it.wireName == value } ?: EASY
    }
}

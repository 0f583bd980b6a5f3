package com.gallanor.danalockde

/**
 * Rates a password by the kinds of characters it mixes (lower case, upper case, digits, others),
 * with one more point for 10 or more characters. color is the ARGB colour of the rating.
 */
enum class PasswordStrength(val color: Int) {
    WEAK(0xFFD32F2F.toInt()),
    MEDIUM(0xFFF57C00.toInt()),
    STRONG(0xFF388E3C.toInt()),
    VERY_STRONG(0xFF1B5E20.toInt());

    companion object {
        fun calculateStrength(password: String): PasswordStrength {
            var score = 0
            if (password.any { it.isLowerCase() }) score++
            if (password.any { it.isUpperCase() }) score++
            if (password.any { it.isDigit() }) score++
            if (password.any { !it.isLetterOrDigit() }) score++
            if (password.length >= 10) score++
            return when {
                score <= 1 -> WEAK
                score == 2 -> MEDIUM
                score == 3 -> STRONG
                else -> VERY_STRONG
            }
        }
    }
}
